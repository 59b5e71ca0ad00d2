package com.privanor.t108.system;

/**
 * Jackson writes the public fields under these exact names, so renaming a field changes the JSON
 * sent.
 */
public class InvoiceDetailsQueryRequest {

    public String invoiceNo;       // PRIVANOR invoice number
    public String oriInvoiceNo;    // Original invoice number (optional)
    public String invoiceType;     // 1, 2 or 3
    public String tin;
}
