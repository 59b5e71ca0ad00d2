/*
 * Runs a T108 invoice-details query from start to finish. The request is validated first, so a bad
 * request throws before any encoding or network call. It is then turned into Base64 JSON and
 * wrapped in a new UraRequest envelope. The method returns whatever UraHttpClient.send returns.
 */
package com.privanor.t108.service;

import com.privanor.t108.system.InvoiceDetailsQueryRequest;
import com.privanor.t108.ura.T108PayloadBuilder;
import com.privanor.t108.ura.UraHttpClient;
import com.privanor.t108.ura.UraRequest;
import com.privanor.t108.util.InvoiceDetailsQueryValidator;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

public class InvoiceDetailsQueryService {

    public String query(InvoiceDetailsQueryRequest request) throws Exception {

        // 1. Validate
        InvoiceDetailsQueryValidator.validate(request);

        // 2. Build Base64-encoded content
        String base64Content = T108PayloadBuilder.encode(request);

        // 3. Build full URA envelope
        UraRequest ura = new UraRequest();

        ura.data = new UraRequest.Data();
        ura.data.content = base64Content;

        ura.globalInfo = new UraRequest.GlobalInfo();
        ura.globalInfo.tin = request.tin;
        // Uses local time in the JVM's default zone, formatted with a 24-hour clock.
        ura.globalInfo.requestTime =
                LocalDateTime.now().format(
                        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                );
        // A new random UUID for each call, with its hyphens removed, leaving 32 hex characters.
        ura.globalInfo.dataExchangeId =
                UUID.randomUUID().toString().replace("-", "");

        // Sent with the empty returnCode and returnMessage defaults.
        ura.returnStateInfo = new UraRequest.ReturnStateInfo();

        // 4. Send to URA
        return UraHttpClient.send(ura);
    }
}
