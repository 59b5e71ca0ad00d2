/*
 * Runs T109Validator on an invoice parsed from the shared INVOICE JSON and checks the exact
 * refusal message for each rule. valid() parses a fresh copy on each call, so a change made in one
 * case never reaches another. refusal applies one change and asserts a ValidationException. The
 * excise cases build on one shared setup with andThen, so each variant breaks a single extra
 * field.
 */
package com.privanor.validator;

import static com.privanor.RunningApp.INVOICE;
import static com.privanor.RunningApp.JSON;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.privanor.dto.InvoiceItem;
import com.privanor.dto.InvoiceRequest;
import com.privanor.exception.ValidationException;

import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class T109ValidatorTest {

    /** INVOICE with its line totals filled in, as T109Service hands it to the validator. */
    private static InvoiceRequest valid() throws Exception {
        InvoiceRequest invoice = JSON.readValue(INVOICE, InvoiceRequest.class);
        // Both totals are positive, which the sign rule accepts for the discount flags the sample
        // lines carry.
        invoice.getGoodsDetails().get(0).setTotalPrice("11800");
        invoice.getGoodsDetails().get(1).setTotalPrice("3000");
        return invoice;
    }

    private static String refusal(Consumer<InvoiceRequest> change) throws Exception {
        InvoiceRequest invoice = valid();
        change.accept(invoice);
        return assertThrows(ValidationException.class, () -> T109Validator.validate(invoice)).getMessage();
    }

    private static InvoiceItem first(InvoiceRequest invoice) {
        return invoice.getGoodsDetails().get(0);
    }

    @Test
    void requiredFieldsAndTheInvoiceDateFormat() throws Exception {
        assertEquals("sellerDetails.emailAddress cannot be empty", refusal(i -> i.getSellerDetails().setEmailAddress(" ")));
        assertEquals("invoiceDate must be in format yyyy-MM-dd HH:mm:ss (e.g., 2026-01-29 14:30:00)",
                refusal(i -> i.getBasicInformation().setInvoiceDate("2026-13-01 10:00:00")));
    }

    @Test
    void buyerTypeRules() throws Exception {
        // Switching to type "0" fails on buyerTin, so the sample buyer carries no TIN.
        assertEquals("buyerTin is required when buyerType is 0 or 3", refusal(i -> i.getBuyerDetails().setBuyerType("0")));
        // Removing the legal name fails with the type-1 message, so the sample buyer is type 1.
        assertEquals("buyerLegalName is required when buyerType is 1", refusal(i -> i.getBuyerDetails().setBuyerLegalName(null)));
        InvoiceRequest foreign = valid();
        // With type "2" the same null legal name that fails for type 1 is accepted.
        foreign.getBuyerDetails().setBuyerType("2");
        foreign.getBuyerDetails().setBuyerLegalName(null);
        assertDoesNotThrow(() -> T109Validator.validate(foreign));
    }

    @Test
    void firstLineCannotBeADiscountAndLastCannotHaveOne() throws Exception {
        assertEquals("goodsDetails[0].discountFlag cannot be 0", refusal(i -> first(i).setDiscountFlag("0")));
        // Index 1 is the last line because the sample invoice has two goods lines.
        assertEquals("goodsDetails[last].discountFlag cannot be 1",
                refusal(i -> i.getGoodsDetails().get(1).setDiscountFlag("1")));
    }

    @Test
    void totalSignFollowsTheDiscountFlagWithinItsDigitLimits() throws Exception {
        assertEquals("goodsDetails[0].total must be positive when discountFlag is 1 or 2", refusal(i -> first(i).setTotalPrice("-5")));
        assertEquals("goodsDetails[1].total must be negative when discountFlag is 0", refusal(i -> {
            i.getGoodsDetails().get(1).setDiscountFlag("0");
            i.getGoodsDetails().get(1).setTotalPrice("5");
        }));
        // The value 1234567890123 has 13 integer digits, one over the limit of 12. In the next
        // case, 1.12345 has five decimals, one over the limit of 4.
        assertEquals("goodsDetails[0].total integer digits cannot exceed 12", refusal(i -> first(i).setTotalPrice("1234567890123")));
        assertEquals("goodsDetails[0].total decimal digits cannot exceed 4", refusal(i -> first(i).setTotalPrice("1.12345")));
    }

    @Test
    void exciseFieldsForExciseFlag1() throws Exception {
        // This setup fills every excise field except exciseCurrency. On its own it fails only on
        // the currency rule, because exciseRule is "2". Each variant breaks one more field and
        // still expects that field's message, so those fields are checked before currency.
        Consumer<InvoiceRequest> excise = i -> {
            first(i).setExciseFlag("1");
            first(i).setCategoryId("1");
            first(i).setCategoryName("Spirits");
            first(i).setExciseRate("0.5");
            first(i).setExciseRule("2");
            first(i).setExciseTax("10");
        };
        assertEquals("goodsDetails[0].categoryName is required when exciseFlag is 1",
                refusal(excise.andThen(i -> first(i).setCategoryName(""))));
        assertEquals("goodsDetails[0].exciseRule must be 1 or 2", refusal(excise.andThen(i -> first(i).setExciseRule("3"))));
        // Zero is not positive, so "0" is refused as well as negative values.
        assertEquals("goodsDetails[0].exciseTax must be positive", refusal(excise.andThen(i -> first(i).setExciseTax("0"))));
        assertEquals("goodsDetails[0].exciseCurrency is required when exciseRule is 2", refusal(excise));
    }
}
