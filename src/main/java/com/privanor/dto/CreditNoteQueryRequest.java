/*
 * Bean that carries the filter and paging values for a credit note query as fifteen independent
 * text fields. It does no checking, parsing or defaulting, so each field is null until a setter
 * runs and is returned exactly as stored.
 */
package com.privanor.dto;

/**
 * Request for querying credit notes.
 */
public class CreditNoteQueryRequest {
    /**
     * Identifier filters: a reference number, an original invoice number and an invoice number,
     * each stored separately.
     */
    private String referenceNo;
    private String oriInvoiceNo;
    private String invoiceNo;
    private String combineKeywords;
    private String approveStatus;
    private String queryType;
    private String invoiceApplyCategoryCode;
    /**
     * The date range is held as two plain strings. Nothing here parses them or checks that the
     * start comes before the end.
     */
    private String startDate;
    private String endDate;
    /**
     * Paging values are text, not numbers, so nothing here rejects a non-numeric or zero page
     * number or size.
     */
    private String pageNo;
    private String pageSize;
    private String creditNoteType;
    private String branchName;
    /**
     * Seller filters are stored alongside the branch name with no link between them.
     */
    private String sellerTinOrNin;
    private String sellerLegalOrBusinessName;

    public String getReferenceNo() { return referenceNo; }
    public void setReferenceNo(String referenceNo) { this.referenceNo = referenceNo; }
    public String getOriInvoiceNo() { return oriInvoiceNo; }
    public void setOriInvoiceNo(String oriInvoiceNo) { this.oriInvoiceNo = oriInvoiceNo; }
    public String getInvoiceNo() { return invoiceNo; }
    public void setInvoiceNo(String invoiceNo) { this.invoiceNo = invoiceNo; }
    public String getCombineKeywords() { return combineKeywords; }
    public void setCombineKeywords(String combineKeywords) { this.combineKeywords = combineKeywords; }
    public String getApproveStatus() { return approveStatus; }
    public void setApproveStatus(String approveStatus) { this.approveStatus = approveStatus; }
    public String getQueryType() { return queryType; }
    public void setQueryType(String queryType) { this.queryType = queryType; }
    public String getInvoiceApplyCategoryCode() { return invoiceApplyCategoryCode; }
    public void setInvoiceApplyCategoryCode(String invoiceApplyCategoryCode) { this.invoiceApplyCategoryCode = invoiceApplyCategoryCode; }
    public String getStartDate() { return startDate; }
    public void setStartDate(String startDate) { this.startDate = startDate; }
    public String getEndDate() { return endDate; }
    public void setEndDate(String endDate) { this.endDate = endDate; }
    public String getPageNo() { return pageNo; }
    public void setPageNo(String pageNo) { this.pageNo = pageNo; }
    public String getPageSize() { return pageSize; }
    public void setPageSize(String pageSize) { this.pageSize = pageSize; }
    public String getCreditNoteType() { return creditNoteType; }
    public void setCreditNoteType(String creditNoteType) { this.creditNoteType = creditNoteType; }
    public String getBranchName() { return branchName; }
    public void setBranchName(String branchName) { this.branchName = branchName; }
    public String getSellerTinOrNin() { return sellerTinOrNin; }
    public void setSellerTinOrNin(String sellerTinOrNin) { this.sellerTinOrNin = sellerTinOrNin; }
    public String getSellerLegalOrBusinessName() { return sellerLegalOrBusinessName; }
    public void setSellerLegalOrBusinessName(String sellerLegalOrBusinessName) { this.sellerLegalOrBusinessName = sellerLegalOrBusinessName; }
}
