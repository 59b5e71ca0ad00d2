/*
 * Prepares an invoice request and submits it as a T109 call. sendInvoice changes the request in
 * place: it appends a discount line for each discounted item, numbers every line, and fills in
 * totals, excise tax and VAT. It then recalculates the summary and validates the request. The
 * finished request is serialized to JSON and Base64-encoded into the data.content field of a
 * wrapper that also holds globalInfo and returnStateInfo sections, and the wrapper is posted to
 * the configured URL. post reads the whole response and hands it to formatT109Response, which
 * keeps returnStateInfo and replaces the Base64 content with its decoded form.
 */
package com.privanor.service;

import com.privanor.config.PrivanorConfig;
import com.privanor.dto.InvoiceItem;
import com.privanor.dto.InvoiceRequest;
import com.privanor.validator.T109Validator;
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
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class T109Service {

    /**
     * One shared mapper serializes the outgoing request and wrapper and parses the response and
     * its decoded content.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * The request is mutated, not copied. Discount lines must exist before the numbering and tax
     * pass so they receive order numbers and VAT. The summary, issuedDate fill and validation run
     * only after every line's values are final.
     */
    public String sendInvoice(InvoiceRequest req) throws Exception {
        // First, add discount lines for items with discountFlag "1"
        if (req.getGoodsDetails() != null && !req.getGoodsDetails().isEmpty()) {
            // Discount lines are collected here and appended after the loop, because adding to
            // goodsDetails while iterating it with for-each would throw
            // ConcurrentModificationException.
            List<InvoiceItem> discountLinesToAdd = new ArrayList<>();
            for (InvoiceItem item : req.getGoodsDetails()) {
                // Only items whose discountFlag is exactly "1" and that carry a non-empty
                // discountTotal get a companion line; the original item is left as it is.
                if ("1".equals(item.getDiscountFlag()) && item.getDiscountTotal() != null && !item.getDiscountTotal().isEmpty()) {
                    // Create a new discount line
                    InvoiceItem discountLine = new InvoiceItem();
                    discountLine.setItemName(item.getItemName() + " (Discount)");
                    discountLine.setItemCode(item.getItemCode()); // Same item code
                    discountLine.setUnit(item.getUnit()); // Same UOM
                    discountLine.setGoodsCategoryId(item.getGoodsCategoryId()); // Same category
                    discountLine.setTaxRate(item.getTaxRate()); // Same tax rate
                    discountLine.setDeemedFlag(item.getDeemedFlag()); // Same deemed flag
                    discountLine.setDiscountFlag("0"); // Discount line itself
                    discountLine.setTotalPrice(item.getDiscountTotal()); // Use discountTotal as totalPrice
                    // Calculate tax for discount line if needed
                    if (!"-".equals(item.getTaxRate()) && !"0".equals(item.getTaxRate())) {
                        // Only the literal rate "0.18" gets tax here; any other non-zero rate
                        // leaves tax unset, and a non-numeric discountTotal is skipped. Example:
                        // discountTotal "118" gives (118 / 1.18) * 0.18 = 18.0000.
                        if ("0.18".equals(item.getTaxRate())) {
                            try {
                                double discountAmount = Double.parseDouble(item.getDiscountTotal());
                                double tax = (discountAmount / 1.18) * 0.18;
                                discountLine.setTax(String.format(Locale.ROOT, "%.4f", tax));
                            } catch (NumberFormatException e) {
                            }
                        }
                    } else {
                        // The rates "-" and "0" both mean a zero tax on the discount line.
                        discountLine.setTax("0");
                    }
                    discountLinesToAdd.add(discountLine);
                }
            }
            // Add all discount lines to the goodsDetails list
            req.getGoodsDetails().addAll(discountLinesToAdd);
        }
 
        // This second pass covers the list including the discount lines just appended.
        if (req.getGoodsDetails() != null && !req.getGoodsDetails().isEmpty()) {
            boolean isIndustryCode102 = req.getBasicInformation() != null
                    && "102".equals(req.getBasicInformation().getInvoiceIndustryCode());
 
            // An index loop is used so that i becomes the zero-based orderNumber; appended
            // discount lines are numbered after all original items.
            for (int i = 0; i < req.getGoodsDetails().size(); i++) {
                InvoiceItem item = req.getGoodsDetails().get(i);
                item.setOrderNumber(String.valueOf(i));
 
                // Industry Code 102: tax rate and tax must be "0"
                if (isIndustryCode102) {
                    // For industry code 102 these zeros are set before the total and excise steps,
                    // and the VAT step below is skipped, so they survive to the payload.
                    item.setTaxRate("0");
                    item.setTax("0");
                }
 
                // (1) Total = qty x unitPrice
                if (item.getQuantity() != null && !item.getQuantity().isEmpty()
                        && item.getUnitPrice() != null && !item.getUnitPrice().isEmpty()) {
                    try {
                        double qty = Double.parseDouble(item.getQuantity());
                        double unitPrice = Double.parseDouble(item.getUnitPrice());
                        double total = qty * unitPrice;
                        String totalStr = String.format(Locale.ROOT, "%.4f", total);
                        // %.4f always prints four decimals, so stripping trailing zeros and then a
                        // trailing dot never touches integer digits. Example: 2 × 6.25 = "12.5000"
                        // becomes "12.5", and "100.0000" becomes "100". If quantity or unitPrice
                        // is missing or non-numeric, the existing totalPrice is kept.
                        totalStr = totalStr.replaceAll("0*$", "").replaceAll("\\.$", "");
                        item.setTotalPrice(totalStr);
                    } catch (NumberFormatException ignored) {}
                }
 
                // (2) Excise duty
                if (item.getExciseFlag() == null || item.getExciseFlag().isEmpty()) {
                    // A missing or empty exciseFlag defaults to "2", which none of the excise
                    // branches below act on.
                    item.setExciseFlag("2");
                }
 
                // With exciseFlag "1" and an exciseRateName already present, that name is read as
                // a comma-separated pair of rates; otherwise the single exciseRule and exciseRate
                // pair drives the calculation.
                if ("1".equals(item.getExciseFlag()) && item.getExciseRateName() != null && !item.getExciseRateName().isEmpty()) {
                    // Multiple excise rates are specified - parse and apply the rule with highest value
                    parseAndApplyMultipleExciseRates(item);
                } else if ("1".equals(item.getExciseFlag())) {
                    // Auto calculate excise tax for single excise rates
                    if ("1".equals(item.getExciseRule()) && item.getTotalPrice() != null && !item.getTotalPrice().isEmpty()
                            && item.getExciseRate() != null && !item.getExciseRate().isEmpty()) {
                        try {
                            double total = Double.parseDouble(item.getTotalPrice());
                            double exciseRate = Double.parseDouble(item.getExciseRate());
                            // Rule 1 first removes the 18% VAT from the inclusive total, then
                            // takes the excise share of the remaining excise-inclusive amount.
                            // Example: total 1180 and rate 0.1 give 1000 / 1.1 × 0.1 = 90.9091.
                            double exciseTax = (total / 1.18) / (1 + exciseRate) * exciseRate;
                            item.setExciseTax(String.format(Locale.ROOT, "%.4f", exciseTax));
                        } catch (NumberFormatException ignored) {
                        }
                    } else if ("2".equals(item.getExciseRule()) && item.getQuantity() != null && !item.getQuantity().isEmpty()
                            && item.getStick() != null && !item.getStick().isEmpty()
                            && item.getExciseRate() != null && !item.getExciseRate().isEmpty()) {
                        try {
                            double qty = Double.parseDouble(item.getQuantity());
                            double stick = Double.parseDouble(item.getStick());
                            double exciseRate = Double.parseDouble(item.getExciseRate());
                            // Rule 2 is a per-unit charge: quantity × stick × rate. For example, 2
                            // × 20 × 0.5 = 20.0000.
                            double exciseTax = qty * stick * exciseRate;
                            item.setExciseTax(String.format(Locale.ROOT, "%.4f", exciseTax));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    // For single excise rates, set exciseRateName based on calculation
                    if ("1".equals(item.getExciseRule()) && item.getExciseRate() != null && !item.getExciseRate().isEmpty()) {
                        try {
                            double rate = Double.parseDouble(item.getExciseRate());
                            // This turns the fractional rate into a whole percentage, so 0.1
                            // becomes "10%". No Locale is passed, so the JVM default locale
                            // formats it.
                            item.setExciseRateName(String.format("%.0f%%", rate * 100));
                        } catch (NumberFormatException ignored) {
                        }
                    } else if ("2".equals(item.getExciseRule()) && item.getExciseCurrency() != null && item.getExciseRate() != null && item.getExciseUnit() != null) {
                        // This concatenates the raw strings, so currency "USD" and rate "20.0"
                        // give "USD20.0 per " followed by the unit.
                        item.setExciseRateName(item.getExciseCurrency() + item.getExciseRate() + " per " + item.getExciseUnit());
                    }
                }
 
                // (3) VAT — skip entirely for Industry Code 102
                if (!isIndustryCode102 && item.getTotalPrice() != null && !item.getTotalPrice().isEmpty()) {
                    // Any rate other than "-" or "0" is treated as 18% inclusive of VAT, whatever
                    // its actual value. Example: total 1180 gives tax 180.0000. Items without a
                    // totalPrice keep their existing tax.
                    if (!"-".equals(item.getTaxRate()) && !"0".equals(item.getTaxRate())) {
                        try {
                            double total = Double.parseDouble(item.getTotalPrice());
                            double tax = (total / 1.18) * 0.18;
                            item.setTax(String.format(Locale.ROOT, "%.4f", tax));
                        } catch (NumberFormatException ignored) {}
                    } else {
                        item.setTax("0");
                    }
                }
            }
        }
 
        // Runs after the per-line loop so the summary sees the final totals and taxes, including
        // those of discount lines.
        SummaryCalculator.calculateSummary(req); // Re-calculate invoice summary

        // Ensure issuedDate is not empty - copy from invoiceDate if missing
        if (req.getBasicInformation() != null && 
            (req.getBasicInformation().getIssuedDate() == null || req.getBasicInformation().getIssuedDate().trim().isEmpty())) {
            // Copies invoiceDate as it stands, so the result can still be null if invoiceDate is
            // null.
            req.getBasicInformation().setIssuedDate(req.getBasicInformation().getInvoiceDate());
        }

        // Validation sees the fully calculated request and runs before anything is serialized or
        // sent.
        T109Validator.validate(req);

        // Serialize the final payload (after all calculations)
        String json = mapper.writeValueAsString(req);
        // The exact JSON that gets Base64-encoded is printed to standard output.
        System.out.println("T109 final payload (after calculations): " + json);

        // Base64 encode
        String content = Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));

        // Build wrapper
        Map<String, Object> data = new LinkedHashMap<>();
        // The request travels only as Base64 inside content; signature is sent empty, and the
        // dataDescription codes are fixed at "0".
        data.put("content", content);
        data.put("signature", "");
        data.put("dataDescription", new LinkedHashMap<String, Object>() {{
            put("codeType", "0");
            put("encryptCode", "0");
            put("zipCode", "0");
        }});
 
        // Build globalInfo with dynamic requestTime and deviceNo
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // SimpleDateFormat uses the JVM default time zone, so requestTime reflects local server
        // time.
        String requestTime = sdf.format(new Date());

        Map<String, Object> globalInfo = new LinkedHashMap<>();
        globalInfo.put("appId", "AP02");
        globalInfo.put("brn", "");
        // Current epoch milliseconds, so two calls in the same millisecond share a dataExchangeId.
        globalInfo.put("dataExchangeId", String.valueOf(System.currentTimeMillis()));
        globalInfo.put("deviceMAC", "123");
        // Each PrivanorConfig lookup falls back to the given literal when the key is absent.
        globalInfo.put("deviceNo", PrivanorConfig.getInstance().get("privanor.deviceNo", "YOUR_DEVICE_NO"));
        globalInfo.put("extendField", new LinkedHashMap<>());
        globalInfo.put("longitude", "0");
        globalInfo.put("latitude", "0");
        globalInfo.put("interfaceCode", "T109");
        globalInfo.put("requestCode", "TP");
        globalInfo.put("requestTime", requestTime);
        globalInfo.put("responseCode", "TA");
        globalInfo.put("taxpayerID", PrivanorConfig.getInstance().get("privanor.taxpayerID", "1"));
        globalInfo.put("tin", PrivanorConfig.getInstance().get("privanor.tin", "YOUR_TIN"));
        globalInfo.put("userName", "sampleuser");
        globalInfo.put("version", "1.1.20191201");

        // Build returnStateInfo
        Map<String, Object> returnStateInfo = new LinkedHashMap<>();
        returnStateInfo.put("returnCode", "");
        returnStateInfo.put("returnMessage", "");

        // Final payload
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("data", data);
        payload.put("globalInfo", globalInfo);
        payload.put("returnStateInfo", returnStateInfo);

        // The target URL comes from the privanor.ura.url key, falling back to the config's
        // defaultUraUrl when that key is absent.
        return post(
            PrivanorConfig.getInstance().get("privanor.ura.url", PrivanorConfig.getInstance().defaultUraUrl()),
            mapper.writeValueAsString(payload)
        );
    }
 
    private String post(String url, String body) throws IOException {
        URL u = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);
        // Writing the body before the response is read is what triggers the request to be sent.
        conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));

        // For HTTP error statuses, HttpURLConnection.getInputStream throws an IOException, so
        // error bodies are not read and the exception propagates out of sendInvoice.
        Scanner scanner = new Scanner(conn.getInputStream(), "UTF-8");
        // The "\\A" delimiter makes the whole stream a single token; an empty body leaves hasNext
        // false and yields "".
        scanner.useDelimiter("\\A");
        String result = scanner.hasNext() ? scanner.next() : "";
        scanner.close();

        // Format the response as the desired structure
        return formatT109Response(result);
    }

    private String formatT109Response(String responseBody) throws IOException {
        // An empty body yields an empty string rather than JSON.
        if (responseBody == null || responseBody.isEmpty()) {
            return "";
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> uraResponse = mapper.readValue(responseBody, Map.class);
        Map<String, Object> returnStateInfo = (Map<String, Object>) uraResponse.get("returnStateInfo");
        Map<String, Object> result = new LinkedHashMap<>();
        // returnStateInfo is copied unchanged and may be null if the response lacks it.
        result.put("returnStateInfo", returnStateInfo);
        Map<String, Object> data = (Map<String, Object>) uraResponse.get("data");
        if (data != null && data.containsKey("content")) {
            String encodedContent = (String) data.get("content");
            if (encodedContent != null && !encodedContent.isEmpty()) {
                // Invalid Base64 makes the decoder throw IllegalArgumentException, which is not
                // caught here.
                String decodedContent = new String(Base64.getDecoder().decode(encodedContent), StandardCharsets.UTF_8);
                try {
                    Map<String, Object> decodedData = mapper.readValue(decodedContent, Map.class);
                    // A decoded JSON object replaces content; any other decoded text falls back to
                    // the raw string. When content is missing or empty, the result has no content
                    // key at all.
                    result.put("content", decodedData);
                } catch (Exception e) {
                    // If decoded content is not JSON, put as string
                    result.put("content", decodedContent);
                }
            }
        }
        return mapper.writeValueAsString(result);
    }

    /**
     * Parse multiple excise rates (e.g., "10%, USD20.0") and apply the rule with highest excise value
     */
    private void parseAndApplyMultipleExciseRates(InvoiceItem item) {
        String exciseRateName = item.getExciseRateName();
        if (exciseRateName == null || exciseRateName.isEmpty()) {
            return;
        }

        // Split by comma
        String[] parts = exciseRateName.split(",");
        // The value -1 marks a rule that could not be calculated; only values at or above zero
        // count as available below.
        double rule1ExciseTax = -1.0;
        double rule2ExciseTax = -1.0;
        String rule1RateName = null;
        String rule2RateName = null;
        String rule2Currency = null;

        // Process first part as rule1 (percentage): "10%"
        String part1 = parts[0].trim();
        // "10%" parses to 0.1. Rule 1 counts only if totalPrice is present and numeric, using the
        // same formula as the single-rate path.
        if (part1.endsWith("%")) {
            try {
                String percentStr = part1.substring(0, part1.length() - 1).trim();
                double percentage = Double.parseDouble(percentStr) / 100.0;

                if (item.getTotalPrice() != null && !item.getTotalPrice().isEmpty()) {
                    double total = Double.parseDouble(item.getTotalPrice());
                    rule1ExciseTax = (total / 1.18) / (1 + percentage) * percentage;
                    rule1RateName = part1;
                }
            } catch (NumberFormatException ignored) {}
        }

        // Process second part as rule2 (currency): "USD20.0"
        if (parts.length >= 2) {
            String part2 = parts[1].trim();
            try {
                // Extract currency and rate (format: USD20.0)
                Pattern pattern = Pattern.compile("([A-Z]{3})(\\d+(?:\\.\\d+)?)");
                Matcher matcher = pattern.matcher(part2);
                if (matcher.find()) {
                    rule2Currency = matcher.group(1);
                    double rate = Double.parseDouble(matcher.group(2));

                    // Rule 2 counts only when quantity and stick are both present and numeric.
                    // Example: 2 × 20 × 20.0 = 800.
                    if (item.getQuantity() != null && !item.getQuantity().isEmpty()
                        && item.getStick() != null && !item.getStick().isEmpty()) {
                        double qty = Double.parseDouble(item.getQuantity());
                        double stick = Double.parseDouble(item.getStick());
                        rule2ExciseTax = qty * stick * rate;
                        rule2RateName = part2;
                    }
                }
            } catch (NumberFormatException ignored) {}
        }

        // Apply the rule with the higher calculated excise tax (rule 1 on a tie)
        if (rule1ExciseTax >= 0 && rule2ExciseTax >= 0) {
            // With total 1180, "10%" gives 90.9091, while "USD20.0" with 2 × 20 gives 800, so rule
            // 2 wins in that example.
            if (rule1ExciseTax >= rule2ExciseTax) {
                // Apply rule 1 (percentage)
                item.setExciseRule("1");
                // This re-parses part1 to store the fractional rate, so "10%" is stored as "0.1".
                item.setExciseRate(String.valueOf(Double.parseDouble(part1.substring(0, part1.length() - 1).trim()) / 100.0));
                item.setExciseTax(String.format(Locale.ROOT, "%.4f", rule1ExciseTax));
                item.setExciseRateName(rule2RateName); // Name of the rule not applied
            } else {
                // Apply rule 2 (currency)
                item.setExciseRule("2");
                // Extract rate from parsed value
                Pattern pattern = Pattern.compile("([A-Z]{3})(\\d+(?:\\.\\d+)?)");
                // The regex is run again to recover the currency and the rate text from the second
                // part.
                Matcher matcher = pattern.matcher(parts[1].trim());
                if (matcher.find()) {
                    item.setExciseRate(matcher.group(2));
                    item.setExciseCurrency(matcher.group(1));
                }
                item.setExciseTax(String.format(Locale.ROOT, "%.4f", rule2ExciseTax));
                item.setExciseRateName(rule1RateName); // Name of the rule not applied
            }
        } else if (rule1ExciseTax >= 0) {
            // Only rule 1 available
            item.setExciseRule("1");
            // With only rule 1 available, exciseRateName keeps the original comma-separated input.
            item.setExciseRate(String.valueOf(Double.parseDouble(part1.substring(0, part1.length() - 1).trim()) / 100.0));
            item.setExciseTax(String.format(Locale.ROOT, "%.4f", rule1ExciseTax));
        } else if (rule2ExciseTax >= 0) {
            // Only rule 2 available
            item.setExciseRule("2");
            // Extract rate from parsed value
            Pattern pattern = Pattern.compile("([A-Z]{3})(\\d+(?:\\.\\d+)?)");
            Matcher matcher = pattern.matcher(parts[1].trim());
            if (matcher.find()) {
                item.setExciseRate(matcher.group(2));
                item.setExciseCurrency(matcher.group(1));
            }
            // With only rule 2 available, exciseRateName is likewise left as given. If neither
            // rule was calculated, the item is not changed at all.
            item.setExciseTax(String.format(Locale.ROOT, "%.4f", rule2ExciseTax));
        }
    }
}
