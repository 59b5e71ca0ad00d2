/*
 * Holds the totals of a T109 invoice as text. InvoiceRequest uses it, while CreditNoteRequest
 * declares its own numeric Summary of the same name.
 */
package com.privanor.dto;

/**
 * Invoice summary.
 */
public class Summary {
    /**
     * Amounts and itemCount are strings, so no sum or count is checked against the goods lines
     * here.
     */
    private String netAmount;
    private String taxAmount;
    private String grossAmount;
    private String itemCount;
    private String modeCode;

    public String getNetAmount() { return netAmount; }
    public void setNetAmount(String netAmount) { this.netAmount = netAmount; }
    public String getTaxAmount() { return taxAmount; }
    public void setTaxAmount(String taxAmount) { this.taxAmount = taxAmount; }
    public String getGrossAmount() { return grossAmount; }
    public void setGrossAmount(String grossAmount) { this.grossAmount = grossAmount; }
    public String getItemCount() { return itemCount; }
    public void setItemCount(String itemCount) { this.itemCount = itemCount; }
    public String getModeCode() { return modeCode; }
    public void setModeCode(String modeCode) { this.modeCode = modeCode; }
}
