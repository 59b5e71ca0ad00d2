/*
 * Tests InvoiceDetailsQueryService from the t108 package. Its reply keeps the invoice
 * Base64-encoded under data.content. A request without invoiceNo is rejected with
 * IllegalArgumentException before anything is sent.
 */
package com.privanor.t108.service;

import static com.privanor.RunningApp.JSON;
import static com.privanor.RunningApp.uploadInvoice;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.privanor.t108.system.InvoiceDetailsQueryRequest;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Base64;

import org.junit.jupiter.api.Test;

class InvoiceDetailsQueryServiceTest {

    @Test
    void returnsTheServersReplyForAnUploadedInvoice() throws Exception {
        InvoiceDetailsQueryRequest request = new InvoiceDetailsQueryRequest();
        // invoiceNo is a public field set directly, and uploadInvoice supplies a number the server
        // knows.
        request.invoiceNo = uploadInvoice();

        JsonNode reply = JSON.readTree(new InvoiceDetailsQueryService().query(request));

        assertEquals("00", reply.at("/returnStateInfo/returnCode").asText());
        // Decoding data.content yields the invoice JSON, whose number must equal the one queried.
        JsonNode invoice = JSON.readTree(Base64.getDecoder().decode(reply.at("/data/content").asText()));
        assertEquals(request.invoiceNo, invoice.at("/basicInformation/invoiceNo").asText());
    }

    @Test
    void refusesARequestWithoutInvoiceNoBeforeSending() {
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> new InvoiceDetailsQueryService().query(new InvoiceDetailsQueryRequest()));
        assertEquals("invoiceNo is required", refused.getMessage());
    }
}
