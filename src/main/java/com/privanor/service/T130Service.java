/*
 * Uploads products by validating each one, mapping it to an ordered field map tagged with the
 * operation type, serialising the list to JSON and Base64-encoding it into data.content of a
 * three-part envelope. The envelope is posted over HTTP, and formatT130Response decodes the
 * content field of the reply. Validation happens inside the mapping loop, so if a product fails
 * validation, the call stops before anything is sent. The ObjectMapper is the only state kept
 * between calls.
 */
package com.privanor.service;

import com.privanor.config.PrivanorConfig;
import com.privanor.dto.ProductDto;
import com.privanor.validator.T130Validator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class T130Service {
    /**
     * One mapper per instance; it writes the request JSON and parses the reply and its decoded
     * content.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    // Operation type constants
    public static final String OPERATION_CREATE = "101";
    /**
     * The operationType value is applied to every goods entry of one call; a single call cannot
     * mix create and modify.
     */
    public static final String OPERATION_MODIFY = "102";

    /**
     * Send products to T130 endpoint (defaults to creating new products)
     *
     * @param products List of products to send
     * @return The response from the URA server
     * @throws Exception If an error occurs during the operation
     */
    public String sendToT130(List<ProductDto> products) throws Exception {
        // Defaults to OPERATION_CREATE by delegating to the two-argument overload.
        return sendToT130(products, OPERATION_CREATE);
    }

    /**
     * Send products to T130 endpoint with specified operation type
     *
     * @param products List of products to send
     * @param operationType Operation type (101=create, 102=modify)
     * @return The response from the URA server
     * @throws Exception If an error occurs during the operation
     */
    public String sendToT130(List<ProductDto> products, String operationType) throws Exception {
        // One map per product, in list order. An empty list still produces a request whose content
        // is Base64 of "[]".
        List<Map<String, Object>> goodsList = new ArrayList<>();
        for (ProductDto p : products) {
            // Runs before each product is mapped; if it throws, the loop ends and no request is
            // sent for any product in the list.
            T130Validator.validate(p);
            Map<String, Object> g = new LinkedHashMap<>();
            // The value is passed through unchecked, so any string the caller gives reaches the
            // payload.
            g.put("operationType", operationType);
            // Fields are copied as they are, and null fields are written as JSON null rather than
            // left out, unlike T127Service's payload building.
            g.put("goodsName", p.goodsName);
            g.put("goodsCode", p.goodsCode);
            g.put("measureUnit", p.measureUnit);
            g.put("unitPrice", p.unitPrice);
            g.put("currency", p.currency);
            g.put("commodityCategoryId", p.commodityCategoryId);
            g.put("haveExciseTax", p.haveExciseTax);
            g.put("description", p.description);
            g.put("stockPrewarning", p.stockPrewarning);
            g.put("pieceMeasureUnit", p.pieceMeasureUnit);
            g.put("havePieceUnit", p.havePieceUnit);
            g.put("pieceUnitPrice", p.pieceUnitPrice);
            g.put("packageScaledValue", p.packageScaledValue);
            g.put("pieceScaledValue", p.pieceScaledValue);
            g.put("exciseDutyCode", p.exciseDutyCode);
            // Fixed for every product, whatever the ProductDto holds.
            g.put("haveCustomsUnit", "102");
            goodsList.add(g);
        }

        // Converting to JSON
        String goodsJson = mapper.writeValueAsString(goodsList);

        // BASE64 encode
        String content = Base64.getEncoder().encodeToString(goodsJson.getBytes(StandardCharsets.UTF_8));

        // These flags describe content as plain Base64 of UTF-8 JSON, matching the encoding done
        // just above.
        Map<String, Object> dataDesc = new LinkedHashMap<>();
        dataDesc.put("codeType", "0");
        dataDesc.put("encryptCode", "0");
        dataDesc.put("zipCode", "0");

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("content", content);
        data.put("signature", "");
        data.put("dataDescription", dataDesc);

        // Building current time format
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String requestTime = sdf.format(new Date());

        Map<String, Object> globalInfo = new LinkedHashMap<>();
        globalInfo.put("appId", "AP02");
        globalInfo.put("brn", "");
        // The millisecond clock value serves as the id, so requests built in the same millisecond
        // share it.
        globalInfo.put("dataExchangeId", String.valueOf(System.currentTimeMillis()));
        globalInfo.put("deviceMAC", "123");
        globalInfo.put("deviceNo", PrivanorConfig.getInstance().get("privanor.deviceNo", "YOUR_DEVICE_NO"));
        globalInfo.put("extendField", new LinkedHashMap<>());
        globalInfo.put("longitude", "0");
        globalInfo.put("latitude", "0");
        globalInfo.put("interfaceCode", "T130");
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

        // The URL comes from config, falling back to the config's default URL; the whole envelope
        // is serialised once here.
        return post(PrivanorConfig.getInstance().get("privanor.ura.url", PrivanorConfig.getInstance().defaultUraUrl()), mapper.writeValueAsString(payload));
    }

    private String post(String url, String body) throws IOException {
        // A new connection is opened per call.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);

        // Write body
        conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));

        // getInputStream sends the request and throws an IOException for error status codes, so
        // error replies surface as exceptions instead of reaching formatT130Response.
        Scanner scanner = new Scanner(conn.getInputStream(), "UTF-8");
        // The \A delimiter makes next() return the whole stream as one token. An empty stream
        // makes hasNext() false, giving "".
        scanner.useDelimiter("\\A");
        String result = scanner.hasNext() ? scanner.next() : "";
        scanner.close();

        // Format response with decoded content
        return formatT130Response(result);
    }

    /**
     * Format T130 response by decoding the content field (Base64)
     */
    private String formatT130Response(String responseBody) throws IOException {
        // An empty reply body is returned as "" without parsing.
        if (responseBody == null || responseBody.isEmpty()) {
            return "";
        }

        // Parse the response
        Map<String, Object> uraResponse = mapper.readValue(responseBody, Map.class);

        // Get returnStateInfo
        Map<String, Object> returnStateInfo = (Map<String, Object>) uraResponse.get("returnStateInfo");

        // Create formatted response
        Map<String, Object> result = new LinkedHashMap<>();
        // Copied unchanged, and null if the reply lacks it.
        result.put("returnStateInfo", returnStateInfo);

        // Get and decode data.content if present
        Map<String, Object> data = (Map<String, Object>) uraResponse.get("data");
        // Only content is kept from data; any other data fields are not copied.
        if (data != null && data.containsKey("content")) {
            String encodedContent = (String) data.get("content");
            if (encodedContent != null && !encodedContent.isEmpty()) {
                // Decode Base64
                String decodedContent = new String(Base64.getDecoder().decode(encodedContent), StandardCharsets.UTF_8);

                // Parse decoded content as JSON if possible
                try {
                    // Only a JSON object parses into the Map; an array or plain text falls back to
                    // the raw decoded string.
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
