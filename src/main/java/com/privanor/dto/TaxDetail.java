/*
 * Holds one tax row of a T109 invoice, with every value as text. InvoiceRequest lists these, and
 * CreditNoteRequest shadows the name with its own row that holds doubles.
 */
package com.privanor.dto;

/**
 * One tax detail row of an invoice.
 */
public class TaxDetail {
    private String taxCategoryCode;
    /**
     * Only this row type has taxCategory; the nested credit note row has the code field but not
     * this one.
     */
    private String taxCategory;
    private String taxRate;
    private String taxRateName;
    /**
     * Net, tax and gross stay strings and are not cross-checked, so keeping them consistent is up
     * to the caller.
     */
    private String netAmount;
    private String taxAmount;
    private String grossAmount;

    public String getTaxCategoryCode() { return taxCategoryCode; }
    public void setTaxCategoryCode(String taxCategoryCode) { this.taxCategoryCode = taxCategoryCode; }
    public String getTaxCategory() { return taxCategory; }
    public void setTaxCategory(String taxCategory) { this.taxCategory = taxCategory; }
    public String getTaxRate() { return taxRate; }
    public void setTaxRate(String taxRate) { this.taxRate = taxRate; }
    public String getTaxRateName() { return taxRateName; }
    public void setTaxRateName(String taxRateName) { this.taxRateName = taxRateName; }
    public String getNetAmount() { return netAmount; }
    public void setNetAmount(String netAmount) { this.netAmount = netAmount; }
    public String getTaxAmount() { return taxAmount; }
    public void setTaxAmount(String taxAmount) { this.taxAmount = taxAmount; }
    public String getGrossAmount() { return grossAmount; }
    public void setGrossAmount(String grossAmount) { this.grossAmount = grossAmount; }
}
