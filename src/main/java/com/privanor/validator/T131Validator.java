/*
 * Checks a stock-in request header and each of its items, throwing a ValidationException at the
 * first broken rule. The header's operationType is matched against the two constants in
 * T131Service. That match decides which of stockInType, supplierName and adjustType are required
 * or must be empty, and an operationType matching neither constant gets no such rule. Each item
 * needs a unit, a quantity, a price, some product identifier, and numeric values.
 */
package com.privanor.validator;

import com.privanor.dto.GoodsStockIn;
import com.privanor.dto.GoodsStockInItem;
import com.privanor.dto.StockInRequest;
import com.privanor.exception.ValidationException;
import com.privanor.service.T131Service;

import java.math.BigDecimal;

public class T131Validator {

    public static void validate(StockInRequest r) {

        if (r == null || r.goodsStockIn == null) {
            throw new ValidationException("goodsStockIn is required");
        }

        GoodsStockIn h = r.goodsStockIn;

        require(h.operationType, "operationType");

        if (T131Service.OPERATION_STOCK_IN.equals(h.operationType)) {
            require(h.stockInType, "stockInType");
            require(h.supplierName, "supplierName");
            mustBeEmpty(h.adjustType, "adjustType");
        }

        if (T131Service.OPERATION_ADJUSTMENT.equals(h.operationType)) {
            require(h.adjustType, "adjustType");
            mustBeEmpty(h.stockInType, "stockInType");
            mustBeEmpty(h.supplierName, "supplierName");
        }

        // This applies whatever the operationType. Under adjustment, stockInType must already be
        // empty, so the batch number and production date must be empty too; only a stockInType of
        // exactly "103" allows them.
        if (!"103".equals(h.stockInType)) {
            mustBeEmpty(h.productionBatchNo, "productionBatchNo");
            mustBeEmpty(h.productionDate, "productionDate");
        }

        if (r.goodsStockInItem == null || r.goodsStockInItem.isEmpty()) {
            throw new ValidationException("goodsStockInItem is required");
        }

        for (GoodsStockInItem item : r.goodsStockInItem) {

            require(item.measureUnit, "measureUnit");
            require(item.quantity, "quantity");
            require(item.unitPrice, "unitPrice");

            // Both identifiers may be given; only having neither is rejected.
            if (isEmpty(item.goodsCode) && isEmpty(item.commodityGoodsId)) {
                throw new ValidationException("Either goodsCode or commodityGoodsId must be provided");
            }

            // Values with surrounding whitespace are rejected because BigDecimal parsing does not
            // trim. Empty optional fields are skipped.
            validateNumber(item.quantity, "quantity");
            validateNumber(item.unitPrice, "unitPrice");
            validateNumber(item.lossQuantity, "lossQuantity");
            validateNumber(item.originalQuantity, "originalQuantity");

            if (!isEmpty(item.lossQuantity)) {
                // Both strings have already passed validateNumber, so these parses cannot fail.
                // compareTo ignores scale, so a loss of "3.0" against a quantity of "3" counts as
                // equal and is allowed, while "5" against "3" is rejected.
                BigDecimal loss = new BigDecimal(item.lossQuantity);
                BigDecimal qty = new BigDecimal(item.quantity);
                if (loss.compareTo(qty) > 0) {
                    throw new ValidationException("lossQuantity cannot exceed quantity");
                }
            }
        }
    }

    private static void require(String v, String f) {
        if (v == null || v.trim().isEmpty()) {
            throw new ValidationException(f + " is required");
        }
    }

    private static void mustBeEmpty(String v, String f) {
        if (v != null && !v.trim().isEmpty()) {
            throw new ValidationException(f + " must be empty");
        }
    }

    private static boolean isEmpty(String v) {
        return v == null || v.trim().isEmpty();
    }

    private static void validateNumber(String v, String f) {
        if (v == null || v.trim().isEmpty()) return;
        try {
            new BigDecimal(v);
        } catch (Exception e) {
            throw new ValidationException(f + " must be numeric");
        }
    }
}
