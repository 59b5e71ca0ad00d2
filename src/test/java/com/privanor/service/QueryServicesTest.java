/*
 * Calls T111Service, T127Service and T108Service directly against the app that RunningApp starts,
 * and compares the exact ValidationException messages their input checks raise. The helpers build
 * page-1 requests in which one field at a time is changed to trip one check. The last two tests
 * check what comes back when the server refuses or fails. One refusal comes from the real server;
 * the other comes from a one-off handler installed through against.
 */
package com.privanor.service;

import static com.privanor.RunningApp.JSON;
import static com.privanor.RunningApp.against;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.privanor.RunningApp;
import com.privanor.dto.CreditNoteQueryRequest;
import com.privanor.dto.GoodsQueryRequest;
import com.privanor.dto.InvoiceDetailsQueryRequest;
import com.privanor.exception.ValidationException;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** The checks of T108, T111 and T127, which refuse a request before it is sent, and the replies to their refusals. */
class QueryServicesTest {

    @BeforeAll
    static void start() {
        // Starts the app once for the whole class, because the T108 test and the empty-reply test
        // reach a server.
        RunningApp.start();
    }

    /**
     * Fails the test unless the call throws ValidationException, and returns that exception's
     * message so each check can be compared as plain text.
     */
    private static String refusal(Executable call) {
        return assertThrows(ValidationException.class, call).getMessage();
    }

    /**
     * pageSize and queryType stay strings, so non-numeric and out-of-range values reach the
     * service's own checks instead of failing when the request is built.
     */
    private static CreditNoteQueryRequest creditNotes(String pageSize, String queryType) {
        CreditNoteQueryRequest r = new CreditNoteQueryRequest();
        r.setPageNo("1");
        r.setPageSize(pageSize);
        r.setQueryType(queryType);
        return r;
    }

    /**
     * A null queryType keeps the extra tin and branchId checks of queryType 0 out of play.
     */
    private static GoodsQueryRequest goods(String pageSize, String queryType) {
        GoodsQueryRequest r = new GoodsQueryRequest();
        r.setPageNo("1");
        r.setPageSize(pageSize);
        r.setQueryType(queryType);
        return r;
    }

    @Test
    void t111ChecksPageSizeQueryTypeAndDates() {
        T111Service t111 = new T111Service();
        // 101 is one past the cap of 100, and "ten" fails the number check before the cap is ever
        // compared.
        assertEquals("pageSize cannot exceed 100", refusal(() -> t111.queryCreditNotes(creditNotes("101", "1"))));
        assertEquals("pageSize must be a valid number", refusal(() -> t111.queryCreditNotes(creditNotes("ten", "1"))));
        assertEquals("Invalid queryType. Must be 1, 2, or 3", refusal(() -> t111.queryCreditNotes(creditNotes("10", "4"))));
        CreditNoteQueryRequest backwards = creditNotes("10", "1");
        backwards.setStartDate("2026-12-12");
        backwards.setEndDate("2026-12-01");
        assertEquals("startDate cannot be after endDate", refusal(() -> t111.queryCreditNotes(backwards)));
    }

    @Test
    void t127ChecksPageSizeDatesAndTheTaxpayerOfQueryType0() {
        T127Service t127 = new T127Service();
        assertEquals("pageSize cannot exceed 100", refusal(() -> t127.queryGoods(goods("500", null))));
        // 1e2 equals 100 and would be within the cap, but it is refused as not a valid number, so
        // exponent notation is not accepted.
        assertEquals("pageSize must be a valid number", refusal(() -> t127.queryGoods(goods("1e2", null))));
        GoodsQueryRequest taxpayer = goods("10", "0");
        // The same request is refused twice: first for the missing tin, and then, once tin is set,
        // for the missing branchId, which shows that tin is checked first.
        assertEquals("tin is required when queryType = 0", refusal(() -> t127.queryGoods(taxpayer)));
        taxpayer.setTin("1000000000");
        assertEquals("branchId is required when queryType = 0", refusal(() -> t127.queryGoods(taxpayer)));
        GoodsQueryRequest backwards = goods("10", null);
        backwards.setStartDate("2026-12-12");
        backwards.setEndDate("2026-12-01");
        assertEquals("startDate cannot be after endDate", refusal(() -> t127.queryGoods(backwards)));
    }

    @Test
    void t108RefusesACreditInvoiceWithoutItsOriginalAndReportsTheServersRefusal() throws Exception {
        InvoiceDetailsQueryRequest request = new InvoiceDetailsQueryRequest();
        request.setInvoiceNo("1");
        request.setInvoiceType("2");
        // invoiceType 2 needs oriInvoiceNo, so the request is refused before anything is sent.
        assertEquals("oriInvoiceNo is required for credit/debit invoices", refusal(() -> new T108Service().queryInvoice(request)));

        request.setInvoiceType("1");
        request.setInvoiceNo("no-such-invoice");
        // With type 1 and an unknown number the request does go out, and queryInvoice does not
        // throw on the server's refusal. It returns JSON with status error and the server's own
        // return code under returnStateInfo.
        JsonNode reply = JSON.readTree(new T108Service().queryInvoice(request));

        assertEquals("error", reply.get("status").asText());
        assertEquals("99", reply.at("/returnStateInfo/returnCode").asText());
    }

    @Test
    void t111AndT127ReadAnErrorStatusWithoutABodyAsAnEmptyReply() throws Exception {
        String[] replies = against(exchange -> {
            // A response length of -1 sends the 500 status with no body. Both services then return
            // an empty string rather than throwing.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }, () -> new String[] {
                new T111Service().queryCreditNotes(creditNotes("10", "1")), new T127Service().queryGoods(goods("10", null))});

        assertEquals("", replies[0]);
        assertEquals("", replies[1]);
    }
}
