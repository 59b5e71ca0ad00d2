/*
 * Tests T110Service's credit-note upload. First it checks the local rule that every line quantity
 * is negative. Then it checks the content actually sent, which is captured by a one-off handler
 * that decodes it from the request envelope and answers with return code 00. The captured JSON
 * shows that the lines, the per-category tax details and the summary are all negative and agree
 * with one another, including for a fractional price and a second rate.
 */
package com.privanor.service;

import static com.privanor.RunningApp.JSON;
import static com.privanor.RunningApp.against;
import static com.privanor.RunningApp.creditNote;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.privanor.dto.CreditNoteRequest;
import com.privanor.exception.ValidationException;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class T110ServiceTest {

    @Test
    void aQuantityThatIsNotNegativeIsRefused() throws Exception {
        CreditNoteRequest request = JSON.readValue(creditNote("1"), CreditNoteRequest.class);
        // A quantity of 0 counts as not negative. The line at index 1 is reported as position 2,
        // so positions are one-based.
        request.getGoodsDetails().get(1).setQty(0);

        ValidationException refused = assertThrows(ValidationException.class, () -> new T110Service().sendCreditNote(request));
        assertEquals("Item quantity at position 2 must be negative (credit note)", refused.getMessage());
    }

    /** Sends the request to a server that reads the content in place of the URA's, and returns that content. */
    private static JsonNode sent(CreditNoteRequest request) throws Exception {
        // The handler lambda cannot assign a local variable, so the decoded content is passed back
        // through an AtomicReference.
        AtomicReference<JsonNode> sent = new AtomicReference<>();
        against(exchange -> {
            JsonNode envelope = JSON.readTree(exchange.getRequestBody());
            // The envelope carries the credit note as Base64 under data.content, and decoding it
            // gives the JSON that the service built.
            sent.set(JSON.readTree(Base64.getDecoder().decode(envelope.at("/data/content").asText())));
            byte[] reply = "{\"returnStateInfo\":{\"returnCode\":\"00\"}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        }, () -> new T110Service().sendCreditNote(request));
        return sent.get();
    }

    @Test
    void sendsNegativeLinesTaxDetailsAndSummary() throws Exception {
        JsonNode content = sent(JSON.readValue(creditNote("1"), CreditNoteRequest.class));

        // 900 is 5900 × 0.18 / 1.18. Each category's net is gross less tax, -5900 - (-900) =
        // -5000. The summary adds the categories: -5000 + -2000 = -7000 net, and -5900 + -2000 =
        // -7900 gross.
        assertEquals("-1 -5900.0 -900.0", line(content.at("/goodsDetails/0")));
        assertEquals("-2 -2000.0 0.0", line(content.at("/goodsDetails/1")));
        assertEquals("01 -5000 -900 -5900", taxDetail(content.at("/taxDetails/0")));
        assertEquals("03 -2000 0 -2000", taxDetail(content.at("/taxDetails/1")));
        JsonNode summary = content.get("summary");
        assertEquals("-7000 -900 -7900 2", summary.get("netAmount").asText() + " " + summary.get("taxAmount").asText()
                + " " + summary.get("grossAmount").asText() + " " + summary.get("itemCount").asText());
    }

    @Test
    void taxDetailsAndSummaryAgreeWithLinesOfOtherRatesAndFractionalPrices() throws Exception {
        CreditNoteRequest request = JSON.readValue(creditNote("1"), CreditNoteRequest.class);
        request.getGoodsDetails().get(0).setUnitPrice(5900.5);
        request.getGoodsDetails().get(1).setTaxRate("12%");

        JsonNode content = sent(request);

        // The fractional price is sent as given, and the line tax is -5900.5 × 0.18 / 1.18 ≈
        // -900.0763.
        assertEquals("5900.5", content.at("/goodsDetails/0/unitPrice").asText());
        assertEquals("-1 -5900.5 -900.0763", line(content.at("/goodsDetails/0")));
        // The -240 tax is 12% of the -2000 total. It goes under category 02 with a net of -2000 -
        // (-240) = -1760. Summary tax is -900.0763 - 240 = -1140.0763, rounded to two places.
        assertEquals("-2 -2000.0 -240.0", line(content.at("/goodsDetails/1")));
        assertEquals("02 -1760 -240 -2000", taxDetail(content.at("/taxDetails/1")));
        assertEquals("-1140.08", content.at("/summary/taxAmount").asText());
    }

    private static String line(JsonNode line) {
        return line.get("qty").asText() + " " + line.get("total").asText() + " " + line.get("tax").asText();
    }

    private static String taxDetail(JsonNode detail) {
        return detail.get("taxCategoryCode").asText() + " " + detail.get("netAmount").asText() + " "
                + detail.get("taxAmount").asText() + " " + detail.get("grossAmount").asText();
    }
}
