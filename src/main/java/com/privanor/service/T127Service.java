/*
 * Validates a goods query, fills in defaults, packs the query fields as Base64-encoded JSON into a
 * three-part envelope (data, globalInfo, returnStateInfo), posts it as JSON over HTTP and returns
 * the reply with its content field decoded. queryGoods fixes the order of these steps.
 * validateRequest must run before buildUraRequest because it writes the goodsTypeCode and
 * queryType defaults into the request object that encodeContent later reads. sendToURA passes the
 * raw reply body to formatT127Response, which un-Base64s the content, gunzips it if flagged, and
 * tries to parse it as JSON. The only shared state is the static ObjectMapper.
 */
package com.privanor.service;

import com.privanor.config.PrivanorConfig;
import com.privanor.dto.GoodsQueryRequest;
import com.privanor.exception.ValidationException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.zip.GZIPInputStream;

/**
 * T127 Service - Goods and Services Inquiry
 *
 * Queries the URA system for goods and services codes used in real business operation
 */
public class T127Service {

    /**
     * Shared by every instance and call, and never reconfigured here. It serialises the outgoing
     * maps and parses both the reply envelope and its decoded content.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Query goods information
     *
     * @param request T127 query request
     * @return URA API response
     */
    public String queryGoods(GoodsQueryRequest request) throws Exception {
        // 1. Validate request
        validateRequest(request);

        // 2. Build URA request
        Map<String, Object> uraRequest = buildUraRequest(request);

        // 3. Send to URA
        return sendToURA(uraRequest);
    }

    /**
     * Validate T127 request
     */
    private void validateRequest(GoodsQueryRequest request) throws ValidationException {
        // Rejecting null first keeps every later getter call from failing with a
        // NullPointerException.
        if (request == null) {
            throw new ValidationException("Request cannot be null");
        }

        // pageNo is required
        if (request.getPageNo() == null || request.getPageNo().isEmpty()) {
            // An empty string counts as missing, the same as null; no numeric check is made on
            // pageNo.
            throw new ValidationException("pageNo is required");
        }

        // pageSize is required, max 100
        if (request.getPageSize() == null || request.getPageSize().isEmpty()) {
            throw new ValidationException("pageSize is required");
        }

        // The "cannot exceed 100" ValidationException is thrown inside the try but is not a
        // NumberFormatException, so it escapes the catch with its own message. Traced: "150"
        // parses to 150 and fails the limit; "abc" fails parsing and is reported as not a number.
        // Zero and negative values pass this check.
        try {
            int pageSize = Integer.parseInt(request.getPageSize());
            if (pageSize > 100) {
                throw new ValidationException("pageSize cannot exceed 100");
            }
        } catch (NumberFormatException e) {
            throw new ValidationException("pageSize must be a valid number");
        }

        // goodsTypeCode defaults to 101
        if (request.getGoodsTypeCode() == null || request.getGoodsTypeCode().isEmpty()) {
            // This writes into the caller's request object, so the default stays visible to the
            // caller after the call and to encodeContent, which always sends goodsTypeCode.
            request.setGoodsTypeCode("101");
        }

        // queryType defaults to 1
        if (request.getQueryType() == null || request.getQueryType().isEmpty()) {
            // Like goodsTypeCode, this is written into the caller's object, so queryType is never
            // null or empty when the payload is built.
            request.setQueryType("1");
        }

        // If queryType = 0, taxpayer info is required
        if ("0".equals(request.getQueryType())) {
            if (request.getTin() == null || request.getTin().isEmpty()) {
                throw new ValidationException("tin is required when queryType = 0");
            }
            if (request.getBranchId() == null || request.getBranchId().isEmpty()) {
                throw new ValidationException("branchId is required when queryType = 0");
            }
        }

        // startDate must not be after endDate if both provided
        if (request.getStartDate() != null && request.getEndDate() != null) {
            // compareTo compares the strings character by character, so it follows date order only
            // when both values share one zero-padded format. The check is skipped if either value
            // is null, but empty strings are still compared.
            if (request.getStartDate().compareTo(request.getEndDate()) > 0) {
                throw new ValidationException("startDate cannot be after endDate");
            }
        }
    }

    /**
     * Build URA request structure
     */
    private Map<String, Object> buildUraRequest(GoodsQueryRequest request) throws Exception {
        // LinkedHashMap keeps insertion order, so the JSON keys come out as data, globalInfo,
        // returnStateInfo, and each inner map keeps the order its keys are put in.
        Map<String, Object> uraRequest = new LinkedHashMap<>();

        // 1. Build data section
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("content", encodeContent(request));
        data.put("signature", "");

        // These flags must describe what encodeContent produced: Base64 of plain UTF-8 JSON, with
        // no gzip step.
        Map<String, Object> dataDescription = new LinkedHashMap<>();
        dataDescription.put("codeType", "0");        // 0=plaintext
        dataDescription.put("encryptCode", "0");     // 0=no encryption
        dataDescription.put("zipCode", "0");         // 0=no compression
        data.put("dataDescription", dataDescription);

        uraRequest.put("data", data);

        // 2. Build globalInfo
        Map<String, Object> globalInfo = new LinkedHashMap<>();
        globalInfo.put("appId", "AP04");
        globalInfo.put("deviceMAC", "123");
        globalInfo.put("interfaceCode", "T127");
        globalInfo.put("longitude", "0");
        globalInfo.put("latitude", "0");
        globalInfo.put("requestCode", "TP");
        globalInfo.put("responseCode", "TA");
        globalInfo.put("version", "1.1.20191201");
        // Local wall-clock time from getCurrentTimestamp, with no zone or offset in the string.
        globalInfo.put("requestTime", getCurrentTimestamp());
        // Each config value falls back to the given default when the key is absent; the lookup is
        // repeated on every request.
        globalInfo.put("deviceNo", PrivanorConfig.getInstance().get("privanor.deviceNo", "YOUR_DEVICE_NO"));
        globalInfo.put("taxpayerID", PrivanorConfig.getInstance().get("privanor.taxpayerID", "1"));
        globalInfo.put("tin", PrivanorConfig.getInstance().get("privanor.tin", "YOUR_TIN"));
        globalInfo.put("userName", "demo_user");
        // The millisecond clock value serves as the id, so two requests built in the same
        // millisecond carry the same dataExchangeId.
        globalInfo.put("dataExchangeId", String.valueOf(System.currentTimeMillis()));

        Map<String, Object> extendField = new LinkedHashMap<>();
        // An empty map serialises as {}, so the key is always present in the JSON.
        globalInfo.put("extendField", extendField);

        uraRequest.put("globalInfo", globalInfo);

        // 3. Build returnStateInfo (empty for request)
        Map<String, Object> returnStateInfo = new LinkedHashMap<>();
        // The request carries empty strings for returnCode and returnMessage; only replies are
        // expected to fill these.
        returnStateInfo.put("returnCode", "");
        returnStateInfo.put("returnMessage", "");
        uraRequest.put("returnStateInfo", returnStateInfo);

        return uraRequest;
    }

    /**
     * Encode the content field (Base64 of JSON)
     */
    private String encodeContent(GoodsQueryRequest request) throws Exception {
        // Optional fields are added only when non-null and non-empty, so both null and "" are left
        // out of the JSON rather than sent as null or an empty value.
        Map<String, Object> payload = new LinkedHashMap<>();

        // Add fields only if not empty
        if (request.getGoodsCode() != null && !request.getGoodsCode().isEmpty()) {
            payload.put("goodsCode", request.getGoodsCode());
        }
        if (request.getGoodsName() != null && !request.getGoodsName().isEmpty()) {
            payload.put("goodsName", request.getGoodsName());
        }
        if (request.getCommodityCategoryName() != null && !request.getCommodityCategoryName().isEmpty()) {
            payload.put("commodityCategoryName", request.getCommodityCategoryName());
        }

        // Required fields
        payload.put("pageNo", request.getPageNo());
        // pageNo and pageSize are always put in and stay strings, so the JSON holds "10" rather
        // than 10; validateRequest has already ensured both are non-empty.
        payload.put("pageSize", request.getPageSize());

        // Optional fields
        if (request.getBranchId() != null && !request.getBranchId().isEmpty()) {
            payload.put("branchId", request.getBranchId());
        }
        if (request.getServiceMark() != null && !request.getServiceMark().isEmpty()) {
            payload.put("serviceMark", request.getServiceMark());
        }
        if (request.getHaveExciseTax() != null && !request.getHaveExciseTax().isEmpty()) {
            payload.put("haveExciseTax", request.getHaveExciseTax());
        }
        if (request.getStartDate() != null && !request.getStartDate().isEmpty()) {
            payload.put("startDate", request.getStartDate());
        }
        if (request.getEndDate() != null && !request.getEndDate().isEmpty()) {
            payload.put("endDate", request.getEndDate());
        }
        if (request.getCombineKeywords() != null && !request.getCombineKeywords().isEmpty()) {
            payload.put("combineKeywords", request.getCombineKeywords());
        }

        // Always present because validateRequest defaulted it; the same holds for queryType below.
        payload.put("goodsTypeCode", request.getGoodsTypeCode());

        // When queryType is "0", validateRequest has already required tin, so it is always
        // included in that case.
        if (request.getTin() != null && !request.getTin().isEmpty()) {
            payload.put("tin", request.getTin());
        }

        payload.put("queryType", request.getQueryType());

        // Convert to JSON and Base64 encode
        String json = mapper.writeValueAsString(payload);
        // The JSON is taken as UTF-8 bytes and encoded with the standard Base64 alphabet, with
        // padding and no line breaks.
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Get current timestamp in format: yyyy-MM-dd HH:mm:ss
     */
    private String getCurrentTimestamp() {
        // Uses the system default time zone, with a 24-hour clock (HH) in the pattern.
        LocalDateTime now = LocalDateTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        return now.format(formatter);
    }

    /**
     * Send request to URA
     */
    private String sendToURA(Map<String, Object> requestData) throws Exception {
        // Convert map to JSON
        String jsonPayload = mapper.writeValueAsString(requestData);

        // Send HTTP POST request
        URL url = new URL(PrivanorConfig.getInstance().get("privanor.ura.url", PrivanorConfig.getInstance().defaultUraUrl()));
        // A new connection is opened for every call, to the configured URL or the config's
        // default.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);

        // Closing the stream through try-with-resources finishes the request body before
        // getResponseCode is read.
        try (OutputStream os = conn.getOutputStream()) {
            os.write(jsonPayload.getBytes(StandardCharsets.UTF_8));
        }

        // Read response
        int responseCode = conn.getResponseCode();
        // For status 400 and above the body comes from the error stream. getErrorStream can return
        // null, so an empty stream is substituted; the reader then yields "", and
        // formatT127Response returns "" instead of failing.
        BufferedReader br = new BufferedReader(new InputStreamReader(
                responseCode >= 400 ? Objects.requireNonNullElse(conn.getErrorStream(), InputStream.nullInputStream()) : conn.getInputStream(),
                StandardCharsets.UTF_8));

        StringBuilder response = new StringBuilder();
        String line;
        // readLine strips line terminators, so a multi-line body is joined without them. JSON
        // tolerates this because raw line breaks can only appear as whitespace between tokens.
        while ((line = br.readLine()) != null) {
            response.append(line);
        }
        br.close();

        // Decode and format the response
        return formatT127Response(response.toString());
    }

    /**
     * Format T127 response by decoding the content field (Base64 + optional GZIP)
     */
    private String formatT127Response(String responseBody) throws Exception {
        // An empty body, such as an error reply with no error stream, comes back as "" without any
        // parsing.
        if (responseBody == null || responseBody.isEmpty()) {
            return "";
        }

        // Parse the response
        Map<String, Object> uraResponse = mapper.readValue(responseBody, Map.class);

        // Get returnStateInfo
        Map<String, Object> returnStateInfo = (Map<String, Object>) uraResponse.get("returnStateInfo");

        // Create formatted response
        Map<String, Object> result = new LinkedHashMap<>();
        // Copied unchanged; if the reply has no returnStateInfo this is null and serialises as
        // "returnStateInfo":null.
        result.put("returnStateInfo", returnStateInfo);

        // Get and decode data.content if present
        Map<String, Object> data = (Map<String, Object>) uraResponse.get("data");
        // Only content is carried over from data; signature and dataDescription are dropped from
        // the returned JSON.
        if (data != null && data.containsKey("content")) {
            String encodedContent = (String) data.get("content");
            if (encodedContent != null && !encodedContent.isEmpty()) {
                // Decode Base64
                byte[] decodedBytes = Base64.getDecoder().decode(encodedContent);

                // Check if it's GZIP compressed (check dataDescription.zipCode)
                Map<String, Object> dataDesc = (Map<String, Object>) data.get("dataDescription");
                // A missing dataDescription is treated as uncompressed. A zipCode that is not a
                // JSON string fails the cast with a ClassCastException.
                String zipCode = dataDesc != null ? (String) dataDesc.get("zipCode") : "0";

                String decodedContent;
                // Only the exact string "1" triggers decompression; any other value, or null,
                // decodes the bytes directly as UTF-8.
                if ("1".equals(zipCode)) {
                    // Decompress GZIP
                    decodedContent = decompressGzip(decodedBytes);
                } else {
                    // Just decode UTF-8
                    decodedContent = new String(decodedBytes, StandardCharsets.UTF_8);
                }

                // Parse decoded content as JSON if possible
                try {
                    // Parsing targets a Map, so only a JSON object is embedded as nested JSON. A
                    // JSON array or plain text lands in the catch and is kept as a quoted string.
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

    /**
     * Decompress GZIP data
     */
    private String decompressGzip(byte[] compressedBytes) throws Exception {
        // Decompression runs fully in memory, and try-with-resources closes both streams even when
        // read throws on corrupt data.
        try (GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(compressedBytes));
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {

            // Reads in 1024-byte chunks until read returns -1 at the end of the gzip stream.
            byte[] buffer = new byte[1024];
            int len;
            while ((len = gis.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            // Decode once so multi-byte characters split across chunks stay intact
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
