/*
 * Queries invoice details by validating a request, wrapping it in a JSON envelope and posting it
 * over HTTP, then reshaping the reply. queryInvoice runs validateRequest, buildUraRequest and
 * sendToURA in that order. Validation comes first so that the encoded payload always carries a
 * non-empty invoiceNo. The query fields travel as Base64 of their JSON, and a reply with return
 * code 00 has its Base64 content decoded back to JSON or text. One shared ObjectMapper handles
 * both writing and reading.
 */
package com.privanor.service;

import com.privanor.config.PrivanorConfig;
import com.privanor.dto.InvoiceDetailsQueryRequest;
import com.privanor.exception.ValidationException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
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

public class T108Service {
    
    private static final ObjectMapper mapper = new ObjectMapper();
    
    /**
     * Returns a JSON string both on success and on a service-level failure code. Invalid input
     * throws ValidationException, while I/O and JSON parse failures propagate as other exceptions.
     */
    public String queryInvoice(InvoiceDetailsQueryRequest request) throws Exception {
        validateRequest(request);
        Map<String, Object> uraRequest = buildUraRequest(request);
        return sendToURA(uraRequest);
    }
    
    private void validateRequest(InvoiceDetailsQueryRequest request) throws ValidationException {
        if (request == null) {
            throw new ValidationException("Request cannot be null");
        }
        
        if (request.getInvoiceNo() == null || request.getInvoiceNo().isEmpty()) {
            throw new ValidationException("invoiceNo is required");
        }
        
        // invoiceType is optional, but when present it must be exactly 1, 2 or 3, so an empty
        // string is rejected here.
        if (request.getInvoiceType() != null && 
            !"1".equals(request.getInvoiceType()) && 
            !"2".equals(request.getInvoiceType()) && 
            !"3".equals(request.getInvoiceType())) {
            throw new ValidationException("invoiceType must be 1, 2 or 3");
        }
        
        // Types 2 and 3 also need a non-empty original invoice number.
        if (("2".equals(request.getInvoiceType()) || "3".equals(request.getInvoiceType())) && 
            (request.getOriInvoiceNo() == null || request.getOriInvoiceNo().isEmpty())) {
            throw new ValidationException("oriInvoiceNo is required for credit/debit invoices");
        }
    }
    
    /**
     * Builds the envelope with insertion-ordered maps, so the serialised keys come out as data,
     * globalInfo, then returnStateInfo with an empty code and message. Device number, taxpayer ID
     * and TIN come from PrivanorConfig with fallbacks. The other globalInfo values are constants,
     * apart from the timestamp and the exchange id.
     */
    private Map<String, Object> buildUraRequest(InvoiceDetailsQueryRequest request) throws Exception {
        Map<String, Object> uraRequest = new LinkedHashMap<>();
        
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("content", encodeContent(request));
        data.put("signature", "");
        Map<String, Object> dataDescription = new LinkedHashMap<>();
        dataDescription.put("codeType", "0");
        dataDescription.put("encryptCode", "0");
        dataDescription.put("zipCode", "0");
        data.put("dataDescription", dataDescription);
        uraRequest.put("data", data);
        
        Map<String, Object> globalInfo = new LinkedHashMap<>();
        globalInfo.put("appId", "AP04");
        globalInfo.put("deviceMAC", "123");
        globalInfo.put("interfaceCode", "T108");
        globalInfo.put("longitude", "0");
        globalInfo.put("latitude", "0");
        globalInfo.put("requestCode", "TP");
        globalInfo.put("responseCode", "TA");
        globalInfo.put("version", "1.1.20191201");
        globalInfo.put("requestTime", getCurrentTimestamp());
        globalInfo.put("deviceNo", PrivanorConfig.getInstance().get("privanor.deviceNo", "DEVICE_NO_PLACEHOLDER"));
        globalInfo.put("taxpayerID", PrivanorConfig.getInstance().get("privanor.taxpayerID", "1"));
        globalInfo.put("tin", PrivanorConfig.getInstance().get("privanor.tin", "TIN_PLACEHOLDER"));
        globalInfo.put("userName", "sampleuser");
        // The exchange id is the current epoch milliseconds, so two calls within the same
        // millisecond share an id.
        globalInfo.put("dataExchangeId", String.valueOf(System.currentTimeMillis()));
        Map<String, Object> extendField = new LinkedHashMap<>();
        globalInfo.put("extendField", extendField);
        uraRequest.put("globalInfo", globalInfo);
        
        Map<String, Object> returnStateInfo = new LinkedHashMap<>();
        returnStateInfo.put("returnCode", "");
        returnStateInfo.put("returnMessage", "");
        uraRequest.put("returnStateInfo", returnStateInfo);
        
        return uraRequest;
    }
    
    /**
     * Optional fields are added only when non-empty, so absent ones are left out of the JSON
     * rather than sent as null. Example: a request with only invoiceNo 123 gives
     * {"invoiceNo":"123"}, which is then Base64-encoded from its UTF-8 bytes.
     */
    private String encodeContent(InvoiceDetailsQueryRequest request) throws Exception {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("invoiceNo", request.getInvoiceNo());
        if (request.getOriInvoiceNo() != null && !request.getOriInvoiceNo().isEmpty()) {
            payload.put("oriInvoiceNo", request.getOriInvoiceNo());
        }
        if (request.getInvoiceType() != null && !request.getInvoiceType().isEmpty()) {
            payload.put("invoiceType", request.getInvoiceType());
        }
        if (request.getTin() != null && !request.getTin().isEmpty()) {
            payload.put("tin", request.getTin());
        }
        
        String json = mapper.writeValueAsString(payload);
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
    
    /**
     * The time is taken in the JVM default zone, and the string carries no offset.
     */
    private String getCurrentTimestamp() {
        LocalDateTime now = LocalDateTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        return now.format(formatter);
    }
    
    private String sendToURA(Map<String, Object> requestData) throws Exception {
        String jsonPayload = mapper.writeValueAsString(requestData);
        
        // Uses privanor.ura.url when it is configured, and the config's default URL otherwise.
        URL url = new URL(PrivanorConfig.getInstance().get("privanor.ura.url", 
                                                         PrivanorConfig.getInstance().defaultUraUrl()));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);
        
        try (OutputStream os = conn.getOutputStream()) {
            os.write(jsonPayload.getBytes(StandardCharsets.UTF_8));
        }
        
        // Statuses of 400 and above are read from the error stream, or from an empty stream if
        // there is none. They still go through the same parsing below, so an HTTP error with a
        // JSON body is reported through its returnStateInfo. Lines are joined without separators.
        int responseCode = conn.getResponseCode();
        BufferedReader br = new BufferedReader(new InputStreamReader(
            responseCode >= 400 ? Objects.requireNonNullElse(conn.getErrorStream(), InputStream.nullInputStream()) : conn.getInputStream(),
            StandardCharsets.UTF_8));
        StringBuilder response = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            response.append(line);
        }
        br.close();
        
        String responseBody = response.toString();
        
        // An empty or non-JSON body makes readValue throw, and the exception propagates to the
        // caller.
        Map<String, Object> uraResponse = mapper.readValue(responseBody, Map.class);
        Map<String, Object> returnStateInfo = (Map<String, Object>) uraResponse.get("returnStateInfo");
        String returnCode = (String) returnStateInfo.get("returnCode");
        String returnMessage = (String) returnStateInfo.get("returnMessage");
        
        // Return code 00 marks success. Any other code yields an object with status error plus the
        // returned state info, instead of an exception.
        if ("00".equals(returnCode)) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("returnStateInfo", returnStateInfo);
            
            // Decode content if present
            Map<String, Object> data = (Map<String, Object>) uraResponse.get("data");
            // The decoded content is nested as a JSON object when it parses as one and kept as a
            // plain string otherwise. Without content, the result carries only returnStateInfo.
            if (data != null && data.containsKey("content")) {
                String encodedContent = (String) data.get("content");
                String decodedContent = new String(Base64.getDecoder().decode(encodedContent), StandardCharsets.UTF_8);
                
                // Try to parse decoded content as JSON
                try {
                    Map<String, Object> decodedData = mapper.readValue(decodedContent, Map.class);
                    result.put("content", decodedData);
                } catch (Exception e) {
                    // If not valid JSON, keep as string
                    result.put("content", decodedContent);
                }
            }
            
            return mapper.writeValueAsString(result);
        } else {
            Map<String, Object> errorResult = new LinkedHashMap<>();
            errorResult.put("status", "error");
            errorResult.put("returnStateInfo", returnStateInfo);
            
            return mapper.writeValueAsString(errorResult);
        }
    }
}
