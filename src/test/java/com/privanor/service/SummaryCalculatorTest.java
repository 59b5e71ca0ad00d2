/*
 * Runs SummaryCalculator.calculateSummary on invoices built in memory, with no server involved. It
 * groups lines by tax rate into TaxDetail rows, adds an excise duty row after them, and fills the
 * summary's net, tax and gross amounts and its item count. The helpers build lines and print a row
 * as one space-joined string, so a single assertion compares every field of the row.
 */
package com.privanor.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privanor.dto.BasicInformation;
import com.privanor.dto.InvoiceItem;
import com.privanor.dto.InvoiceRequest;
import com.privanor.dto.TaxDetail;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SummaryCalculatorTest {

    private static InvoiceItem line(String taxRate, String total, String tax, String discountFlag) {
        InvoiceItem item = new InvoiceItem();
        item.setTaxRate(taxRate);
        item.setTotalPrice(total);
        item.setTax(tax);
        item.setDiscountFlag(discountFlag);
        return item;
    }

    private static InvoiceItem exciseLine(String rule, String rate, String exciseTax, String currency) {
        // Every excise line is a 0.18 line with a total of 1298, VAT of 198 and discount flag 2,
        // so between tests only the excise fields differ.
        InvoiceItem item = line("0.18", "1298", "198", "2");
        item.setExciseFlag("1");
        item.setExciseRule(rule);
        item.setExciseRate(rate);
        item.setExciseTax(exciseTax);
        item.setExciseCurrency(currency);
        item.setExciseUnit("101");
        return item;
    }

    private static InvoiceRequest calculate(String currencyRate, InvoiceItem... lines) {
        InvoiceRequest invoice = new InvoiceRequest();
        invoice.setBasicInformation(new BasicInformation());
        invoice.getBasicInformation().setCurrencyRate(currencyRate);
        // The lines are copied into an ArrayList so the invoice does not hold the fixed-size view
        // that Arrays.asList returns.
        invoice.setGoodsDetails(new ArrayList<>(Arrays.asList(lines)));
        SummaryCalculator.calculateSummary(invoice);
        return invoice;
    }

    private static String row(TaxDetail d) {
        // String.valueOf lets a null rate name print as "null", as it does in the Standard and
        // Exempt rows.
        return String.join(" ", d.getTaxCategoryCode(), d.getTaxCategory(), d.getTaxRate(), String.valueOf(d.getTaxRateName()),
                d.getNetAmount(), d.getTaxAmount(), d.getGrossAmount());
    }

    @Test
    void oneTaxDetailPerRateAndAnItemCountWithoutDiscountLines() {
        // The third line, flag 0, is the discount on the first line. The 0.18 row sums to 1180 -
        // 118 = 1062 gross and 180 - 18 = 162 tax, which leaves 900 net. The "-" rate gets its own
        // Exempt row. Only the two lines that are not flag 0 are counted.
        InvoiceRequest invoice = calculate(null,
                line("0.18", "1180", "180.0000", "1"), line("-", "500", "0", "2"), line("0.18", "-118", "-18.0000", "0"));

        assertEquals(2, invoice.getTaxDetails().size());
        assertEquals("01 Standard 0.18 null 900.0000 162.0000 1062.00", row(invoice.getTaxDetails().get(0)));
        assertEquals("03 Exempt - null 500.0000 0.0000 500.00", row(invoice.getTaxDetails().get(1)));
        assertEquals("1562.00", invoice.getSummary().getGrossAmount());
        assertEquals("162.00", invoice.getSummary().getTaxAmount());
        assertEquals("1400.00", invoice.getSummary().getNetAmount());
        assertEquals("2", invoice.getSummary().getItemCount());
    }

    @Test
    void exciseDutyRowCountsInTheTaxButNotTheGross() {
        InvoiceRequest invoice = calculate(null, exciseLine("1", "0.1", "100", null));

        // The excise row's net of 1000 is the 1298 total less the 198 VAT and the 100 excise.
        // Summary tax adds both taxes, 198 + 100 = 298. Gross stays the line total of 1298, and
        // net is 1298 - 298 = 1000.
        assertEquals("05 Excise Duty 0.1 10.00% 1000.0000 100.0000 1100.0000", row(invoice.getTaxDetails().get(1)));
        assertEquals("1298.00", invoice.getSummary().getGrossAmount());
        assertEquals("298.00", invoice.getSummary().getTaxAmount());
        assertEquals("1000.00", invoice.getSummary().getNetAmount());
    }

    @Test
    void currencyRateConvertsAUsdRule2ExciseTax() {
        // With a currency rate of 3700, the rule-2 rate 0.5 becomes 0.5 × 3700 = 1850 and the
        // excise tax of 2 becomes 7400. The row's gross of 1100 is 1298 - 198, and its net is 1100
        // - 7400 = -6300. Summary tax is 198 + 7400 = 7598.
        InvoiceRequest invoice = calculate("3700", exciseLine("2", "0.5", "2", "USD"));

        assertEquals("05 Excise Duty 1850.0000 USD0.5 per 101 -6300.0000 7400.0000 1100.0000", row(invoice.getTaxDetails().get(1)));
        assertEquals("7598.00", invoice.getSummary().getTaxAmount());
    }
}
