/*
 * Checks a product record field by field and throws a ValidationException at the first broken
 * rule. It checks required fields, length limits and numeric formats, then the rules linking the
 * excise and piece-unit flags to the fields they require or forbid. The helpers share one
 * convention and treat null or whitespace-only text as empty.
 */
package com.privanor.validator;

import com.privanor.dto.ProductDto;
import com.privanor.exception.ValidationException;

import java.math.BigDecimal;

public class T130Validator {

    /**
     * A haveExciseTax of 101 forces havePieceUnit to be 101, which in turn makes all four piece
     * fields required. A flag outside 101 and 102 triggers neither of its rules.
     */
    public static void validate(ProductDto p) {

        require(p.goodsName, "goodsName");
        require(p.goodsCode, "goodsCode");
        require(p.measureUnit, "measureUnit");
        require(p.currency, "currency");
        require(p.commodityCategoryId, "commodityCategoryId");

        require(p.haveExciseTax, "haveExciseTax");
        require(p.havePieceUnit, "havePieceUnit");
        require(p.stockPrewarning, "stockPrewarning");

        // Lengths count untrimmed characters. exciseDutyCode is optional at this point, and
        // maxLength skips null.
        maxLength(p.goodsName, 200, "goodsName");
        maxLength(p.goodsCode, 50, "goodsCode");
        maxLength(p.exciseDutyCode, 20, "exciseDutyCode");

        // Empty numeric fields are skipped, so unitPrice and the piece values may be absent unless
        // the flag rules below require them.
        validateNumber(p.unitPrice, "unitPrice");
        validateNumber(p.stockPrewarning, "stockPrewarning");
        validateNumber(p.pieceUnitPrice, "pieceUnitPrice");
        validateNumber(p.packageScaledValue, "packageScaledValue");
        validateNumber(p.pieceScaledValue, "pieceScaledValue");

        if ("102".equals(p.haveExciseTax)) {
            mustBeEmpty(p.exciseDutyCode, "exciseDutyCode");
        }

        if ("101".equals(p.haveExciseTax)) {
            require(p.exciseDutyCode, "exciseDutyCode");

            if (!"101".equals(p.havePieceUnit)) {
                throw new ValidationException("haveExciseTax=101 -> havePieceUnit must be 101");
            }
        }

        if ("102".equals(p.havePieceUnit)) {
            mustBeEmpty(p.pieceMeasureUnit, "pieceMeasureUnit");
            mustBeEmpty(p.pieceUnitPrice, "pieceUnitPrice");
            mustBeEmpty(p.packageScaledValue, "packageScaledValue");
            mustBeEmpty(p.pieceScaledValue, "pieceScaledValue");
        }

        if ("101".equals(p.havePieceUnit)) {
            require(p.pieceMeasureUnit, "pieceMeasureUnit");
            require(p.pieceUnitPrice, "pieceUnitPrice");
            require(p.packageScaledValue, "packageScaledValue");
            require(p.pieceScaledValue, "pieceScaledValue");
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

    private static void maxLength(String v, int max, String f) {
        if (v != null && v.length() > max) {
            throw new ValidationException(f + " max length is " + max);
        }
    }

    /**
     * new BigDecimal does not trim, so " 5" is rejected, while exponent forms such as "1E3" are
     * accepted.
     */
    private static void validateNumber(String v, String f) {
        if (v == null || v.trim().isEmpty()) return;
        try {
            new BigDecimal(v);
        } catch (Exception e) {
            throw new ValidationException(f + " must be numeric");
        }
    }
}
