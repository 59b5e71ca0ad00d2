package com.privanor.service;

import com.privanor.config.PrivanorConfig;
import com.privanor.dto.CreditNoteQueryRequest;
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

/**
 * T111 Credit Note Query Service
 * Handles credit note queries to the URA PRIVANOR system
 */
public class T111Service {
    
    /**
     * One static mapper is shared across calls. ObjectMapper is thread-safe for reading and
     * writing once configured.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    
    /**
     * Main method to query credit notes from URA
     * 
     * @param request The credit note query request
     * @return The response from URA (formatted as desired structure)
     * @throws Exception If there's an error with the request or response
     */
    public String queryCreditNotes(CreditNoteQueryRequest request) throws Exception {
        // Step 1: Validate the request
        validateRequest(request);
        
        // Step 2: Build the complete URA request
        Map<String, Object> uraRequest = buildUraRequest(request);
        
        // Step 3: Send to URA and return the formatted response
        return sendToURA(uraRequest);
    }
    
    /**
     * Validate all the input parameters
     * 
     * @param request The credit note query request
     * @throws ValidationException If any validation fails
     */
    private void validateRequest(CreditNoteQueryRequest request) throws ValidationException {
        if (request == null) {
            throw new ValidationException("Request cannot be null");
        }
        
        // Validate required fields
        if (request.getPageNo() == null || request.getPageNo().isEmpty()) {
            throw new ValidationException("pageNo is required");
        }
        
        if (request.getPageSize() == null || request.getPageSize().isEmpty()) {
            throw new ValidationException("pageSize is required");
        }
        
        // Validate pageSize is a number and not exceeding 100
        try {
            int pageSize = Integer.parseInt(request.getPageSize());
            if (pageSize > 100) {
                // This ValidationException is not a NumberFormatException, so it propagates past
                // the catch below unchanged.
                throw new ValidationException("pageSize cannot exceed 100");
            }
        } catch (NumberFormatException e) {
            // Non-integer text such as "10.5" or " 10" lands here.
            throw new ValidationException("pageSize must be a valid number");
        }
        
        if (request.getQueryType() == null || request.getQueryType().isEmpty()) {
            throw new ValidationException("queryType is required");
        }
        
        // Validate queryType is 1, 2, or 3
        if (!request.getQueryType().matches("[123]")) {
            // matches() requires the whole string, so "12" and " 1" are rejected.
            throw new ValidationException("Invalid queryType. Must be 1, 2, or 3");
        }
        
        // Validate dates (if provided)
        if (request.getStartDate() != null && request.getEndDate() != null) {
            // This is a string comparison, so dates order correctly only when both use the same
            // fixed-width format, such as yyyy-MM-dd.
            if (request.getStartDate().compareTo(request.getEndDate()) > 0) {
                throw new ValidationException("startDate cannot be after endDate");
            }
        }
        
        // Set default creditNoteType if not provided
        if (request.getCreditNoteType() == null || request.getCreditNoteType().isEmpty()) {
            // Validation also fills this default, so it must run before encodeContent, which
            // always sends creditNoteType.
            request.setCreditNoteType("1"); // Default to 1
        }
    }
    
    /**
     * Build the complete URA request structure
     * 
     * @param request The credit note query request
     * @return Map containing the complete URA request
     * @throws Exception If there's an error encoding the content
     */
    private Map<String, Object> buildUraRequest(CreditNoteQueryRequest request) throws Exception {
        Map<String, Object> uraRequest = new LinkedHashMap<>();
        
        // Build data section
        Map<String, Object> data = new LinkedHashMap<>();
        // content is the Base64 form of the UTF-8 JSON built by encodeContent.
        data.put("content", encodeContent(request));  // Base64 encode the content
        data.put("signature", "");  // Empty signature
        Map<String, Object> dataDescription = new LinkedHashMap<>();
        dataDescription.put("codeType", "0");
        dataDescription.put("encryptCode", "0");
        dataDescription.put("zipCode", "0");
        data.put("dataDescription", dataDescription);  // Data description
        uraRequest.put("data", data);
        
        // Build globalInfo
        Map<String, Object> globalInfo = new LinkedHashMap<>();
        globalInfo.put("appId", "AP04");
        globalInfo.put("deviceMAC", "123");
        globalInfo.put("interfaceCode", "T111");  // T111 Credit Note Query
        globalInfo.put("longitude", "0");
        globalInfo.put("latitude", "0");
        globalInfo.put("requestCode", "TP");
        globalInfo.put("responseCode", "TA");
        globalInfo.put("version", "1.1.20191201");
        globalInfo.put("requestTime", getCurrentTimestamp());
        globalInfo.put("deviceNo", PrivanorConfig.getInstance().get("privanor.deviceNo", "YOUR_DEVICE_NO"));
        globalInfo.put("taxpayerID", PrivanorConfig.getInstance().get("privanor.taxpayerID", "1"));
        globalInfo.put("tin", PrivanorConfig.getInstance().get("privanor.tin", "YOUR_TIN"));
        globalInfo.put("userName", "sampleuser");
        // Milliseconds since the epoch, so requests in the same millisecond share an id.
        globalInfo.put("dataExchangeId", String.valueOf(System.currentTimeMillis()));
        
        // Empty extend field
        Map<String, Object> extendField = new LinkedHashMap<>();
        globalInfo.put("extendField", extendField);
        
        uraRequest.put("globalInfo", globalInfo);
        
        // Build returnStateInfo
        Map<String, Object> returnStateInfo = new LinkedHashMap<>();
        returnStateInfo.put("returnCode", "");
        returnStateInfo.put("returnMessage", "");
        uraRequest.put("returnStateInfo", returnStateInfo);
        
        return uraRequest;
    }
    
    /**
     * Encode the content section of the request with Base64
     * 
     * @param request The credit note query request
     * @return Base64 encoded string of the content
     * @throws Exception If there's an error encoding
     */
    private String encodeContent(CreditNoteQueryRequest request) throws Exception {
        // Optional fields are sent only when non-empty. queryType, pageNo, pageSize and
        // creditNoteType are always sent, relying on validateRequest having run first.
        Map<String, Object> payload = new LinkedHashMap<>();
        
        // Refer No
        if (request.getReferenceNo() != null && !request.getReferenceNo().isEmpty()) {
            payload.put("referenceNo", request.getReferenceNo());
        }
        
        // Original invoice no
        if (request.getOriInvoiceNo() != null && !request.getOriInvoiceNo().isEmpty()) {
            payload.put("oriInvoiceNo", request.getOriInvoiceNo());
        }
        
        // Invoice no
        if (request.getInvoiceNo() != null && !request.getInvoiceNo().isEmpty()) {
            payload.put("invoiceNo", request.getInvoiceNo());
        }
        
        // Invoice keywords
        if (request.getCombineKeywords() != null && !request.getCombineKeywords().isEmpty()) {
            payload.put("combineKeywords", request.getCombineKeywords());
        }
        
        // Approve status
        if (request.getApproveStatus() != null && !request.getApproveStatus().isEmpty()) {
            payload.put("approveStatus", request.getApproveStatus());
        }
        
        // Query type
        payload.put("queryType", request.getQueryType());
        
        // Invoice apply category code
        if (request.getInvoiceApplyCategoryCode() != null && !request.getInvoiceApplyCategoryCode().isEmpty()) {
            payload.put("invoiceApplyCategoryCode", request.getInvoiceApplyCategoryCode());
        }
        
        // Start date
        if (request.getStartDate() != null && !request.getStartDate().isEmpty()) {
            payload.put("startDate", request.getStartDate());
        }
        
        // End date
        if (request.getEndDate() != null && !request.getEndDate().isEmpty()) {
            payload.put("endDate", request.getEndDate());
        }
        
        // Page no
        payload.put("pageNo", request.getPageNo());
        
        // Page size
        payload.put("pageSize", request.getPageSize());
        
        // Credit note type
        payload.put("creditNoteType", request.getCreditNoteType());
        
        // Branch name
        if (request.getBranchName() != null && !request.getBranchName().isEmpty()) {
            payload.put("branchName", request.getBranchName());
        }
        
        // Seller TIN or NIN
        if (request.getSellerTinOrNin() != null && !request.getSellerTinOrNin().isEmpty()) {
            payload.put("sellerTinOrNin", request.getSellerTinOrNin());
        }
        
        // Seller legal name or business name
        if (request.getSellerLegalOrBusinessName() != null && !request.getSellerLegalOrBusinessName().isEmpty()) {
            payload.put("sellerLegalOrBusinessName", request.getSellerLegalOrBusinessName());
        }
        
        // Convert to JSON
        String json = mapper.writeValueAsString(payload);
        
        // Base64 encode
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
    
    /**
     * Get current timestamp in required format
     * 
     * @return Formatted timestamp string
     */
    private String getCurrentTimestamp() {
        // Uses the JVM default time zone.
        LocalDateTime now = LocalDateTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        return now.format(formatter);
    }
    
    /**
     * Send the request to URA and return the response
     * 
     * @param requestData The complete request data
     * @return JSON response as string (formatted)
     * @throws Exception If there's a network or processing error
     */
    private String sendToURA(Map<String, Object> requestData) throws Exception {
        // Convert request to JSON
        String jsonPayload = mapper.writeValueAsString(requestData);
        
        // Setup connection to URA
        URL url = new URL(PrivanorConfig.getInstance().get("privanor.ura.url", PrivanorConfig.getInstance().defaultUraUrl()));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);
        
        // Send request
        try (OutputStream os = conn.getOutputStream()) {
            os.write(jsonPayload.getBytes(StandardCharsets.UTF_8));
        }
        
        // Read response
        int responseCode = conn.getResponseCode();
        // For status 400 and above the error body is read instead, so URA error replies are
        // formatted and returned rather than thrown.
        BufferedReader br = new BufferedReader(
            new InputStreamReader(
                responseCode >= 400 ? Objects.requireNonNullElse(conn.getErrorStream(), InputStream.nullInputStream()) : conn.getInputStream(), 
                StandardCharsets.UTF_8
            )
        );
        
        StringBuilder response = new StringBuilder();
        String line;
        // readLine drops line breaks, which leaves a JSON body's meaning unchanged.
        while ((line = br.readLine()) != null) {
            response.append(line);
        }
        br.close();

        // Format the response as the desired structure
        return formatT111Response(response.toString());
    }

    /**
     * Same reshaping as T109: returnStateInfo is kept, and data.content is Base64-decoded and
     * embedded as JSON or as a raw string. An empty body returns "".
     */
    private String formatT111Response(String responseBody) throws Exception {
        if (responseBody == null || responseBody.isEmpty()) {
            return "";
        }
        Map<String, Object> uraResponse = mapper.readValue(responseBody, Map.class);
        Map<String, Object> returnStateInfo = (Map<String, Object>) uraResponse.get("returnStateInfo");
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("returnStateInfo", returnStateInfo);
        Map<String, Object> data = (Map<String, Object>) uraResponse.get("data");
        if (data != null && data.containsKey("content")) {
            String encodedContent = (String) data.get("content");
            if (encodedContent != null && !encodedContent.isEmpty()) {
                String decodedContent = new String(Base64.getDecoder().decode(encodedContent), StandardCharsets.UTF_8);
                try {
                    Map<String, Object> decodedData = mapper.readValue(decodedContent, Map.class);
                    result.put("content", decodedData);
                } catch (Exception e) {
                    // If decoded content is not JSON, put as string
                    result.put("content", decodedContent);
                }
            }
        }
        return mapper.writeValueAsString(result);
    }
}
