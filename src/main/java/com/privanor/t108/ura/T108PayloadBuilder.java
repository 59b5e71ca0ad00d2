/*
 * Produces the string that goes into UraRequest.Data.content. Jackson writes the request's public
 * fields as JSON, and that JSON's UTF-8 bytes are Base64-encoded.
 */
package com.privanor.t108.ura;

import com.privanor.t108.system.InvoiceDetailsQueryRequest;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class T108PayloadBuilder {

    private static final ObjectMapper mapper = new ObjectMapper();

    public static String encode(InvoiceDetailsQueryRequest req) throws Exception {

        // Convert request to JSON
        String json = mapper.writeValueAsString(req);

        // Return Base64-encoded JSON
        return Base64.getEncoder().encodeToString(
                json.getBytes(StandardCharsets.UTF_8)
        );
    }
}
