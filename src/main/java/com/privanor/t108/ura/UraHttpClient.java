/*
 * Posts a UraRequest as JSON to the URA URL from the settings and returns the reply body as text,
 * whatever the HTTP status.
 */
package com.privanor.t108.ura;

import com.privanor.config.PrivanorConfig;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class UraHttpClient {

    private static final ObjectMapper mapper = new ObjectMapper();

    public static String send(UraRequest request) throws Exception {

        // Write the envelope as JSON
        String json = mapper.writeValueAsString(request);

        // The URL is looked up on every call, falling back to defaultUraUrl.
        URL url = new URL(PrivanorConfig.getInstance().get("privanor.ura.url",
                PrivanorConfig.getInstance().defaultUraUrl()));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);

        // The body is closed before getResponseCode. For status 400 or above the error stream is
        // read, so a failure body is returned rather than thrown.
        try (OutputStream os = conn.getOutputStream()) {
            os.write(json.getBytes(StandardCharsets.UTF_8));
        }

        // Return the reply body as the server sent it
        try (InputStream is = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
