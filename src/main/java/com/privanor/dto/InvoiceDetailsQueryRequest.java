/*
 * Bean of four text lookup keys for an invoice details query. Each key is null until set and is
 * returned exactly as stored.
 */
package com.privanor.dto;

/**
 * Request for querying invoice details.
 */
public class InvoiceDetailsQueryRequest {
    private String invoiceNo;
    private String oriInvoiceNo;
    private String invoiceType;
    private String tin;

    public String getInvoiceNo() { return invoiceNo; }
    public void setInvoiceNo(String invoiceNo) { this.invoiceNo = invoiceNo; }
    public String getOriInvoiceNo() { return oriInvoiceNo; }
    public void setOriInvoiceNo(String oriInvoiceNo) { this.oriInvoiceNo = oriInvoiceNo; }
    public String getInvoiceType() { return invoiceType; }
    public void setInvoiceType(String invoiceType) { this.invoiceType = invoiceType; }
    public String getTin() { return tin; }
    public void setTin(String tin) { this.tin = tin; }
}
