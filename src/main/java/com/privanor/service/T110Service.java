/*
 * Submits a credit note by validating the request, deriving negative line amounts and tax,
 * flattening everything into an ordered map model and posting it inside an envelope over HTTP.
 * `sendCreditNote` runs the steps in a fixed order, and each step depends on the one before it.
 * Validation rejects missing sections and fills a default `invoiceApplyCategoryCode`, and the tax
 * step stores a summary and tax details on the request. The model builder then reads those values.
 * The model is serialised to JSON with the shared static mapper and Base64-encoded. The server's
 * reply is unpacked by decoding its Base64 `content` back into JSON where possible.
 */
package com.privanor.service;

import com.privanor.config.PrivanorConfig;
import com.privanor.dto.BasicInformation;
import com.privanor.dto.BuyerDetails;
import com.privanor.dto.CreditNoteRequest;
import com.privanor.dto.InvoiceItem;
import com.privanor.dto.InvoiceRequest;
import com.privanor.dto.SellerDetails;
import com.privanor.dto.Summary;
import com.privanor.dto.TaxDetail;
import com.privanor.exception.ValidationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Stateless apart from the static mapper, so one instance can serve repeated calls, but each call
 * changes the `CreditNoteRequest` passed to it.
 */
public class T110Service {
    /**
     * One mapper is used for the outgoing model, the envelope and the reply. It is configured once
     * in the static block so BigDecimal values are written without exponent notation.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    static {
        // Prevent scientific notation for BigDecimal
        mapper.configure(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN, true);
    }

    /**
     * Runs validation before anything else, so a `ValidationException` is thrown before any
     * network traffic. The order matters: step 2 writes `summary` and `taxDetails` onto the
     * request, and step 3 reads them. Returns the reformatted reply JSON, or "" for an empty body,
     * and throws on an HTTP status of 400 or above.
     */
    public String sendCreditNote(CreditNoteRequest request) throws Exception {
        // Step 1: Validate input
        validateCreditNoteRequest(request);

        // Step 2: Calculate tax details and summary
        calculateTaxDetailsAndSummary(request);

        // Step 3: Build URA-compatible model
        Map<String, Object> uraCreditNoteData = buildUraCreditNoteModel(request);

        // Step 4: Encode to Base64
        String encodedContent = encodeToBase64(uraCreditNoteData);

        // Step 5: Build URA envelope
        Map<String, Object> uraRequest = buildUraEnvelope(encodedContent);

        // Step 6: Send to URA and return response
        return sendToURA(uraRequest);
    }

    /**
     * Calculates tax details and summary using SummaryCalculator
     */
    private void calculateTaxDetailsAndSummary(CreditNoteRequest request) throws Exception {
        // Convert CreditNoteRequest goods to InvoiceRequest items
        InvoiceRequest tempInvoice = new InvoiceRequest();
        // Validation has already rejected a null or empty goods list, so in practice this list
        // gets one item per goods line.
        List<InvoiceItem> invoiceItems = new ArrayList<>();

        if (request.getGoodsDetails() != null && !request.getGoodsDetails().isEmpty()) {
            for (CreditNoteRequest.CreditNoteGoodsDetail goodsDetail : request.getGoodsDetails()) {
                InvoiceItem item = new InvoiceItem();
                item.setItemName(goodsDetail.getItem());
                item.setItemCode(goodsDetail.getItemCode());
                // Negative for credit note
                item.setQuantity(String.valueOf(-Math.abs(goodsDetail.getQty())));
                // `String.valueOf` on a double keeps a trailing ".0", so 1500.0 becomes "1500.0".
                // This is unlike the stripped form sent in the goods map.
                item.setUnitPrice(String.valueOf(goodsDetail.getUnitPrice()));

                // Calculate totals (negative for credit note)
                double total = (-Math.abs(goodsDetail.getQty())) * goodsDetail.getUnitPrice();
                // The total is not rounded here. For example, qty -2 and price 1500.0 give
                // "-3000.0".
                item.setTotalPrice(String.valueOf(total));

                // Tax calculations: normalize "18%" to "0.18"
                String taxRate = goodsDetail.getTaxRate();
                // Both spellings of the standard rate are stored as "0.18" on the temporary item,
                // so the calculator sees one form.
                if ("0.18".equals(taxRate) || "18%".equals(taxRate)) {
                    item.setTaxRate("0.18");
                } else {
                    // Any other rate, such as "0", "-" or "5%", is passed through unchanged.
                    item.setTaxRate(taxRate);
                }

                // Taxed as the goods line in buildGoodsItemMap: "0.18" and "18%" as 18% inclusive,
                // for example total -1180 gives tax -180.0000, and other rates by calculateTax.
                if (!"-".equals(taxRate) && !"0".equals(taxRate) && !"0.00".equals(taxRate)) {
                    double tax = "0.18".equals(taxRate) || "18%".equals(taxRate) ? (total / 1.18) * 0.18 : calculateTax(total, taxRate);
                    // `Locale.ROOT` keeps '.' as the decimal separator whatever the JVM locale is,
                    // so the value always reads back as a number.
                    item.setTax(String.format(Locale.ROOT, "%.4f", tax));
                } else {
                    // Rates "-", "0" and "0.00" carry no tax.
                    item.setTax("0");
                }

                // Copy excise duty fields
                item.setExciseFlag(goodsDetail.getExciseFlag());
                item.setExciseRule(goodsDetail.getExciseRule());
                item.setExciseRate(goodsDetail.getExciseRate());
                item.setExciseCurrency(goodsDetail.getExciseCurrency());
                item.setExciseUnit(goodsDetail.getExciseUnit());

                // Copy excise tax amount if provided
                if (goodsDetail.getExciseTax() > 0) {
                    item.setExciseTax(String.valueOf(goodsDetail.getExciseTax()));
                }
                item.setExciseRateName(goodsDetail.getExciseRateName());

                invoiceItems.add(item);
            }
        }

        // The temporary invoice carries only the goods list. Any tax details or summary it gains
        // come from `SummaryCalculator`.
        tempInvoice.setGoodsDetails(invoiceItems);

        // Calculate tax details and summary using existing logic
        SummaryCalculator.calculateSummary(tempInvoice);

        // Copy calculated tax details and summary back to credit note request
        if (tempInvoice.getTaxDetails() != null) {
            // Copied only when the calculator produced them. Otherwise any values already on the
            // request are kept.
            request.setTaxDetails(convertTaxDetails(tempInvoice.getTaxDetails()));
        }

        if (tempInvoice.getSummary() != null) {
            // Same rule for the summary: a null result leaves the request's own summary in place.
            request.setSummary(convertSummary(tempInvoice.getSummary()));
        }
    }

    /**
     * Converts T109 TaxDetail list to T110 TaxDetail list format
     */
    private List<CreditNoteRequest.TaxDetail> convertTaxDetails(List<TaxDetail> t109TaxDetails) {
        // Turns the string amounts into doubles. A null amount becomes 0.0, and a non-numeric
        // string throws `NumberFormatException` from `Double.parseDouble`.
        List<CreditNoteRequest.TaxDetail> t110TaxDetails = new ArrayList<>();

        for (TaxDetail t109Detail : t109TaxDetails) {
            CreditNoteRequest.TaxDetail t110Detail = new CreditNoteRequest.TaxDetail();
            t110Detail.setTaxCategoryCode(t109Detail.getTaxCategoryCode());

            // Convert String to double with null safety
            t110Detail.setNetAmount(t109Detail.getNetAmount() != null ?
                    Double.parseDouble(t109Detail.getNetAmount()) : 0.0);
            // The rate and rate name are copied as strings, with no conversion.
            t110Detail.setTaxRate(t109Detail.getTaxRate());
            t110Detail.setTaxAmount(t109Detail.getTaxAmount() != null ?
                    Double.parseDouble(t109Detail.getTaxAmount()) : 0.0);
            t110Detail.setGrossAmount(t109Detail.getGrossAmount() != null ?
                    Double.parseDouble(t109Detail.getGrossAmount()) : 0.0);
            t110Detail.setTaxRateName(t109Detail.getTaxRateName());

            t110TaxDetails.add(t110Detail);
        }

        return t110TaxDetails;
    }

    /**
     * Converts T109 Summary to T110 Summary format
     */
    private CreditNoteRequest.Summary convertSummary(Summary t109Summary) {
        // A null amount becomes 0.0 and a null item count becomes 0. A count such as "2.0" throws
        // `NumberFormatException` because `Integer.parseInt` accepts only whole-number text.
        CreditNoteRequest.Summary t110Summary = new CreditNoteRequest.Summary();

        // Convert String to double with null safety and type conversion
        t110Summary.setNetAmount(t109Summary.getNetAmount() != null ?
                Double.parseDouble(t109Summary.getNetAmount()) : 0.0);
        t110Summary.setTaxAmount(t109Summary.getTaxAmount() != null ?
                Double.parseDouble(t109Summary.getTaxAmount()) : 0.0);
        t110Summary.setGrossAmount(t109Summary.getGrossAmount() != null ?
                Double.parseDouble(t109Summary.getGrossAmount()) : 0.0);
        t110Summary.setItemCount(Integer.parseInt(
                t109Summary.getItemCount() != null ? t109Summary.getItemCount() : "0"));
        t110Summary.setModeCode(t109Summary.getModeCode());

        return t110Summary;
    }

    /**
     * Checks the sections in a fixed order and throws on the first failure. Each section is
     * null-checked before its validator runs, because the validators dereference it without
     * checking.
     */
    private void validateCreditNoteRequest(CreditNoteRequest req) throws ValidationException {
        // Validate Seller Details
        if (req.getSellerDetails() == null) {
            throw new ValidationException("Seller details are required");
        }
        validateSellerDetails(req.getSellerDetails());

        // Validate Basic Information
        if (req.getBasicInformation() == null) {
            throw new ValidationException("Basic information is required");
        }
        validateBasicInformation(req.getBasicInformation());

        // Validate Buyer Details
        if (req.getBuyerDetails() == null) {
            throw new ValidationException("Buyer details are required");
        }
        validateBuyerDetails(req.getBuyerDetails());

        // Validate Goods Details
        if (req.getGoodsDetails() == null || req.getGoodsDetails().isEmpty()) {
            throw new ValidationException("Goods details cannot be empty");
        }
        validateGoodsDetails(req.getGoodsDetails());

        // Set default values if missing
        if (req.getInvoiceApplyCategoryCode() == null || req.getInvoiceApplyCategoryCode().trim().isEmpty()) {
            // This mutates the request. `buildUraCreditNoteModel` later reads the defaulted value
            // when the credit-note info gives no category code.
            req.setInvoiceApplyCategoryCode("101"); // Default for credit note
        }
    }

    /**
     * Values are trimmed before the empty check, so a whitespace-only TIN or name is rejected as
     * missing.
     */
    private void validateSellerDetails(SellerDetails seller) throws ValidationException {
        if (seller.getTin() == null || seller.getTin().trim().isEmpty()) {
            throw new ValidationException("Seller TIN is required");
        }
        if (seller.getLegalName() == null || seller.getLegalName().trim().isEmpty()) {
            throw new ValidationException("Seller legal name is required");
        }
        if (seller.getBusinessName() == null || seller.getBusinessName().trim().isEmpty()) {
            throw new ValidationException("Seller business name is required");
        }
    }

    /**
     * The invoice number checked here is sent as `oriInvoiceNo` when no credit-note info overrides
     * it.
     */
    private void validateBasicInformation(BasicInformation basic) throws ValidationException {
        if (basic.getInvoiceNumber() == null || basic.getInvoiceNumber().trim().isEmpty()) {
            throw new ValidationException("Credit note number is required");
        }
        if (basic.getInvoiceType() == null || basic.getInvoiceType().trim().isEmpty()) {
            throw new ValidationException("Invoice type is required");
        }
        if (basic.getCurrency() == null || basic.getCurrency().trim().isEmpty()) {
            throw new ValidationException("Currency is required");
        }
    }

    /**
     * Only legal name and address are required. The other buyer fields are sent as "" when null.
     */
    private void validateBuyerDetails(BuyerDetails buyer) throws ValidationException {
        if (buyer.getBuyerLegalName() == null || buyer.getBuyerLegalName().trim().isEmpty()) {
            throw new ValidationException("Buyer legal name is required");
        }
        if (buyer.getBuyerAddress() == null || buyer.getBuyerAddress().trim().isEmpty()) {
            throw new ValidationException("Buyer address is required");
        }
    }

    /**
     * Positions in the error messages are 1-based, so the first line is "position 1".
     */
    private void validateGoodsDetails(List<CreditNoteRequest.CreditNoteGoodsDetail> goods) throws ValidationException {
        if (goods.isEmpty()) {
            throw new ValidationException("At least one item is required");
        }

        for (int i = 0; i < goods.size(); i++) {
            CreditNoteRequest.CreditNoteGoodsDetail item = goods.get(i);

            if (item.getItemCode() == null || item.getItemCode().trim().isEmpty()) {
                throw new ValidationException("Item code at position " + (i + 1) + " is required");
            }
            // Zero is rejected along with positive values, so every accepted quantity is strictly
            // negative.
            if (item.getQty() >= 0) {
                throw new ValidationException("Item quantity at position " + (i + 1) + " must be negative (credit note)");
            }
            // A zero unit price is allowed. Because negative prices are rejected here, no minus
            // sign reaches the digit counts below.
            if (item.getUnitPrice() < 0) {
                throw new ValidationException("Unit price at position " + (i + 1) + " cannot be negative");
            }

            // Check magnitude limits
            String unitPriceStr = String.valueOf(item.getUnitPrice());
            // Digits are counted on the double's decimal text. For example, 1234.5 prints as
            // "1234.5" and splits into "1234" and "5".
            String[] parts = unitPriceStr.split("\\.");
            if (parts[0].length() > 12) {
                throw new ValidationException("Unit price at position " + (i + 1) + " has too many integer digits (max 12)");
            }
            // For example, 0.123456789 prints with nine fractional digits, one more than the eight
            // allowed, and is rejected.
            if (parts.length > 1 && parts[1].length() > 8) {
                throw new ValidationException("Unit price at position " + (i + 1) + " has too many decimal digits (max 8)");
            }

            // Validate tax rate is provided
            if (item.getTaxRate() == null || item.getTaxRate().trim().isEmpty()) {
                throw new ValidationException("Tax rate at position " + (i + 1) + " is required");
            }
        }
    }

    /**
     * A `LinkedHashMap` keeps keys in insertion order in the JSON. Later puts of an existing key
     * replace its value but keep its original position, and the steps below rely on that.
     */
    private Map<String, Object> buildUraCreditNoteModel(CreditNoteRequest request) throws Exception {
        Map<String, Object> model = new LinkedHashMap<>();

        // Add Seller Details (flattened)
        Map<String, Object> sellerMap = buildSellerMap(request.getSellerDetails());
        model.putAll(sellerMap);

        // Add Buyer Details (flattened)
        Map<String, Object> buyerMap = buildBuyerMap(request.getBuyerDetails());
        model.putAll(buyerMap);

        // Add Basic Information (flattened)
        Map<String, Object> basicMap = buildBasicInformationMap(request.getBasicInformation());
        // Basic information puts `oriInvoiceNo` as the invoice number. The credit-note section
        // below replaces that value when it supplies its own.
        model.putAll(basicMap);

        // Add Credit Note specific fields
        if (request.getCreditNoteInfo() != null) {
            Map<String, Object> creditNoteInfoMap = new LinkedHashMap<>();

            // Use oriInvoiceNo from creditNoteInfo if provided, otherwise use basic info
            if (request.getCreditNoteInfo().getOriInvoiceNo() != null && !request.getCreditNoteInfo().getOriInvoiceNo().isEmpty()) {
                creditNoteInfoMap.put("oriInvoiceNo", request.getCreditNoteInfo().getOriInvoiceNo());
            } else {
                creditNoteInfoMap.put("oriInvoiceNo", request.getBasicInformation().getInvoiceNumber());
            }

            // Missing reason, remarks and reference fields are sent as empty strings rather than
            // JSON nulls.
            creditNoteInfoMap.put("reasonCode", request.getCreditNoteInfo().getReasonCode() != null ?
                    request.getCreditNoteInfo().getReasonCode() : "");
            creditNoteInfoMap.put("reason", request.getCreditNoteInfo().getReason() != null ?
                    request.getCreditNoteInfo().getReason() : "");
            // Precedence is the credit-note info's code, then the request's code, then "101".
            // After validation the request's code is never null, so the last fallback is not
            // reached on the normal path.
            creditNoteInfoMap.put("invoiceApplyCategoryCode",
                    request.getCreditNoteInfo().getInvoiceApplyCategoryCode() != null ?
                            request.getCreditNoteInfo().getInvoiceApplyCategoryCode() :
                            (request.getInvoiceApplyCategoryCode() != null ? request.getInvoiceApplyCategoryCode() : "101"));
            creditNoteInfoMap.put("remarks", request.getCreditNoteInfo().getRemarks() != null ?
                    request.getCreditNoteInfo().getRemarks() : "");
            creditNoteInfoMap.put("sellersReferenceNo", request.getCreditNoteInfo().getSellersReferenceNo() != null ?
                    request.getCreditNoteInfo().getSellersReferenceNo() : "");

            // The `remarks` key added here is replaced by `request.getRemarks()` below when that
            // is non-null.
            model.putAll(creditNoteInfoMap);
        } else {
            // Fallback to direct fields
            model.put("oriInvoiceNo", request.getBasicInformation().getInvoiceNumber());
            model.put("invoiceApplyCategoryCode", request.getInvoiceApplyCategoryCode() != null ?
                    request.getInvoiceApplyCategoryCode() : "101");
        }

        // Add other optional fields
        if (request.getOriInvoiceId() != null && !request.getOriInvoiceId().isEmpty()) {
            model.put("oriInvoiceId", request.getOriInvoiceId());
        }
        if (request.getSource() != null) {
            model.put("source", request.getSource());
        }
        if (request.getRemarks() != null) {
            model.put("remarks", request.getRemarks());
        }
        if (request.getContactName() != null) {
            model.put("contactName", request.getContactName());
        }
        if (request.getContactMobileNum() != null) {
            model.put("contactMobileNum", request.getContactMobileNum());
        }
        if (request.getContactEmail() != null) {
            model.put("contactEmail", request.getContactEmail());
        }

        // Build summary
        Map<String, Object> summary = new LinkedHashMap<>();
        double netAmount = 0;
        double taxAmount = 0;

        // Process goods details
        List<Map<String, Object>> goodsList = new ArrayList<>();

        for (CreditNoteRequest.CreditNoteGoodsDetail item : request.getGoodsDetails()) {
            // Each goods line is rebuilt from the request itself, not from the temporary items
            // made in `calculateTaxDetailsAndSummary`. The line totals and taxes therefore come
            // from `buildGoodsItemMap`'s own rounding.
            Map<String, Object> good = buildGoodsItemMap(item);
            goodsList.add(good);

            // Accumulate for summary
            double itemTotal = Double.parseDouble((String) good.get("total"));
            double itemTax = Double.parseDouble((String) good.get("tax"));
            netAmount += itemTotal;
            taxAmount += itemTax;
        }

        model.put("goodsDetails", goodsList);

        // Add summary if provided, otherwise add empty
        if (request.getSummary() != null) {
            Map<String, Object> summaryMap = new LinkedHashMap<>();
            // Amounts are rounded to four decimals and trimmed. For example, -180.00004 becomes
            // "-180".
            summaryMap.put("netAmount", formatAmount(request.getSummary().getNetAmount()));
            summaryMap.put("taxAmount", formatAmount(request.getSummary().getTaxAmount()));
            summaryMap.put("grossAmount", formatAmount(request.getSummary().getGrossAmount()));
            summaryMap.put("itemCount", request.getSummary().getItemCount());
            if (request.getSummary().getModeCode() != null) {
                summaryMap.put("modeCode", request.getSummary().getModeCode());
            }
            model.put("summary", summaryMap);
        } else {
            model.put("summary", summary);
        }

        // Add tax details if provided
        if (request.getTaxDetails() != null && !request.getTaxDetails().isEmpty()) {
            List<Map<String, Object>> taxDetailsList = new ArrayList<>();
            for (CreditNoteRequest.TaxDetail taxDetail : request.getTaxDetails()) {
                Map<String, Object> taxMap = new LinkedHashMap<>();
                taxMap.put("taxCategoryCode", taxDetail.getTaxCategoryCode());
                taxMap.put("netAmount", formatAmount(taxDetail.getNetAmount()));
                taxMap.put("taxRate", taxDetail.getTaxRate());
                taxMap.put("taxAmount", formatAmount(taxDetail.getTaxAmount()));
                taxMap.put("grossAmount", formatAmount(taxDetail.getGrossAmount()));
                if (taxDetail.getTaxRateName() != null) {
                    taxMap.put("taxRateName", taxDetail.getTaxRateName());
                }
                taxDetailsList.add(taxMap);
            }
            model.put("taxDetails", taxDetailsList);
        }

        // Add attachment list if provided
        if (request.getAttachmentList() != null && !request.getAttachmentList().isEmpty()) {
            List<Map<String, Object>> attachmentsList = new ArrayList<>();
            for (CreditNoteRequest.Attachment attachment : request.getAttachmentList()) {
                Map<String, Object> attachmentMap = new LinkedHashMap<>();
                if (attachment.getFileName() != null) attachmentMap.put("fileName", attachment.getFileName());
                if (attachment.getFileType() != null) attachmentMap.put("fileType", attachment.getFileType());
                if (attachment.getFileContent() != null) attachmentMap.put("fileContent", attachment.getFileContent());
                attachmentsList.add(attachmentMap);
            }
            model.put("attachmentList", attachmentsList);
        }

        return model;
    }

    /**
     * NIN/BRN and email default to "". Address and phone are put as they are, so a null value is
     * written as JSON null under the mapper's default settings.
     */
    private Map<String, Object> buildSellerMap(SellerDetails seller) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("sellerTin", seller.getTin());
        map.put("sellerNinBrn", seller.getNinBrn() != null ? seller.getNinBrn() : "");
        map.put("sellerLegalName", seller.getLegalName());
        map.put("sellerBusinessName", seller.getBusinessName());
        map.put("sellerAddress", seller.getAddress());
        map.put("sellerPhone", seller.getMobilePhone());
        map.put("sellerEmail", seller.getEmailAddress() != null ? seller.getEmailAddress() : "");
        return map;
    }

    /**
     * Only legal name and address are guaranteed non-empty by validation. The other keys default
     * to "".
     */
    private Map<String, Object> buildBuyerMap(BuyerDetails buyer) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("buyerTin", buyer.getBuyerTin() != null ? buyer.getBuyerTin() : "");
        map.put("buyerName", buyer.getBuyerName() != null ? buyer.getBuyerName() : "");
        map.put("buyerLegalName", buyer.getBuyerLegalName());
        map.put("buyerAddress", buyer.getBuyerAddress());
        map.put("buyerType", buyer.getBuyerType() != null ? buyer.getBuyerType() : "");
        return map;
    }

    /**
     * Sets `oriInvoiceNo`, not an invoice-number key, so this value is the fallback that the
     * credit-note section may replace. `invoiceKind` defaults to "1".
     */
    private Map<String, Object> buildBasicInformationMap(BasicInformation basic) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("oriInvoiceNo", basic.getInvoiceNumber());
        map.put("invoiceType", basic.getInvoiceType());
        map.put("invoiceKind", basic.getInvoiceKind() != null ? basic.getInvoiceKind() : "1");
        map.put("currency", basic.getCurrency());
        return map;
    }

    /**
     * Builds one goods line with string amounts. The quantity, total and tax are all negative for
     * a credit note, and the total and tax are rounded to four decimals.
     */
    private Map<String, Object> buildGoodsItemMap(CreditNoteRequest.CreditNoteGoodsDetail item) throws ValidationException {
        Map<String, Object> map = new LinkedHashMap<>();

        // REQUIRED FIELDS
        map.put("item", item.getItem() != null ? item.getItem() : item.getItemCode());
        map.put("itemCode", item.getItemCode());

        // Negative quantities for credit note
        double qty = -Math.abs(item.getQty());
        // Trims trailing zeros. For example, -2.5000 becomes "-2.5" and -3.0000 becomes "-3".
        map.put("qty", String.format(Locale.ROOT, "%.4f", qty).replaceAll("0+$", "").replaceAll("\\.$", ""));

        // Unit price without trailing zeros. For example, 1500.0 is sent as "1500" and 1500.75 as
        // "1500.75", the same value that the total below uses.
        double unitPrice = item.getUnitPrice();
        map.put("unitPrice", BigDecimal.valueOf(unitPrice).stripTrailingZeros().toPlainString());

        // Calculate total (negative for credit note)
        double total = qty * unitPrice;
        // Rounds to four decimals. `Math.round` rounds halves upward, so 1.23455 becomes 1.2346
        // and -1.23455 becomes -1.2345.
        total = Math.round(total * 10000.0) / 10000.0;
        // `String.valueOf` keeps at least one decimal, so -3000 is sent as "-3000.0".
        map.put("total", String.valueOf(total));

        // Calculate tax (negative for credit note); 18% is treated as tax-inclusive
        double tax;
        // The standard rate is extracted from a tax-inclusive total. For example, total -1180
        // gives -1180 / 1.18 × 0.18 = -180.
        if ("0.18".equals(item.getTaxRate()) || "18%".equals(item.getTaxRate())) {
            tax = total / 1.18 * 0.18;
        } else if ("0".equals(item.getTaxRate()) || "0.00".equals(item.getTaxRate()) || "-".equals(item.getTaxRate())) {
            tax = 0;
        } else {
            // Generic tax calculation
            tax = calculateTax(total, item.getTaxRate());
        }
        // The tax is rounded to four decimals, the same way as the total.
        tax = Math.round(tax * 10000.0) / 10000.0;
        map.put("tax", String.valueOf(tax));

        // Tax rate
        map.put("taxRate", item.getTaxRate());

        // Discount fields
        double discountTotal = item.getDiscountTotal() != 0 ? -Math.abs(item.getDiscountTotal()) : 0;
        map.put("discountTotal", discountTotal == 0 ? "0" : String.valueOf(discountTotal));
        // The discount tax rate defaults to "-" when none is given.
        map.put("discountTaxRate", item.getDiscountTaxRate() != null ? item.getDiscountTaxRate() : "-");

        // OPTIONAL FIELDS
        if (item.getUnitOfMeasure() != null && !item.getUnitOfMeasure().isEmpty()) {
            map.put("unitOfMeasure", item.getUnitOfMeasure());
        }
        if (item.getDeemedFlag() != null && !item.getDeemedFlag().isEmpty()) {
            map.put("deemedFlag", item.getDeemedFlag());
        }
        if (item.getExciseFlag() != null && !item.getExciseFlag().isEmpty()) {
            map.put("exciseFlag", item.getExciseFlag());
        }
        if (item.getCategoryId() != null && !item.getCategoryId().isEmpty()) {
            map.put("categoryId", item.getCategoryId());
        }
        if (item.getCategoryName() != null && !item.getCategoryName().isEmpty()) {
            map.put("categoryName", item.getCategoryName());
        }
        if (item.getPack() != null && !item.getPack().isEmpty()) {
            map.put("pack", item.getPack());
        }
        if (item.getStick() != null && !item.getStick().isEmpty()) {
            map.put("stick", item.getStick());
        }
        // `goodsCategoryId` is always put, even when null. The order number defaults to "1" for
        // every line that lacks one.
        map.put("goodsCategoryId", item.getGoodsCategoryId());
        map.put("orderNumber", item.getOrderNumber() != null ? item.getOrderNumber() : "1");

        return map;
    }

    /**
     * Generic tax calculation method for custom tax rates
     */
    private double calculateTax(double amount, String taxRate) throws ValidationException {
        if (taxRate == null || "-".equals(taxRate)) return 0;

        try {
            if ("STANDARD".equalsIgnoreCase(taxRate) || "18%".equalsIgnoreCase(taxRate)) {
                return amount * 0.18;
            } else if ("ZERO".equalsIgnoreCase(taxRate) || "0%".equalsIgnoreCase(taxRate)) {
                return 0;
            } else if ("EXEMPT".equalsIgnoreCase(taxRate)) {
                return 0;
            } else {
                // Try to parse as percentage
                double rate = Double.parseDouble(taxRate.replace("%", ""));
                return amount * (rate / 100);
            }
        } catch (NumberFormatException e) {
            throw new ValidationException("Invalid tax rate: " + taxRate);
        }
    }

    /**
     * Serialises the model with the shared mapper, then Base64-encodes the UTF-8 bytes using the
     * basic encoder, which adds no line breaks.
     */
    private String encodeToBase64(Map<String, Object> data) throws Exception {
        String json = mapper.writeValueAsString(data);

        // Print the T110 request JSON before encoding
        System.out.println("T110 Credit Note Request (before Base64 encoding): " + json);

        // The encoded text becomes the `content` of the envelope's data section.
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds the outer request with three sections: `data` holding the encoded model, `globalInfo`
     * describing the sender and interface, and an empty `returnStateInfo`. Most `globalInfo`
     * values are fixed strings. Device number, taxpayer ID and TIN come from configuration.
     */
    private Map<String, Object> buildUraEnvelope(String encodedContent) throws Exception {
        Map<String, Object> envelope = new LinkedHashMap<>();

        // 1. Data section
        Map<String, Object> dataSection = new LinkedHashMap<>();
        dataSection.put("content", encodedContent);
        // The signature is sent empty, and the three description codes are fixed strings.
        dataSection.put("signature", "");

        Map<String, Object> dataDescription = new LinkedHashMap<>();
        dataDescription.put("codeType", "0");
        dataDescription.put("encryptCode", "0");
        dataDescription.put("zipCode", "0");
        dataSection.put("dataDescription", dataDescription);

        envelope.put("data", dataSection);

        // 2. GlobalInfo section
        Map<String, Object> globalInfo = new LinkedHashMap<>();
        globalInfo.put("appId", "AP04");
        globalInfo.put("deviceMAC", "123");
        globalInfo.put("interfaceCode", "T110");
        globalInfo.put("longitude", "0");
        globalInfo.put("latitude", "0");
        globalInfo.put("requestCode", "TP");
        globalInfo.put("responseCode", "TA");
        globalInfo.put("version", "1.1.20191201");
        // The timestamp uses the JVM's local date and time, with no zone in the text.
        globalInfo.put("requestTime", getCurrentTimestamp());
        // Device, taxpayer and TIN values come from PrivanorConfig. The second argument is used when
        // a key is not configured.
        globalInfo.put("deviceNo", PrivanorConfig.getInstance().get("privanor.deviceNo", "DEVICE_NO_PLACEHOLDER"));
        globalInfo.put("taxpayerID", PrivanorConfig.getInstance().get("privanor.taxpayerID", "1"));
        globalInfo.put("tin", PrivanorConfig.getInstance().get("privanor.tin", "TIN_PLACEHOLDER"));
        globalInfo.put("userName", "DEMOUSER");
        // The exchange ID is the current epoch time in milliseconds, written as a string.
        globalInfo.put("dataExchangeId", String.valueOf(System.currentTimeMillis()));

        Map<String, Object> extendField = new LinkedHashMap<>();
        // An empty map is written as {} in the JSON.
        globalInfo.put("extendField", extendField);

        envelope.put("globalInfo", globalInfo);

        // 3. ReturnStateInfo section
        Map<String, Object> returnState = new LinkedHashMap<>();
        // Both return fields go out as empty strings; the reply fills this section.
        returnState.put("returnCode", "");
        returnState.put("returnMessage", "");
        envelope.put("returnStateInfo", returnState);

        return envelope;
    }

    private String getCurrentTimestamp() {
        LocalDateTime now = LocalDateTime.now();
        // A new formatter is built on each call. The pattern produces a 24-hour, second-precision
        // timestamp.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        return now.format(formatter);
    }

    private String formatAmount(double amount) {
        double rounded = Math.round(amount * 10000.0) / 10000.0;
        // The regexes trim trailing zeros and then a bare point. For example, 1500.7500 becomes
        // "1500.75" and 0.0000 becomes "0". Because the zero pattern is anchored at the end, it
        // stops at the '.', so whole numbers keep their digits, as in "100".
        return String.format(Locale.ROOT, "%.4f", rounded).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    private String sendToURA(Map<String, Object> requestData) throws Exception {
        String jsonPayload = mapper.writeValueAsString(requestData);

        // The URL falls back to defaultUraUrl() when privanor.ura.url is not configured. Both the
        // connect and read timeouts are 30 seconds.
        HttpURLConnection conn = (HttpURLConnection) new URL(PrivanorConfig.getInstance().get("privanor.ura.url", PrivanorConfig.getInstance().defaultUraUrl())).openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        // `setDoOutput(true)` is needed before `getOutputStream` so the connection can carry the
        // POST body.
        conn.setDoOutput(true);
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);

        // Try-with-resources closes the stream, which finishes the request body before the status
        // is read.
        try (OutputStream os = conn.getOutputStream()) {
            os.write(jsonPayload.getBytes(StandardCharsets.UTF_8));
            os.flush();
        }

        // Read the response
        int responseCode = conn.getResponseCode();
        StringBuilder response = new StringBuilder();

        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                responseCode >= 400 ? Objects.requireNonNullElse(conn.getErrorStream(), InputStream.nullInputStream()) : conn.getInputStream(),
                StandardCharsets.UTF_8))) {
            String line;
            // `readLine` drops line separators, so a multi-line body is joined into one line. That
            // has no effect on JSON parsing.
            while ((line = br.readLine()) != null) {
                response.append(line);
            }
        }

        conn.disconnect();

        // Any HTTP status below 400 counts as success. Failures in the PRIVANOR returnStateInfo are
        // not checked here; they are passed back to the caller.
        if (responseCode >= 400) {
            // The status and the raw body are both in the message, so the server's error text
            // reaches the caller.
            throw new Exception("URA T110 submission failed with status " + responseCode + ": " + response.toString());
        }

        // Format the response
        return formatT110Response(response.toString());
    }

    /**
     * Formats the T110 response by decoding Base64 content and structuring the output
     */
    private String formatT110Response(String responseBody) throws Exception {
        // An empty body yields "" instead of a parse error.
        if (responseBody == null || responseBody.isEmpty()) {
            return "";
        }

        // Parse the URA response
        Map<String, Object> uraResponse = mapper.readValue(responseBody, Map.class);

        // Extract returnStateInfo
        Map<String, Object> returnStateInfo = (Map<String, Object>) uraResponse.get("returnStateInfo");

        // Create the new response structure
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("returnStateInfo", returnStateInfo);

        // Extract and decode the data content
        Map<String, Object> data = (Map<String, Object>) uraResponse.get("data");
        // `content` is decoded only when present and non-empty. Otherwise the result holds just
        // `returnStateInfo`. Invalid Base64 makes the decoder throw `IllegalArgumentException`.
        if (data != null && data.containsKey("content")) {
            String encodedContent = (String) data.get("content");
            if (encodedContent != null && !encodedContent.isEmpty()) {
                // Decode Base64 content
                String decodedContent = new String(Base64.getDecoder().decode(encodedContent), StandardCharsets.UTF_8);

                // Try to parse as JSON
                try {
                    // Only a JSON object parses here. Any other decoded text, including a JSON
                    // array, is kept as a plain string under `content`.
                    Map<String, Object> decodedData = mapper.readValue(decodedContent, Map.class);
                    result.put("content", decodedData);
                } catch (Exception e) {
                    // If not JSON, include as string
                    result.put("content", decodedContent);
                }
            }
        }

        // Convert back to JSON string
        return mapper.writeValueAsString(result);
    }
}
