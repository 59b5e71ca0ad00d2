/*
 * Drives each T-call end to end over HTTP through RunningApp's call and post helpers, which post
 * JSON to /api/<code>. Tests chain their calls. An invoice uploaded by T109 is found by T108,
 * credited by T110 and listed by T111. Goods uploaded by T130 are paged by T127 and stocked by
 * T131. Random prefixes from unique keep one test's goods apart from another's on the shared
 * server.
 */
package com.privanor.servlet;

import static com.privanor.RunningApp.INVOICE;
import static com.privanor.RunningApp.JSON;
import static com.privanor.RunningApp.call;
import static com.privanor.RunningApp.creditNote;
import static com.privanor.RunningApp.post;
import static com.privanor.RunningApp.uploadInvoice;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** One test a T-call, through /api/* as web.xml maps it, against the URA stand-in. */
class ApiServletTest {

    static String applyForCreditNote(String invoiceNo) throws Exception {
        // Returns the referenceNo from T110's reply, which the T110 test expects to be 12
        // characters long.
        return call("T110", creditNote(invoiceNo)).path("referenceNo").asText();
    }

    static String goods(String code, String name, String price) {
        // Builds one T130 goods record by string concatenation, so code, name and price must need
        // no JSON escaping.
        return "{\"goodsName\":\"" + name + "\",\"goodsCode\":\"" + code + "\",\"measureUnit\":\"101\",\"unitPrice\":\""
                + price + "\",\"currency\":\"101\",\"commodityCategoryId\":\"50202306\",\"haveExciseTax\":\"102\","
                + "\"stockPrewarning\":\"10\",\"havePieceUnit\":\"102\"}";
    }

    static JsonNode queryGoods(String code) throws Exception {
        // Asks for the first page of ten goods matching the code. Queried with a bare prefix, it
        // returns both the A and the B records, so the match is not exact.
        return call("T127", "{\"pageNo\":\"1\",\"pageSize\":\"10\",\"goodsCode\":\"" + code + "\"}");
    }

    static String unique() {
        // Eight characters of a random UUID make goods codes that do not collide across tests or
        // repeated runs.
        return UUID.randomUUID().toString().substring(0, 8);
    }

    @Test
    void t109UploadsTheInvoiceWithItsComputedLinesAndSummary() throws Exception {
        JsonNode invoice = call("T109", INVOICE);

        JsonNode lines = invoice.get("goodsDetails");
        assertEquals(3, lines.size());
        // Tax 1800 is 11800 × 0.18 / 1.18. The 0.18 row's gross is 11800 - 1180 = 10620. The
        // summary gross adds the 3000 line to reach 13620. Tax is 1800 - 180 = 1620. The discount
        // line is left out of the item count of 2.
        assertEquals("11800", lines.get(0).get("total").asText());
        assertEquals("1800.0000", lines.get(0).get("tax").asText());
        assertEquals("3000", lines.get(1).get("total").asText());
        assertEquals("0", lines.get(1).get("tax").asText());
        assertEquals("Sugar (Discount)", lines.get(2).get("item").asText());
        assertEquals("-1180", lines.get(2).get("total").asText());
        assertEquals("-180.0000", lines.get(2).get("tax").asText());
        assertEquals("10620.00", invoice.at("/taxDetails/0/grossAmount").asText());
        assertEquals("13620.00", invoice.at("/summary/grossAmount").asText());
        assertEquals("1620.00", invoice.at("/summary/taxAmount").asText());
        assertEquals("2", invoice.at("/summary/itemCount").asText());
        // invoiceNo is assigned during the upload and is only checked to be all digits.
        assertTrue(invoice.at("/basicInformation/invoiceNo").asText().matches("\\d+"));
    }

    @Test
    void t108FindsTheUploadedInvoice() throws Exception {
        String invoiceNo = uploadInvoice();

        JsonNode invoice = call("T108", "{\"invoiceNo\":\"" + invoiceNo + "\"}");

        assertEquals(invoiceNo, invoice.at("/basicInformation/invoiceNo").asText());
        assertEquals("Acme Ltd", invoice.at("/sellerDetails/legalName").asText());
    }

    @Test
    void t110AppliesForACreditNoteOnAnInvoice() throws Exception {
        assertEquals(12, applyForCreditNote(uploadInvoice()).length());
    }

    @Test
    void t111ListsTheApplication() throws Exception {
        String invoiceNo = uploadInvoice();
        String referenceNo = applyForCreditNote(invoiceNo);

        JsonNode page = call("T111", "{\"pageNo\":\"1\",\"pageSize\":\"10\",\"queryType\":\"1\",\"oriInvoiceNo\":\"" + invoiceNo + "\"}");

        assertEquals(1, page.at("/page/totalSize").asInt());
        assertEquals(referenceNo, page.at("/records/0/referenceNo").asText());
        // -7900 is the sum of the credit-note fixture's two lines, -5900 and -2000.
        assertEquals("-7900", page.at("/records/0/grossAmount").asText());
    }

    @Test
    void t130UploadsAndModifiesGoods() throws Exception {
        String code = unique();

        // T130 replies with the records it failed on, so an empty array means every record went
        // through. operationType=102 in the query string modifies code A. Uploading A again as new
        // fails and returns that record, while the stored values stay the modified ones.
        assertEquals(0, call("T130", "[" + goods(code + "A", "Sugar", "4500") + "," + goods(code + "B", "Salt", "1200") + "]").size());
        assertEquals(0, call("T130?operationType=102", "[" + goods(code + "A", "Brown sugar", "4800") + "]").size());
        JsonNode failed = call("T130", "[" + goods(code + "A", "Sugar", "4500") + "]");

        assertEquals(code + "A", failed.at("/0/goodsCode").asText());
        JsonNode records = queryGoods(code).get("records");
        assertEquals("Brown sugar", records.at("/0/goodsName").asText());
        assertEquals("4800", records.at("/0/unitPrice").asText());
        assertEquals("Salt", records.at("/1/goodsName").asText());
    }

    @Test
    void t127ListsTheGoods() throws Exception {
        String code = unique();
        call("T130", "[" + goods(code + "A", "Sugar", "4500") + "," + goods(code + "B", "Salt", "1200") + "]");

        // With a page size of 1, page 2 holds the second of the two records, code B. Its stock is
        // 0 because nothing has been stocked in yet.
        JsonNode page = call("T127", "{\"pageNo\":\"2\",\"pageSize\":\"1\",\"goodsCode\":\"" + code + "\"}");

        assertEquals(2, page.at("/page/totalSize").asInt());
        assertEquals(code + "B", page.at("/records/0/goodsCode").asText());
        assertEquals("0", page.at("/records/0/stock").asText());
    }

    @Test
    void t131StocksInAndAdjusts() throws Exception {
        String code = unique();
        call("T130", "[" + goods(code, "Sugar", "4500") + "]");
        String id = queryGoods(code).at("/records/0/id").asText();

        // The same goods are stocked in twice, once by goodsCode (40) and once by commodityGoodsId
        // (2), giving 42.
        call("T131", "{\"goodsStockIn\":{\"operationType\":\"101\",\"supplierName\":\"Kakira\",\"stockInType\":\"102\"},"
                + "\"goodsStockInItem\":[{\"goodsCode\":\"" + code + "\",\"measureUnit\":\"101\",\"quantity\":\"40\",\"unitPrice\":\"4000\"},"
                + "{\"commodityGoodsId\":\"" + id + "\",\"measureUnit\":\"101\",\"quantity\":\"2\",\"unitPrice\":\"4000\"}]}");
        // The adjustment of 5 with adjustType 102 takes stock down to 42 - 5 = 37.
        call("T131", "{\"goodsStockIn\":{\"operationType\":\"102\",\"adjustType\":\"102\"},"
                + "\"goodsStockInItem\":[{\"goodsCode\":\"" + code + "\",\"measureUnit\":\"101\",\"quantity\":\"5\",\"unitPrice\":\"4000\"}]}");

        assertEquals("37", queryGoods(code).at("/records/0/stock").asText());
    }

    @Test
    void aRefusedRequestAnswers400AndAnUnknownCall404() throws Exception {
        // Removing the operator field trips T109's validation. The servlet answers 400 and puts
        // the message under error, and the unrecognised code T112 gets 404.
        HttpResponse<String> refused = post("/api/T109", INVOICE.replace("\"operator\":\"jane\",", ""));

        assertEquals(400, refused.statusCode());
        assertEquals("basicInformation.operator cannot be empty", JSON.readTree(refused.body()).get("error").asText());
        assertEquals(404, post("/api/T112", "{}").statusCode());
    }
}
