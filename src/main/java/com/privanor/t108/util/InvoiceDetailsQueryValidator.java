/*
 * Checks a query request before it is encoded, throwing IllegalArgumentException for a null
 * request, for a null or empty invoiceNo, or for an unsupported invoiceType.
 */
package com.privanor.t108.util;

import com.privanor.t108.system.InvoiceDetailsQueryRequest;

public class InvoiceDetailsQueryValidator {

    public static void validate(InvoiceDetailsQueryRequest r) {

        if (r == null) {
            throw new IllegalArgumentException("Request cannot be null");
        }

        if (r.invoiceNo == null || r.invoiceNo.isEmpty()) {
            throw new IllegalArgumentException("invoiceNo is required");
        }

        // A null invoiceType passes. Values are compared without trimming, so " 1" is rejected.
        if (r.invoiceType != null && !(
                r.invoiceType.equals("1") ||
                        r.invoiceType.equals("2") ||
                        r.invoiceType.equals("3"))) {
            throw new IllegalArgumentException("invoiceType must be 1, 2 or 3");
        }
    }
}
