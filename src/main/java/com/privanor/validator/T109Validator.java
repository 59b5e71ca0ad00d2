/*
 * Checks an invoice request in a fixed order and throws a ValidationException with a
 * field-specific message at the first rule broken, so a caller sees one failure at a time.
 * validate walks the request from top to bottom. It checks the required header, buyer and seller
 * strings, then the invoice date through validateDateFormat, then the fields that depend on buyer
 * type. Next it checks each goods item, calling validateTotal once that item's flags have passed,
 * and ends with the optional summary and tax details. The class holds no state, and both helpers
 * rely on validate having already confirmed that their inputs are non-null and non-empty.
 */
package com.privanor.validator;

import com.privanor.dto.InvoiceItem;
import com.privanor.dto.InvoiceRequest;
import com.privanor.dto.TaxDetail;
import com.privanor.exception.ValidationException;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;

public class T109Validator {

    /**
     * Returns normally only when every check passes; otherwise the first failing check throws and
     * the later checks are not run. Throughout, a field counts as empty when it is null or
     * contains only whitespace.
     */
    public static void validate(InvoiceRequest req) throws ValidationException {
        if (req == null) {
            throw new ValidationException("Invoice request cannot be null");
        }

        // 1️⃣ basicInformation.operator
        if (req.getBasicInformation() == null) {
            throw new ValidationException("basicInformation cannot be empty");
        }
        // From here basicInformation is known to be non-null, so the later read of its invoice
        // date can chain getters directly.
        if (req.getBasicInformation().getOperator() == null || req.getBasicInformation().getOperator().trim().isEmpty()) {
            throw new ValidationException("basicInformation.operator cannot be empty");
        }
        // 2️⃣ buyerDetails.buyerType
        if (req.getBuyerDetails() == null) {
            throw new ValidationException("buyerDetails cannot be empty");
        }
        if (req.getBuyerDetails().getBuyerType() == null || req.getBuyerDetails().getBuyerType().trim().isEmpty()) {
            throw new ValidationException("buyerDetails.buyerType cannot be empty");
        }
        // 3️⃣ sellerDetails.tin
        if (req.getSellerDetails() == null) {
            throw new ValidationException("sellerDetails cannot be empty");
        }
        // From this point sellerDetails is non-null, so the three checks that follow read it
        // without a null test.
        if (req.getSellerDetails().getTin() == null || req.getSellerDetails().getTin().trim().isEmpty()) {
            throw new ValidationException("sellerDetails.tin cannot be empty");
        }

        // 4️⃣ sellerDetails.referenceNo
        if (req.getSellerDetails().getReferenceNo() == null || req.getSellerDetails().getReferenceNo().trim().isEmpty()) {
            throw new ValidationException("sellerDetails.referenceNo cannot be empty");
        }

        // 5️⃣ sellerDetails.legalName
        if (req.getSellerDetails().getLegalName() == null || req.getSellerDetails().getLegalName().trim().isEmpty()) {
            throw new ValidationException("sellerDetails.legalName cannot be empty");
        }

        // 6️⃣ sellerDetails.emailAddress
        if (req.getSellerDetails().getEmailAddress() == null || req.getSellerDetails().getEmailAddress().trim().isEmpty()) {
            throw new ValidationException("sellerDetails.emailAddress cannot be empty");
        }

        // 7️⃣ invoiceDate
        if (req.getBasicInformation().getInvoiceDate() == null || req.getBasicInformation().getInvoiceDate().trim().isEmpty()) {
            throw new ValidationException("invoiceDate is required");
        }

        // 7.1️⃣ invoiceDate format validation (yyyy-MM-dd HH:mm:ss)
        validateDateFormat(req.getBasicInformation().getInvoiceDate());

        // 8️⃣ buyerDetails.buyerTin - required when buyerType is 0 or 3
        // buyerType is trimmed like the flags below, so " 0" gets the buyerTin rule. Any value
        // other than 0, 1 or 3 gets neither rule.
        String buyerType = req.getBuyerDetails().getBuyerType().trim();
        // buyerType is non-empty here because of the earlier check. Example: buyerType "3" with
        // buyerTin "  " fails, since the tin is trimmed before the emptiness test.
        if ("0".equals(buyerType) || "3".equals(buyerType)) {
            if (req.getBuyerDetails().getBuyerTin() == null || req.getBuyerDetails().getBuyerTin().trim().isEmpty()) {
                throw new ValidationException("buyerTin is required when buyerType is 0 or 3");
            }
        }

        // 8.1️⃣ buyerDetails.buyerLegalName - required when buyerType is 1
        if ("1".equals(buyerType)) {
            if (req.getBuyerDetails().getBuyerLegalName() == null || req.getBuyerDetails().getBuyerLegalName().trim().isEmpty()) {
                throw new ValidationException("buyerLegalName is required when buyerType is 1");
            }
        }

        // 8.2️⃣ goodsDetails must contain at least one item
        if (req.getGoodsDetails() == null || req.getGoodsDetails().isEmpty()) {
            // Rejecting an empty list here also ensures the loop below runs at least once and that
            // index size()-1 is a real item.
            throw new ValidationException("invoice must contain at least one item");
        }

        // 9️⃣ Loop through goodsDetails
        for (int i = 0; i < req.getGoodsDetails().size(); i++) {
            // Each check re-reads the item with get(i). Failures report the zero-based index, so
            // the third item is reported as goodsDetails[2].
            if (req.getGoodsDetails().get(i).getItemName() == null || req.getGoodsDetails().get(i).getItemName().trim().isEmpty()) {
                throw new ValidationException("goodsDetails[" + i + "].item cannot be empty");
            }
            if (req.getGoodsDetails().get(i).getGoodsCategoryId() == null || req.getGoodsDetails().get(i).getGoodsCategoryId().trim().isEmpty()) {
                throw new ValidationException("goodsDetails[" + i + "].goodsCategoryId cannot be empty");
            }
            
            // 9.1️⃣ deemedFlag - required. Valid values: 1 (deemed), 2 (not deemed)
            if (req.getGoodsDetails().get(i).getDeemedFlag() == null || req.getGoodsDetails().get(i).getDeemedFlag().trim().isEmpty()) {
                throw new ValidationException("goodsDetails[" + i + "].deemedFlag cannot be empty");
            }
            // Only this trimmed copy is compared, so " 1" is accepted as 1.
            String deemedFlag = req.getGoodsDetails().get(i).getDeemedFlag().trim();
            
            // Validate deemedFlag values
            if (!"1".equals(deemedFlag) && !"2".equals(deemedFlag)) {
                throw new ValidationException("goodsDetails[" + i + "].deemedFlag must be 1 (deemed) or 2 (not deemed)");
            }
            
            // 9.1.1️⃣ discountFlag - required. Valid values: 0, 1, 2
            if (req.getGoodsDetails().get(i).getDiscountFlag() == null || req.getGoodsDetails().get(i).getDiscountFlag().trim().isEmpty()) {
                throw new ValidationException("goodsDetails[" + i + "].discountFlag cannot be empty");
            }
            // validateTotal trims this flag again itself and relies on the checks here having made
            // it one of 0, 1 or 2.
            String discountFlag = req.getGoodsDetails().get(i).getDiscountFlag().trim();
            
            if (!"0".equals(discountFlag) && !"1".equals(discountFlag) && !"2".equals(discountFlag)) {
                throw new ValidationException("goodsDetails[" + i + "].discountFlag must be 0, 1, or 2");
            }
            
            // 9.1.1.1️⃣ quantity - required when discountFlag is 1 or 2
            if (("1".equals(discountFlag) || "2".equals(discountFlag))) {
                // Quantity is required only for flags 1 and 2 and may be absent for flag 0. Its
                // content is not checked as a number here.
                if (req.getGoodsDetails().get(i).getQuantity() == null || req.getGoodsDetails().get(i).getQuantity().trim().isEmpty()) {
                    throw new ValidationException("goodsDetails[" + i + "].qty is required when discountFlag is 1 or 2");
                }
            }
            
            // 9.1.2️⃣ Row type validations - first row cannot be 0, last cannot be 1
            if (i == 0 && "0".equals(discountFlag)) {
                throw new ValidationException("goodsDetails[0].discountFlag cannot be 0");
            }
            // In a one-item list, i is both 0 and size()-1, so flag 0 fails the check above and
            // flag 1 fails this one, leaving 2 as the only accepted flag.
            if (i == req.getGoodsDetails().size() - 1 && "1".equals(discountFlag)) {
                throw new ValidationException("goodsDetails[last].discountFlag cannot be 1");
            }

            // 9.2️⃣ total
            validateTotal(req.getGoodsDetails().get(i), i);

            // 9.3️⃣ exciseFlag dependencies - required when exciseFlag is 1
            String exciseFlag = req.getGoodsDetails().get(i).getExciseFlag();
            // exciseFlag is compared without trimming, so only the exact string "1" turns on the
            // excise checks; null or any other value skips all of them.
            if ("1".equals(exciseFlag)) {
                if (req.getGoodsDetails().get(i).getCategoryId() == null || req.getGoodsDetails().get(i).getCategoryId().trim().isEmpty()) {
                    throw new ValidationException("goodsDetails[" + i + "].categoryId is required when exciseFlag is 1");
                }
                if (req.getGoodsDetails().get(i).getCategoryName() == null || req.getGoodsDetails().get(i).getCategoryName().trim().isEmpty()) {
                    throw new ValidationException("goodsDetails[" + i + "].categoryName is required when exciseFlag is 1");
                }
                if (req.getGoodsDetails().get(i).getExciseRate() == null || req.getGoodsDetails().get(i).getExciseRate().trim().isEmpty()) {
                    throw new ValidationException("goodsDetails[" + i + "].exciseRate is required when exciseFlag is 1");
                }
                if (req.getGoodsDetails().get(i).getExciseRule() == null || req.getGoodsDetails().get(i).getExciseRule().trim().isEmpty()) {
                    throw new ValidationException("goodsDetails[" + i + "].exciseRule is required when exciseFlag is 1");
                }
                
                // exciseRule was just confirmed to be non-empty, so this trim cannot fail.
                String exciseRule = req.getGoodsDetails().get(i).getExciseRule().trim();
                
                // exciseRule must be 1 or 2
                if (!"1".equals(exciseRule) && !"2".equals(exciseRule)) {
                    throw new ValidationException("goodsDetails[" + i + "].exciseRule must be 1 or 2");
                }

                if (req.getGoodsDetails().get(i).getExciseTax() == null || req.getGoodsDetails().get(i).getExciseTax().trim().isEmpty()) {
                    throw new ValidationException("goodsDetails[" + i + "].exciseTax is required when exciseFlag is 1");
                }
                // ValidationExceptions thrown inside this block are not caught by the
                // NumberFormatException handler and propagate unchanged.
                try {
                    // Double.parseDouble ignores surrounding whitespace, so " 5 " parses. The
                    // value must then be strictly greater than zero, so both "0" and "-1" fail.
                    double exciseTax = Double.parseDouble(req.getGoodsDetails().get(i).getExciseTax());
                    if (exciseTax <= 0) {
                        throw new ValidationException("goodsDetails[" + i + "].exciseTax must be positive");
                    }
                    
                    // Validate max: 12 integer digits and 4 decimal places
                    String exciseTaxStr = req.getGoodsDetails().get(i).getExciseTax().trim();
                    // Digits are counted on the text, not on the parsed value. Example:
                    // "1234567890123.5" has 13 digits before the point and fails, "12.34567" has 5
                    // after it and fails, and "12" splits into one part and skips the decimal
                    // check.
                    String[] parts = exciseTaxStr.split("\\.");
                    if (parts[0].length() > 12) {
                        throw new ValidationException("goodsDetails[" + i + "].exciseTax integer digits cannot exceed 12");
                    }
                    if (parts.length > 1 && parts[1].length() > 4) {
                        throw new ValidationException("goodsDetails[" + i + "].exciseTax decimal digits cannot exceed 4");
                    }
                } catch (NumberFormatException e) {
                    throw new ValidationException("goodsDetails[" + i + "].exciseTax must be a valid number");
                }

                // exciseCurrency is needed only for rule 2; with rule 1 it is not looked at.
                if ("2".equals(exciseRule)) {
                    if (req.getGoodsDetails().get(i).getExciseCurrency() == null || req.getGoodsDetails().get(i).getExciseCurrency().trim().isEmpty()) {
                        throw new ValidationException("goodsDetails[" + i + "].exciseCurrency is required when exciseRule is 2");
                    }
                }
            }
        }

        // 10️⃣ summary
        if (req.getSummary() != null) {
            // summary is optional as a whole, but once it is present all three amounts must be
            // non-empty. Their content is not parsed as numbers.
            if (req.getSummary().getNetAmount() == null || req.getSummary().getNetAmount().trim().isEmpty()) {
                throw new ValidationException("summary.netAmount is required");
            }
            if (req.getSummary().getTaxAmount() == null || req.getSummary().getTaxAmount().trim().isEmpty()) {
                throw new ValidationException("summary.taxAmount is required");
            }
            if (req.getSummary().getGrossAmount() == null || req.getSummary().getGrossAmount().trim().isEmpty()) {
                throw new ValidationException("summary.grossAmount is required");
            }
        }

        // 11️⃣ taxDetails validation
        if (req.getTaxDetails() != null && !req.getTaxDetails().isEmpty()) {
            // A null or empty taxDetails list skips this block entirely.
            for (int i = 0; i < req.getTaxDetails().size(); i++) {
                TaxDetail taxDetail = req.getTaxDetails().get(i);
                String taxCategoryCode = taxDetail.getTaxCategoryCode();
                
                // taxRateName cannot be empty when taxCategoryCode is '05' or '10'
                if (("05".equals(taxCategoryCode) || "10".equals(taxCategoryCode))) {
                    // taxCategoryCode is compared untrimmed, so only the exact strings "05" and
                    // "10" require taxRateName; "5" does not.
                    if (taxDetail.getTaxRateName() == null || taxDetail.getTaxRateName().trim().isEmpty()) {
                        throw new ValidationException("taxDetails[" + i + "].taxRateName cannot be empty when taxCategoryCode is '05' or '10'");
                    }
                }
            }
        }
    }

    /**
     * Validate invoiceDate format (yyyy-MM-dd HH:mm:ss)
     */
    private static void validateDateFormat(String invoiceDate) throws ValidationException {
        // A new formatter is built on every call. Non-lenient parsing rejects out-of-range fields
        // such as month 13 or hour 25 instead of rolling them over.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setLenient(false);
        try {
            // parse stops at the end of the date and time, so any characters left after it fail.
            ParsePosition position = new ParsePosition(0);
            // On failure this overload returns null instead of throwing and leaves the index at 0,
            // which the length check below turns into an error. The input is known to be non-empty
            // here. Example: a value with one extra trailing character stops parsing one short of
            // its length and is rejected.
            sdf.parse(invoiceDate, position);
            if (position.getIndex() != invoiceDate.length()) {
                throw new ParseException(invoiceDate, position.getIndex());
            }
        } catch (ParseException e) {
            throw new ValidationException("invoiceDate must be in format yyyy-MM-dd HH:mm:ss (e.g., 2026-01-29 14:30:00)");
        }
    }

    /**
     * Validate total field according to discountFlag rules
     * - When discountFlag is 0: total must be negative
     * - When discountFlag is 1 or 2: total must be positive
     * - If total is missing while quantity and unitPrice are given: rejected
     */
    private static void validateTotal(InvoiceItem item, int itemIndex) throws ValidationException {
        // validate calls this once per item, after discountFlag has been checked to be non-empty
        // and one of 0, 1 or 2, so the trim below cannot fail and the flag branches cover every
        // value that reaches them.
        String total = item.getTotalPrice();
        String discountFlag = item.getDiscountFlag().trim();
        
        // If total is provided, validate it
        if (total != null && !total.trim().isEmpty()) {
            double totalValue;
            try {
                // The total is trimmed here, as the discountFlag read above is.
                totalValue = Double.parseDouble(total.trim());
            } catch (NumberFormatException e) {
                throw new ValidationException("goodsDetails[" + itemIndex + "].total must be a valid number");
            }
            
            // Validate total based on discountFlag
            if ("0".equals(discountFlag)) {
                // When discountFlag is 0, total must be negative
                if (totalValue >= 0) {
                    // Example: "-10" passes for flag 0, while "0" fails for every flag because it
                    // is neither negative nor positive.
                    throw new ValidationException("goodsDetails[" + itemIndex + "].total must be negative when discountFlag is 0");
                }
            } else if ("1".equals(discountFlag) || "2".equals(discountFlag)) {
                // When discountFlag is 1 or 2, total must be positive
                if (totalValue <= 0) {
                    throw new ValidationException("goodsDetails[" + itemIndex + "].total must be positive when discountFlag is 1 or 2");
                }
            }
            
            // Validate max: 12 integer digits and 4 decimal places
            String totalStr = total.trim();
            // The minus sign is stripped so that it does not count as a digit. Example:
            // "-123456789012.5" gives the parts "123456789012" (12 digits, allowed) and "5". A
            // value with no point gives one part and skips the decimal check.
            String[] parts = totalStr.replace("-", "").split("\\.");
            if (parts[0].length() > 12) {
                throw new ValidationException("goodsDetails[" + itemIndex + "].total integer digits cannot exceed 12");
            }
            if (parts.length > 1 && parts[1].length() > 4) {
                throw new ValidationException("goodsDetails[" + itemIndex + "].total decimal digits cannot exceed 4");
            }
        } else {
            // Total is missing although quantity and unitPrice are given
            if (item.getQuantity() != null && !item.getQuantity().trim().isEmpty() &&
                item.getUnitPrice() != null && !item.getUnitPrice().trim().isEmpty()) {
                // If quantity or unitPrice is also empty, a missing total is accepted.
                throw new ValidationException("goodsDetails[" + itemIndex + "].total could not be calculated");
            }
        }
    }
}
