/*
 * Sends invoices through T109Service to the server that RunningApp starts, and reads the
 * recalculated goods lines back from the request object itself, because sendInvoice rewrites those
 * lines in place. Each test starts from the shared INVOICE JSON, sets an industry code and its own
 * lines, and requires return code 00 before it checks totals, tax, order numbers and excise
 * fields.
 */
package com.privanor.service;

import static com.privanor.RunningApp.INVOICE;
import static com.privanor.RunningApp.JSON;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privanor.RunningApp;
import com.privanor.dto.InvoiceItem;
import com.privanor.dto.InvoiceRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** T109Service's line calculations, read off the request that sendInvoice sent to the stand-in. */
class T109ServiceTest {

    @BeforeAll
    static void start() {
        RunningApp.start();
    }

    private static InvoiceItem line(String qty, String unitPrice, String taxRate) {
        InvoiceItem item = new InvoiceItem();
        item.setItemName("Item");
        item.setQuantity(qty);
        item.setUnitPrice(unitPrice);
        item.setTaxRate(taxRate);
        item.setDiscountFlag("2");
        item.setDeemedFlag("2");
        item.setGoodsCategoryId("1");
        return item;
    }

    /**
     * Rule and rate are left to each test. The pair-of-rates test leaves them unset and supplies
     * only a combined rate name.
     */
    private static InvoiceItem exciseLine(String qty, String unitPrice, String stick) {
        InvoiceItem item = line(qty, unitPrice, "0.18");
        item.setExciseFlag("1");
        item.setCategoryId("1");
        item.setCategoryName("Spirits");
        item.setStick(stick);
        item.setExciseUnit("101");
        return item;
    }

    private static List<InvoiceItem> send(String industryCode, InvoiceItem... lines) throws Exception {
        // INVOICE is parsed afresh on each call, so the tests do not share one mutable request.
        // The reply serves as the assertion message, so a failed upload shows the server's answer.
        InvoiceRequest invoice = JSON.readValue(INVOICE, InvoiceRequest.class);
        invoice.getBasicInformation().setInvoiceIndustryCode(industryCode);
        invoice.setGoodsDetails(new ArrayList<>(List.of(lines)));
        String reply = new T109Service().sendInvoice(invoice);
        assertEquals("00", JSON.readTree(reply).at("/returnStateInfo/returnCode").asText(), reply);
        return invoice.getGoodsDetails();
    }

    @Test
    void totalsAreQtyTimesUnitPriceAndZeroRatesCarryNoTax() throws Exception {
        InvoiceItem given = line("2", "1.25", "0");
        // The given total of 999 is discarded: the service recomputes it as 2 × 1.25 = 2.5, and a
        // zero rate yields a tax of 0.
        given.setTotalPrice("999");

        List<InvoiceItem> lines = send("101", given, line("3", "0.125", "0.18"));

        assertEquals("2.5", lines.get(0).getTotalPrice());
        assertEquals("0", lines.get(0).getTax());
        // 3 × 0.125 = 0.375. The tax of 0.0572 is 0.375 × 0.18 / 1.18 ≈ 0.05720, so the rate is
        // taken out of a tax-inclusive total and kept to four places. The second line carries
        // order number 1.
        assertEquals("0.375", lines.get(1).getTotalPrice());
        assertEquals("0.0572", lines.get(1).getTax());
        assertEquals("1", lines.get(1).getOrderNumber());
    }

    @Test
    void amountsKeepADecimalPointUnderALocaleWithAComma() throws Exception {
        Locale locale = Locale.getDefault();
        // A format that followed the default locale would print 2,5 under German. The expected 2.5
        // and 0.3814 (2.5 × 0.18 / 1.18) show that the amounts ignore the default locale. The
        // finally block restores that locale for the other tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            InvoiceItem line = send("101", line("2", "1.25", "0.18")).get(0);

            assertEquals("2.5", line.getTotalPrice());
            assertEquals("0.3814", line.getTax());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    void industryCode102ForcesZeroTax() throws Exception {
        // Industry code 102 overrides the line's 0.18 rate: rate and tax become 0, and the total
        // stays 1 × 1180.
        InvoiceItem line = send("102", line("1", "1180", "0.18")).get(0);

        assertEquals("0", line.getTaxRate());
        assertEquals("0", line.getTax());
        assertEquals("1180", line.getTotalPrice());
    }

    @Test
    void exciseRule1TakesItsRateOutOfTheTotalAndRule2ChargesPerStick() throws Exception {
        InvoiceItem rule1 = exciseLine("1", "1298", null);
        rule1.setExciseRule("1");
        rule1.setExciseRate("0.1");
        InvoiceItem rule2 = exciseLine("10", "100", "20");
        rule2.setExciseRule("2");
        rule2.setExciseRate("0.5");
        rule2.setExciseCurrency("USD");

        List<InvoiceItem> lines = send("101", rule1, rule2);

        // The rule-1 excise of 100 is 0.1 of 1000, which is 1298 with both the 198 VAT and the 100
        // excise taken out. The rule-2 figure of 100 matches 10 units × 20 sticks × 0.5.
        assertEquals("100.0000", lines.get(0).getExciseTax());
        assertEquals("10%", lines.get(0).getExciseRateName());
        assertEquals("100.0000", lines.get(1).getExciseTax());
        assertEquals("USD0.5 per 101", lines.get(1).getExciseRateName());
    }

    @Test
    void aPairOfExciseRatesAppliesTheHigherRule() throws Exception {
        // Both lines carry the same combined rate name and differ only in stick count. With 10
        // sticks the per-stick charge, 1 × 10 × 20 = 200, beats the 10% charge of 100, so rule 2
        // is kept. With 1 stick that charge would be 20, so rule 1 and its 100 apply.
        InvoiceItem rule2Higher = exciseLine("1", "1298", "10");
        rule2Higher.setExciseRateName("10%, USD20.0");
        InvoiceItem rule1Higher = exciseLine("1", "1298", "1");
        rule1Higher.setExciseRateName("10%, USD20.0");

        List<InvoiceItem> lines = send("101", rule2Higher, rule1Higher);

        assertEquals("2 20.0 USD 200.0000 10%", excise(lines.get(0)));
        assertEquals("1 0.1 null 100.0000 USD20.0", excise(lines.get(1)));
    }

    private static String excise(InvoiceItem line) {
        // String.valueOf prints the null currency of a rule-1 line as "null".
        return String.join(" ", line.getExciseRule(), line.getExciseRate(), String.valueOf(line.getExciseCurrency()),
                line.getExciseTax(), line.getExciseRateName());
    }
}
