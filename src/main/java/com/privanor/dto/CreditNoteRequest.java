/*
 * Models the body of a T110 credit note call as the servlet reads it with Jackson. The top level
 * reuses the shared SellerDetails, BasicInformation and BuyerDetails, while goods lines, credit
 * note data, tax rows, summary and attachments are nested classes declared here. Because TaxDetail
 * and Summary are declared inside this class, every use of those names in it means the nested
 * versions with double amounts, not the top-level ones with string amounts. Fields map to JSON
 * keys by their own names, with no renaming.
 */
package com.privanor.dto;

import java.util.List;

/**
 * T110 credit note application request. Its TaxDetail and Summary are the nested ones, with
 * numeric amounts.
 */
public class CreditNoteRequest {
    /**
     * The three shared parts are the same classes InvoiceRequest uses, so a change to any of them
     * alters both the T109 and T110 bodies.
     */
    private SellerDetails sellerDetails;
    private BasicInformation basicInformation;
    private BuyerDetails buyerDetails;
    /**
     * When the key is absent the list stays null rather than empty, so code reading it must check
     * for null before iterating.
     */
    private List<CreditNoteGoodsDetail> goodsDetails;
    private CreditNoteInfo creditNoteInfo;
    /**
     * This category code and the remarks below are separate from the fields of the same names in
     * CreditNoteInfo; setting one never sets the other, and a body may carry either or both.
     */
    private String invoiceApplyCategoryCode;
    /**
     * Distinct from CreditNoteInfo.oriInvoiceNo, and nothing in this class links or copies the
     * two.
     */
    private String oriInvoiceId;
    /**
     * Source, remarks and the three contact fields are free text, stored without any check.
     */
    private String source;
    private String remarks;
    private String contactName;
    private String contactMobileNum;
    private String contactEmail;
    /**
     * Like the other lists, this is null when the key is missing.
     */
    private List<Attachment> attachmentList;
    /**
     * Resolves to the nested CreditNoteRequest.TaxDetail below, not com.privanor.dto.TaxDetail,
     * because a member class shadows the same-named class of the package.
     */
    private List<TaxDetail> taxDetails;
    /**
     * Likewise this is the nested Summary, whose itemCount is an int rather than text.
     */
    private Summary summary;

    public SellerDetails getSellerDetails() { return sellerDetails; }
    public void setSellerDetails(SellerDetails sellerDetails) { this.sellerDetails = sellerDetails; }
    public BasicInformation getBasicInformation() { return basicInformation; }
    public void setBasicInformation(BasicInformation basicInformation) { this.basicInformation = basicInformation; }
    public BuyerDetails getBuyerDetails() { return buyerDetails; }
    public void setBuyerDetails(BuyerDetails buyerDetails) { this.buyerDetails = buyerDetails; }
    public List<CreditNoteGoodsDetail> getGoodsDetails() { return goodsDetails; }
    public void setGoodsDetails(List<CreditNoteGoodsDetail> goodsDetails) { this.goodsDetails = goodsDetails; }
    public CreditNoteInfo getCreditNoteInfo() { return creditNoteInfo; }
    public void setCreditNoteInfo(CreditNoteInfo creditNoteInfo) { this.creditNoteInfo = creditNoteInfo; }
    public String getInvoiceApplyCategoryCode() { return invoiceApplyCategoryCode; }
    public void setInvoiceApplyCategoryCode(String invoiceApplyCategoryCode) { this.invoiceApplyCategoryCode = invoiceApplyCategoryCode; }
    public String getOriInvoiceId() { return oriInvoiceId; }
    public void setOriInvoiceId(String oriInvoiceId) { this.oriInvoiceId = oriInvoiceId; }
    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }
    public String getRemarks() { return remarks; }
    public void setRemarks(String remarks) { this.remarks = remarks; }
    public String getContactName() { return contactName; }
    public void setContactName(String contactName) { this.contactName = contactName; }
    public String getContactMobileNum() { return contactMobileNum; }
    public void setContactMobileNum(String contactMobileNum) { this.contactMobileNum = contactMobileNum; }
    public String getContactEmail() { return contactEmail; }
    public void setContactEmail(String contactEmail) { this.contactEmail = contactEmail; }
    public List<Attachment> getAttachmentList() { return attachmentList; }
    public void setAttachmentList(List<Attachment> attachmentList) { this.attachmentList = attachmentList; }
    public List<TaxDetail> getTaxDetails() { return taxDetails; }
    public void setTaxDetails(List<TaxDetail> taxDetails) { this.taxDetails = taxDetails; }
    public Summary getSummary() { return summary; }
    public void setSummary(Summary summary) { this.summary = summary; }

    public static class CreditNoteGoodsDetail {
        private String item;
        private String itemCode;
        /**
         * qty, unitPrice, discountTotal and exciseTax are primitive doubles. A missing key leaves
         * 0.0, so an absent value cannot be told apart from zero. No sign or range is checked, so
         * a negative quantity such as -2 is stored as given.
         */
        private double qty;
        private double unitPrice;
        /**
         * Rates stay strings, so any text is accepted and none is parsed here.
         */
        private String taxRate;
        private double discountTotal;
        private String discountTaxRate;
        private String unitOfMeasure;
        /**
         * Flag fields are strings stored as sent, and no allowed values are enforced here.
         */
        private String deemedFlag;
        private String exciseFlag;
        private String exciseRule;
        private String exciseRate;
        private double exciseTax;
        private String exciseRateName;
        private String exciseCurrency;
        private String exciseUnit;
        private String categoryId;
        private String categoryName;
        /**
         * pack and stick are plain strings; InvoiceItem has stick but no pack.
         */
        private String pack;
        private String stick;
        private String goodsCategoryId;
        private String orderNumber;

        public String getItem() { return item; }
        public void setItem(String item) { this.item = item; }
        public String getItemCode() { return itemCode; }
        public void setItemCode(String itemCode) { this.itemCode = itemCode; }
        public double getQty() { return qty; }
        public void setQty(double qty) { this.qty = qty; }
        public double getUnitPrice() { return unitPrice; }
        public void setUnitPrice(double unitPrice) { this.unitPrice = unitPrice; }
        public String getTaxRate() { return taxRate; }
        public void setTaxRate(String taxRate) { this.taxRate = taxRate; }
        public double getDiscountTotal() { return discountTotal; }
        public void setDiscountTotal(double discountTotal) { this.discountTotal = discountTotal; }
        public String getDiscountTaxRate() { return discountTaxRate; }
        public void setDiscountTaxRate(String discountTaxRate) { this.discountTaxRate = discountTaxRate; }
        public String getUnitOfMeasure() { return unitOfMeasure; }
        public void setUnitOfMeasure(String unitOfMeasure) { this.unitOfMeasure = unitOfMeasure; }
        public String getDeemedFlag() { return deemedFlag; }
        public void setDeemedFlag(String deemedFlag) { this.deemedFlag = deemedFlag; }
        public String getExciseFlag() { return exciseFlag; }
        public void setExciseFlag(String exciseFlag) { this.exciseFlag = exciseFlag; }
        public String getExciseRule() { return exciseRule; }
        public void setExciseRule(String exciseRule) { this.exciseRule = exciseRule; }
        public String getExciseRate() { return exciseRate; }
        public void setExciseRate(String exciseRate) { this.exciseRate = exciseRate; }
        public double getExciseTax() { return exciseTax; }
        public void setExciseTax(double exciseTax) { this.exciseTax = exciseTax; }
        public String getExciseRateName() { return exciseRateName; }
        public void setExciseRateName(String exciseRateName) { this.exciseRateName = exciseRateName; }
        public String getExciseCurrency() { return exciseCurrency; }
        public void setExciseCurrency(String exciseCurrency) { this.exciseCurrency = exciseCurrency; }
        public String getExciseUnit() { return exciseUnit; }
        public void setExciseUnit(String exciseUnit) { this.exciseUnit = exciseUnit; }
        public String getCategoryId() { return categoryId; }
        public void setCategoryId(String categoryId) { this.categoryId = categoryId; }
        public String getCategoryName() { return categoryName; }
        public void setCategoryName(String categoryName) { this.categoryName = categoryName; }
        public String getPack() { return pack; }
        public void setPack(String pack) { this.pack = pack; }
        public String getStick() { return stick; }
        public void setStick(String stick) { this.stick = stick; }
        public String getGoodsCategoryId() { return goodsCategoryId; }
        public void setGoodsCategoryId(String goodsCategoryId) { this.goodsCategoryId = goodsCategoryId; }
        public String getOrderNumber() { return orderNumber; }
        public void setOrderNumber(String orderNumber) { this.orderNumber = orderNumber; }
    }

    /**
     * Credit note specifics: reason data and the number of the original invoice, all kept as the
     * strings that were sent.
     */
    public static class CreditNoteInfo {
        private String oriInvoiceNo;
        private String reasonCode;
        private String reason;
        private String invoiceApplyCategoryCode;
        private String remarks;
        private String sellersReferenceNo;

        public String getOriInvoiceNo() { return oriInvoiceNo; }
        public void setOriInvoiceNo(String oriInvoiceNo) { this.oriInvoiceNo = oriInvoiceNo; }
        public String getReasonCode() { return reasonCode; }
        public void setReasonCode(String reasonCode) { this.reasonCode = reasonCode; }
        public String getReason() { return reason; }
        public void setReason(String reason) { this.reason = reason; }
        public String getInvoiceApplyCategoryCode() { return invoiceApplyCategoryCode; }
        public void setInvoiceApplyCategoryCode(String invoiceApplyCategoryCode) { this.invoiceApplyCategoryCode = invoiceApplyCategoryCode; }
        public String getRemarks() { return remarks; }
        public void setRemarks(String remarks) { this.remarks = remarks; }
        public String getSellersReferenceNo() { return sellersReferenceNo; }
        public void setSellersReferenceNo(String sellersReferenceNo) { this.sellersReferenceNo = sellersReferenceNo; }
    }

    /**
     * A tax row whose amounts are doubles, unlike the top-level TaxDetail. It has no taxCategory
     * key, so the two row types are not interchangeable.
     */
    public static class TaxDetail {
        private String taxCategoryCode;
        private String taxRate;
        private String taxRateName;
        /**
         * Net, tax and gross are stored independently, and nothing here checks that they agree;
         * net 1000 and tax 180 with gross 1200 is kept as sent.
         */
        private double netAmount;
        private double taxAmount;
        private double grossAmount;

        public String getTaxCategoryCode() { return taxCategoryCode; }
        public void setTaxCategoryCode(String taxCategoryCode) { this.taxCategoryCode = taxCategoryCode; }
        public String getTaxRate() { return taxRate; }
        public void setTaxRate(String taxRate) { this.taxRate = taxRate; }
        public String getTaxRateName() { return taxRateName; }
        public void setTaxRateName(String taxRateName) { this.taxRateName = taxRateName; }
        public double getNetAmount() { return netAmount; }
        public void setNetAmount(double netAmount) { this.netAmount = netAmount; }
        public double getTaxAmount() { return taxAmount; }
        public void setTaxAmount(double taxAmount) { this.taxAmount = taxAmount; }
        public double getGrossAmount() { return grossAmount; }
        public void setGrossAmount(double grossAmount) { this.grossAmount = grossAmount; }
    }

    /**
     * Totals of the credit note, with double amounts and an int item count; a missing key leaves 0
     * or 0.0.
     */
    public static class Summary {
        private double netAmount;
        private double taxAmount;
        private double grossAmount;
        /**
         * itemCount is an int here, while the top-level Summary keeps the count as text.
         */
        private int itemCount;
        private String modeCode;

        public double getNetAmount() { return netAmount; }
        public void setNetAmount(double netAmount) { this.netAmount = netAmount; }
        public double getTaxAmount() { return taxAmount; }
        public void setTaxAmount(double taxAmount) { this.taxAmount = taxAmount; }
        public double getGrossAmount() { return grossAmount; }
        public void setGrossAmount(double grossAmount) { this.grossAmount = grossAmount; }
        public int getItemCount() { return itemCount; }
        public void setItemCount(int itemCount) { this.itemCount = itemCount; }
        public String getModeCode() { return modeCode; }
        public void setModeCode(String modeCode) { this.modeCode = modeCode; }
    }

    /**
     * A file sent with the request. Its content travels as a single string, and this class neither
     * encodes nor decodes it.
     */
    public static class Attachment {
        private String fileName;
        private String fileType;
        private String fileContent;

        public String getFileName() { return fileName; }
        public void setFileName(String fileName) { this.fileName = fileName; }
        public String getFileType() { return fileType; }
        public void setFileType(String fileType) { this.fileType = fileType; }
        public String getFileContent() { return fileContent; }
        public void setFileContent(String fileContent) { this.fileContent = fileContent; }
    }
}
