/*
 * Holds the header values of an invoice or credit note body as text, one getter and setter per
 * key, which Jackson fills when InvoiceRequest or CreditNoteRequest is read. A key absent from the
 * JSON leaves its field null.
 */
package com.privanor.dto;

/**
 * Invoice basic information.
 */
public class BasicInformation {
    private String operator;
    /**
     * Both dates stay strings, so no format is checked or parsed here, and whatever text the
     * client sends is what travels on.
     */
    private String invoiceDate;
    private String issuedDate;
    private String invoiceIndustryCode;
    /**
     * The rate is text too, so a value such as 3700.5 is kept exactly as written and no rounding
     * happens in this class.
     */
    private String currencyRate;
    private String invoiceNumber;
    private String invoiceType;
    private String invoiceKind;
    private String currency;

    public String getOperator() { return operator; }
    public void setOperator(String operator) { this.operator = operator; }
    public String getInvoiceDate() { return invoiceDate; }
    public void setInvoiceDate(String invoiceDate) { this.invoiceDate = invoiceDate; }
    public String getIssuedDate() { return issuedDate; }
    public void setIssuedDate(String issuedDate) { this.issuedDate = issuedDate; }
    public String getInvoiceIndustryCode() { return invoiceIndustryCode; }
    public void setInvoiceIndustryCode(String invoiceIndustryCode) { this.invoiceIndustryCode = invoiceIndustryCode; }
    public String getCurrencyRate() { return currencyRate; }
    public void setCurrencyRate(String currencyRate) { this.currencyRate = currencyRate; }
    public String getInvoiceNumber() { return invoiceNumber; }
    public void setInvoiceNumber(String invoiceNumber) { this.invoiceNumber = invoiceNumber; }
    public String getInvoiceType() { return invoiceType; }
    public void setInvoiceType(String invoiceType) { this.invoiceType = invoiceType; }
    public String getInvoiceKind() { return invoiceKind; }
    public void setInvoiceKind(String invoiceKind) { this.invoiceKind = invoiceKind; }
    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }
}
