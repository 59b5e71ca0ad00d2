/*
 * Serialises a whole StockInRequest with Jackson after validating it, Base64-encodes the JSON into
 * data.content of the same three-part envelope used for goods uploads, posts it with interface
 * code T131 and returns the reply with content decoded. sendStockIn, post and formatT131Response
 * run strictly in that order for each call. Apart from the ObjectMapper, no state is kept between
 * calls.
 */
package com.privanor.service;

import com.privanor.config.PrivanorConfig;
import com.privanor.dto.StockInRequest;
import com.privanor.validator.T131Validator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * T131 Service - Inventory Increase and Decrease
 *
 * Increases the inventory of goods and services
 */
public class T131Service {
    /**
     * One mapper per instance; it serialises the request and parses the reply.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    // Operation type constants
    public static final String OPERATION_STOCK_IN = "101";      // Stock In
    public static final String OPERATION_ADJUSTMENT = "102";    // Adjustment

    /**
     * Send stock increase/decrease to T131 endpoint
     *
     * @param req StockInRequest object containing inventory details
     * @return The response from the URA server
     * @throws Exception If an error occurs during the operation
     */
    public String sendStockIn(StockInRequest req) throws Exception {
        // Runs before serialisation; if it throws, nothing is encoded or sent.
        T131Validator.validate(req);

        // Convert to JSON
        String json = mapper.writeValueAsString(req);
        String content = Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("content", content);
        data.put("signature", "");
        // The double-brace form creates an anonymous LinkedHashMap subclass. Jackson still writes
        // it as a plain object in insertion order.
        data.put("dataDescription", new LinkedHashMap<String, Object>() {{
            put("codeType", "0");
            put("encryptCode", "0");
            put("zipCode", "0");
        }});

        // Build time
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String requestTime = sdf.format(new Date());

        Map<String, Object> globalInfo = new LinkedHashMap<>();
        globalInfo.put("appId", "AP02");
        globalInfo.put("brn", "");
        // Built from the millisecond clock, so two requests in the same millisecond share the id.
        globalInfo.put("dataExchangeId", String.valueOf(System.currentTimeMillis()));
        globalInfo.put("deviceMAC", "123");
        globalInfo.put("deviceNo", PrivanorConfig.getInstance().get("privanor.deviceNo", "YOUR_DEVICE_NO"));
        globalInfo.put("extendField", new LinkedHashMap<>());
        globalInfo.put("longitude", "0");
        globalInfo.put("latitude", "0");
        globalInfo.put("interfaceCode", "T131");
        globalInfo.put("requestCode", "TP");
        globalInfo.put("requestTime", requestTime);
        globalInfo.put("responseCode", "TA");
        globalInfo.put("taxpayerID", PrivanorConfig.getInstance().get("privanor.taxpayerID", "1"));
        globalInfo.put("tin", PrivanorConfig.getInstance().get("privanor.tin", "YOUR_TIN"));
        globalInfo.put("userName", "demo_user");
        globalInfo.put("version", "1.1.20191201");

        Map<String, Object> returnStateInfo = new LinkedHashMap<>();
        returnStateInfo.put("returnCode", "");
        returnStateInfo.put("returnMessage", "");

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("data", data);
        payload.put("globalInfo", globalInfo);
        payload.put("returnStateInfo", returnStateInfo);

        // The URL comes from config, falling back to the config's default URL.
        return post(PrivanorConfig.getInstance().get("privanor.ura.url", PrivanorConfig.getInstance().defaultUraUrl()), mapper.writeValueAsString(payload));
    }

    private String post(String url, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);
        conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // getInputStream throws an IOException for error status codes, so only successful replies
        // are read. The \A delimiter then returns the whole body as one token.
        Scanner scanner = new Scanner(conn.getInputStream(), "UTF-8");
        scanner.useDelimiter("\\A");
        String result = scanner.hasNext() ? scanner.next() : "";
        scanner.close();

        // Format response with decoded content
        return formatT131Response(result);
    }

    /**
     * Format T131 response by decoding the content field (Base64)
     */
    private String formatT131Response(String responseBody) throws IOException {
        // An empty reply body yields "" without parsing.
        if (responseBody == null || responseBody.isEmpty()) {
            return "";
        }

        // Parse the response
        Map<String, Object> uraResponse = mapper.readValue(responseBody, Map.class);

        // Get returnStateInfo
        Map<String, Object> returnStateInfo = (Map<String, Object>) uraResponse.get("returnStateInfo");

        // Create formatted response
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("returnStateInfo", returnStateInfo);

        // Get and decode data.content if present
        Map<String, Object> data = (Map<String, Object>) uraResponse.get("data");
        // Only content is carried over from data; zipCode is ignored and the content is always
        // decoded as plain Base64 UTF-8.
        if (data != null && data.containsKey("content")) {
            String encodedContent = (String) data.get("content");
            if (encodedContent != null && !encodedContent.isEmpty()) {
                // Decode Base64
                String decodedContent = new String(Base64.getDecoder().decode(encodedContent), StandardCharsets.UTF_8);

                // Parse decoded content as JSON if possible
                try {
                    // A decoded JSON object is embedded as nested JSON; arrays or plain text are
                    // kept as a string.
                    Map<String, Object> decodedData = mapper.readValue(decodedContent, Map.class);
                    result.put("content", decodedData);
                } catch (Exception e) {
                    // If not JSON, keep as string
                    result.put("content", decodedContent);
                }
            }
        }

        // Convert to JSON string
        return mapper.writeValueAsString(result);
    }
}
