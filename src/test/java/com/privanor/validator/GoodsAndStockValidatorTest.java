/*
 * Checks that T130Validator refuses bad product input and T131Validator refuses bad stock-in
 * input, each with an exact message. Each test starts from a base object, applies one change, and
 * compares the text of the ValidationException it expects. The product helper fills a fixed set of
 * fields and then runs the change. The stock-in helpers build one header and one item, and a
 * second refusal overload wraps them into a request.
 */
package com.privanor.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.privanor.dto.GoodsStockIn;
import com.privanor.dto.GoodsStockInItem;
import com.privanor.dto.ProductDto;
import com.privanor.dto.StockInRequest;
import com.privanor.exception.ValidationException;

import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class GoodsAndStockValidatorTest {

    /**
     * The change runs after every default is set, so it can overwrite any field. assertThrows
     * fails the test if validate returns normally, so the method only ever hands back a message.
     */
    private static String refusal(Consumer<ProductDto> change) {
        ProductDto p = new ProductDto();
        p.goodsName = "Waragi";
        p.goodsCode = "WAR1";
        p.measureUnit = "102";
        p.currency = "101";
        p.commodityCategoryId = "50202201";
        p.stockPrewarning = "10";
        p.haveExciseTax = "102";
        p.havePieceUnit = "102";
        change.accept(p);
        return assertThrows(ValidationException.class, () -> T130Validator.validate(p)).getMessage();
    }

    private static String refusal(GoodsStockIn header, GoodsStockInItem item) {
        StockInRequest r = new StockInRequest();
        r.goodsStockIn = header;
        // List.of builds an immutable one-element list, so every request checked here carries
        // exactly one item.
        r.goodsStockInItem = List.of(item);
        return assertThrows(ValidationException.class, () -> T131Validator.validate(r)).getMessage();
    }

    private static GoodsStockInItem item(String goodsCode, String quantity, String lossQuantity) {
        GoodsStockInItem i = new GoodsStockInItem();
        i.goodsCode = goodsCode;
        i.measureUnit = "101";
        i.quantity = quantity;
        i.unitPrice = "100";
        i.lossQuantity = lossQuantity;
        return i;
    }

    private static GoodsStockIn header(String operationType, String stockInType, String adjustType) {
        GoodsStockIn h = new GoodsStockIn();
        h.operationType = operationType;
        h.stockInType = stockInType;
        // Only operation type "101" gets a supplier name, and any other type gets null. For
        // example, header("102", ...) leaves supplierName empty.
        h.supplierName = "101".equals(operationType) ? "Kakira" : null;
        h.adjustType = adjustType;
        return h;
    }

    @Test
    void exciseGoodsNeedPieceUnitsAndTheirFields() {
        // An exciseDutyCode is supplied with haveExciseTax "101", so the expected message is the
        // piece-unit one. fieldsThatMustBeEmpty shows the same code refused under the default
        // "102".
        assertEquals("haveExciseTax=101 -> havePieceUnit must be 101", refusal(p -> {
            p.haveExciseTax = "101";
            p.exciseDutyCode = "LED050000";
        }));
        assertEquals("pieceUnitPrice is required", refusal(p -> {
            p.haveExciseTax = "101";
            p.exciseDutyCode = "LED050000";
            p.havePieceUnit = "101";
            p.pieceMeasureUnit = "103";
        }));
    }

    @Test
    void fieldsThatMustBeEmpty() {
        assertEquals("exciseDutyCode must be empty", refusal(p -> p.exciseDutyCode = "LED050000"));
        assertEquals("pieceScaledValue must be empty", refusal(p -> p.pieceScaledValue = "1"));
        // Operation type "102" with a stockInType set is what raises this message; the other
        // stock-in cases pass a stockInType with "101" and do not get it.
        assertEquals("stockInType must be empty", refusal(header("102", "101", "101"), item("SUG1", "5", null)));
    }

    @Test
    void stockItemsNeedAnIdentifierAndNoMoreLossThanQuantity() {
        // The goodsCode is a single space, so the validator is expected to treat a blank code as
        // missing, not only a null one.
        assertEquals("Either goodsCode or commodityGoodsId must be provided", refusal(header("101", "101", null), item(" ", "5", null)));
        // Here 5.5 exceeds 5 only by a fraction, so the check has to compare decimal values.
        assertEquals("lossQuantity cannot exceed quantity", refusal(header("101", "101", null), item("SUG1", "5", "5.5")));
    }
}
