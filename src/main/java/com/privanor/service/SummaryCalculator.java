/*
 * Derives per-tax-rate breakdowns and an invoice total from the goods lines of an invoice request
 * and writes both back onto the request. Lines are grouped by their tax-rate string, and each
 * group's gross and tax are summed into one TaxDetail. Lines flagged for excise then add a single
 * combined excise TaxDetail. The Summary is rebuilt by re-parsing the finished TaxDetail strings
 * rather than from the running BigDecimal totals, so its gross leaves out excise while its tax
 * includes it. Amounts are read from decimal strings and stored back as decimal strings.
 */
package com.privanor.service;

import com.privanor.dto.InvoiceItem;
import com.privanor.dto.InvoiceRequest;
import com.privanor.dto.Summary;
import com.privanor.dto.TaxDetail;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds no state; its one static method changes the request it is given and returns nothing.
 */
public class SummaryCalculator {
    
    /**
     * Needs a request with at least one goods line. A null request, a null list or an empty list
     * returns early and leaves any existing taxDetails and summary untouched.
     */
    public static void calculateSummary(InvoiceRequest invoiceRequest) {
        if (invoiceRequest == null || invoiceRequest.getGoodsDetails() == null || invoiceRequest.getGoodsDetails().isEmpty()) {
            return;
        }
        
        // LinkedHashMap keeps the groups in the order each rate first appears, which fixes the
        // order of the resulting TaxDetails. Rates are compared as raw strings, so "0.18" and
        // "18%" form two groups, and each produces its own detail labelled 0.18.
        Map<String, List<InvoiceItem>> itemsByTaxRate = new LinkedHashMap<>();
        
        for (InvoiceItem item : invoiceRequest.getGoodsDetails()) {
            // A line without a tax rate joins the "0" group.
            String taxRate = item.getTaxRate() != null ? item.getTaxRate() : "0";
            itemsByTaxRate.computeIfAbsent(taxRate, k -> new ArrayList<>()).add(item);
        }
        
        List<TaxDetail> taxDetails = new ArrayList<>();
        BigDecimal totalNetAmount = BigDecimal.ZERO;
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        BigDecimal totalGrossAmount = BigDecimal.ZERO;
        
        for (Map.Entry<String, List<InvoiceItem>> entry : itemsByTaxRate.entrySet()) {
            String taxRate = entry.getKey();
            List<InvoiceItem> items = entry.getValue();
            
            TaxDetail taxDetail = new TaxDetail();
            
            BigDecimal grossAmount = BigDecimal.ZERO;
            BigDecimal taxAmount = BigDecimal.ZERO;
            
            // Blank or unparseable totalPrice and tax values are skipped, so they count as zero in
            // the group sums.
            for (InvoiceItem item : items) {
                if (item.getTotalPrice() != null && !item.getTotalPrice().trim().isEmpty()) {
                    try {
                        grossAmount = grossAmount.add(new BigDecimal(item.getTotalPrice()));
                    } catch (NumberFormatException e) {
                    }
                }
                if (item.getTax() != null && !item.getTax().trim().isEmpty()) {
                    try {
                        taxAmount = taxAmount.add(new BigDecimal(item.getTax()));
                    } catch (NumberFormatException e) {
                    }
                }
            }
            
            // Every branch derives net the same way, as gross minus tax at four places. The
            // branches differ only in the rate, category code and category they store. Example:
            // gross 118.00 and tax 18.00 give net 100.0000.
            BigDecimal netAmount;
            
            if ("0.18".equals(taxRate) || "18%".equals(taxRate)) {
                taxDetail.setTaxRate("0.18");
                taxDetail.setTaxCategoryCode("01");
                taxDetail.setTaxCategory("Standard");
                netAmount = grossAmount.subtract(taxAmount).setScale(4, RoundingMode.HALF_UP);
            } else if ("0".equals(taxRate) || "0.00".equals(taxRate)) {
                taxDetail.setTaxRate("0");
                taxDetail.setTaxCategoryCode("02");
                taxDetail.setTaxCategory("Zero");
                netAmount = grossAmount.subtract(taxAmount).setScale(4, RoundingMode.HALF_UP);
            } else if ("-".equals(taxRate)) {
                taxDetail.setTaxRate("-");
                taxDetail.setTaxCategoryCode("03");
                taxDetail.setTaxCategory("Exempt");
                netAmount = grossAmount.subtract(taxAmount).setScale(4, RoundingMode.HALF_UP);
            } else {
                // Any rate not matched above keeps its raw string but is filed under code 02,
                // category Zero.
                taxDetail.setTaxRate(taxRate);
                taxDetail.setTaxCategoryCode("02");
                taxDetail.setTaxCategory("Zero");
                netAmount = grossAmount.subtract(taxAmount).setScale(4, RoundingMode.HALF_UP);
            }
            
            // Gross is stored at two places; net and tax are stored at four.
            taxDetail.setGrossAmount(grossAmount.setScale(2, RoundingMode.HALF_UP).toString());
            taxDetail.setNetAmount(netAmount.setScale(4, RoundingMode.HALF_UP).toString());
            taxDetail.setTaxAmount(taxAmount.setScale(4, RoundingMode.HALF_UP).toString());
            
            // Net was rounded to four places, so net plus tax can differ from the summed gross
            // when inputs carry more than four decimals. In that case the recombined figure
            // replaces the stored gross. With inputs of four or fewer decimals the two agree and
            // the summed gross stays.
            BigDecimal calculatedGross = netAmount.add(taxAmount).setScale(2, RoundingMode.HALF_UP);
            if (calculatedGross.compareTo(grossAmount.setScale(2, RoundingMode.HALF_UP)) != 0) {
                taxDetail.setGrossAmount(calculatedGross.toString());
            }
            
            taxDetails.add(taxDetail);
            
            totalGrossAmount = totalGrossAmount.add(grossAmount);
            totalNetAmount = totalNetAmount.add(netAmount);
            totalTaxAmount = totalTaxAmount.add(taxAmount);
        }
        
        // Excise is gathered in a second pass over all lines, separate from the tax-rate groups
        // above.
        BigDecimal exciseGrossAmount = BigDecimal.ZERO;
        BigDecimal exciseTaxAmount = BigDecimal.ZERO;
        boolean hasExciseItems = false;
        String exciseRateValue = null;
        String exciseRuleValue = null;
        String exciseRateName = null;
        // The currency rate stays one when basic information is absent, when the rate is blank, or
        // when it fails to parse. It scales rule-2 USD excise tax and the rule-2 rate shown on the
        // excise detail.
        BigDecimal currencyRate = BigDecimal.ONE;
        
        if (invoiceRequest.getBasicInformation() != null) {
            if (invoiceRequest.getBasicInformation().getCurrencyRate() != null && 
                !invoiceRequest.getBasicInformation().getCurrencyRate().trim().isEmpty()) {
                try {
                    currencyRate = new BigDecimal(invoiceRequest.getBasicInformation().getCurrencyRate());
                } catch (NumberFormatException e) {
                    currencyRate = BigDecimal.ONE;
                }
            }
        }
        
        for (InvoiceItem item : invoiceRequest.getGoodsDetails()) {
            if ("1".equals(item.getExciseFlag())) {
                hasExciseItems = true;
                
                // Rate, rule and rate name are each taken from the first excise line where that
                // field is non-null, so they can come from different lines.
                if (exciseRateValue == null && item.getExciseRate() != null) {
                    exciseRateValue = item.getExciseRate();
                }
                if (exciseRuleValue == null && item.getExciseRule() != null) {
                    exciseRuleValue = item.getExciseRule();
                }
                if (exciseRateName == null && item.getExciseRateName() != null) {
                    exciseRateName = item.getExciseRateName();
                }
                
                BigDecimal itemTotal = BigDecimal.ZERO;
                if (item.getTotalPrice() != null && !item.getTotalPrice().trim().isEmpty()) {
                    try {
                        itemTotal = new BigDecimal(item.getTotalPrice());
                    } catch (NumberFormatException e) {
                    }
                }
                
                BigDecimal itemExciseTax = BigDecimal.ZERO;
                if (item.getExciseTax() != null && !item.getExciseTax().trim().isEmpty()) {
                    try {
                        itemExciseTax = new BigDecimal(item.getExciseTax());
                    } catch (NumberFormatException e) {
                    }
                }
                
                // For rules 1 and 2, the line total is divided by 1.18 at four places, e.g. 118.00
                // becomes 100.0000. Lines under any other rule add nothing to excise gross but
                // still add their excise tax.
                if ("1".equals(item.getExciseRule())) {
                    exciseGrossAmount = exciseGrossAmount.add(itemTotal.divide(new BigDecimal("1.18"), 4, RoundingMode.HALF_UP));
                } else if ("2".equals(item.getExciseRule())) {
                    exciseGrossAmount = exciseGrossAmount.add(itemTotal.divide(new BigDecimal("1.18"), 4, RoundingMode.HALF_UP));
                }
                
                // Only rule-2 lines whose excise currency is USD have their excise tax multiplied
                // by the currency rate, e.g. 2.5 at rate 3700 adds 9250.0. All other excise tax is
                // added as given.
                if ("2".equals(item.getExciseRule()) && "USD".equals(item.getExciseCurrency())) {
                    BigDecimal exciseTaxAmountConverted = itemExciseTax.multiply(currencyRate);
                    exciseTaxAmount = exciseTaxAmount.add(exciseTaxAmountConverted);
                } else {
                    exciseTaxAmount = exciseTaxAmount.add(itemExciseTax);
                }
            }
        }
        
        if (hasExciseItems) {
            TaxDetail exciseTaxDetail = new TaxDetail();
            
            // The detail rate stays "0" when no excise line supplied a rate. Under rule 2 the rate
            // is multiplied by the currency rate to four places, e.g. 100 at 3700 gives
            // 370000.0000. If that rate does not parse, the raw string is used instead.
            String taxRateForDetail = "0";
            if (exciseRateValue != null) {
                if ("2".equals(exciseRuleValue)) {
                    try {
                        BigDecimal exciseRate = new BigDecimal(exciseRateValue);
                        BigDecimal calculatedRate = exciseRate.multiply(currencyRate);
                        taxRateForDetail = calculatedRate.setScale(4, RoundingMode.HALF_UP).toString();
                    } catch (NumberFormatException e) {
                        taxRateForDetail = exciseRateValue;
                    }
                } else {
                    taxRateForDetail = exciseRateValue;
                }
            }
            exciseTaxDetail.setTaxRate(taxRateForDetail);
            exciseTaxDetail.setTaxCategoryCode("05");
            exciseTaxDetail.setTaxCategory("Excise Duty");
            
            // How the rate name is chosen depends on the rule taken from the first excise line
            // that carries one. Any other rule leaves the name null, and no name is set on the
            // detail.
            String taxRateNameForDetail = null;
            // Rule 1 prefers the first comma-separated part of the rate name that ends in %.
            // Failing that, the rate is shown as a percentage with two decimals, e.g. 0.12 becomes
            // 12.00%, or as the raw string if it does not parse.
            if ("1".equals(exciseRuleValue)) {
                if (exciseRateName != null && !exciseRateName.isEmpty()) {
                    String[] parts = exciseRateName.split(",");
                    for (String part : parts) {
                        String trimmed = part.trim();
                        if (trimmed.endsWith("%")) {
                            taxRateNameForDetail = trimmed;
                            break;
                        }
                    }
                }
                if (taxRateNameForDetail == null && exciseRateValue != null) {
                    try {
                        double rate = Double.parseDouble(exciseRateValue);
                        taxRateNameForDetail = String.format(Locale.ROOT, "%.2f%%", rate * 100);
                    } catch (NumberFormatException e) {
                        taxRateNameForDetail = exciseRateValue;
                    }
                }
            } else if ("2".equals(exciseRuleValue)) {
                // Rule 2 prefers the first part that contains per or starts with three capital
                // letters and a digit. Failing that, it joins currency, rate and unit from the
                // first rule-2 excise line that has both, e.g. USD, 100 and litre give USD100 per
                // litre. As a last resort it uses the raw rate.
                if (exciseRateName != null && !exciseRateName.isEmpty()) {
                    String[] parts = exciseRateName.split(",");
                    for (String part : parts) {
                        String trimmed = part.trim();
                        if (trimmed.contains("per") || trimmed.matches("^[A-Z]{3}\\d+.*")) {
                            taxRateNameForDetail = trimmed;
                            break;
                        }
                    }
                }
                if (taxRateNameForDetail == null && exciseRateValue != null) {
                    for (InvoiceItem item : invoiceRequest.getGoodsDetails()) {
                        if ("1".equals(item.getExciseFlag()) && "2".equals(item.getExciseRule())) {
                            if (item.getExciseCurrency() != null && item.getExciseUnit() != null) {
                                taxRateNameForDetail = item.getExciseCurrency() + exciseRateValue + " per " + item.getExciseUnit();
                                break;
                            }
                        }
                    }
                    if (taxRateNameForDetail == null) {
                        taxRateNameForDetail = exciseRateValue;
                    }
                }
            }
            
            if (taxRateNameForDetail != null && !taxRateNameForDetail.isEmpty()) {
                exciseTaxDetail.setTaxRateName(taxRateNameForDetail);
            }
            
            // Excise net is excise gross minus excise tax. All three are stored at four places,
            // unlike the two-place gross of the rate groups.
            BigDecimal exciseNet = exciseGrossAmount.subtract(exciseTaxAmount).setScale(4, RoundingMode.HALF_UP);
            exciseTaxDetail.setGrossAmount(exciseGrossAmount.setScale(4, RoundingMode.HALF_UP).toString());
            exciseTaxDetail.setTaxAmount(exciseTaxAmount.setScale(4, RoundingMode.HALF_UP).toString());
            exciseTaxDetail.setNetAmount(exciseNet.setScale(4, RoundingMode.HALF_UP).toString());
            
            taxDetails.add(exciseTaxDetail);
            
            totalGrossAmount = totalGrossAmount.add(exciseGrossAmount);
            totalNetAmount = totalNetAmount.add(exciseNet);
            totalTaxAmount = totalTaxAmount.add(exciseTaxAmount);
        }
        
        // Replaces any tax details already on the request.
        invoiceRequest.setTaxDetails(taxDetails);
        
        Summary summary = new Summary();

        // The summary re-parses the stored detail strings, so it sums rounded values. Tax comes
        // from every detail including excise; gross comes only from non-excise details.
        BigDecimal summaryGrossAmount = BigDecimal.ZERO;
        BigDecimal summaryTaxAmount = BigDecimal.ZERO;

        for (TaxDetail taxDetail : taxDetails) {
            if (taxDetail.getTaxAmount() != null && !taxDetail.getTaxAmount().trim().isEmpty()) {
                try {
                    summaryTaxAmount = summaryTaxAmount.add(new BigDecimal(taxDetail.getTaxAmount()));
                } catch (NumberFormatException e) {
                }
            }
        }
        
        for (TaxDetail taxDetail : taxDetails) {
            if (!"Excise Duty".equals(taxDetail.getTaxCategory())) {
                if (taxDetail.getGrossAmount() != null && !taxDetail.getGrossAmount().trim().isEmpty()) {
                    try {
                        summaryGrossAmount = summaryGrossAmount.add(new BigDecimal(taxDetail.getGrossAmount()));
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }

        // Net is summary gross minus summary tax at two places. Example: one 0.18 group with gross
        // 118.00 and tax 18.0000, plus excise tax 5.0000, gives gross 118.00, tax 23.00 and net
        // 95.00.
        BigDecimal summaryNetAmount = summaryGrossAmount.subtract(summaryTaxAmount).setScale(2, RoundingMode.HALF_UP);
        summary.setNetAmount(summaryNetAmount.toString());
        summary.setTaxAmount(summaryTaxAmount.setScale(2, RoundingMode.HALF_UP).toString());
        summary.setGrossAmount(summaryGrossAmount.setScale(2, RoundingMode.HALF_UP).toString());
        
        // Lines whose discount flag is "0" are left out of the item count, e.g. five lines with
        // two such flags give "3".
        int discountLines = 0;
        for (InvoiceItem item : invoiceRequest.getGoodsDetails()) {
            if ("0".equals(item.getDiscountFlag())) {
                discountLines++;
            }
        }
        int itemCount = invoiceRequest.getGoodsDetails().size() - discountLines;
        
        summary.setItemCount(String.valueOf(itemCount));
        summary.setModeCode("0");

        invoiceRequest.setSummary(summary);
    }
}
