/*
 * Gathers the parts of a T109 invoice body, which ApiServlet reads with Jackson and passes to
 * T109Service.sendInvoice. Each part stays null when its key is missing.
 */
package com.privanor.dto;

import java.util.List;

/**
 * T109 invoice upload request: seller, basic information, buyer, goods lines, tax details and summary.
 */
public class InvoiceRequest {
    private SellerDetails sellerDetails;
    private BasicInformation basicInformation;
    private BuyerDetails buyerDetails;
    /**
     * Goods lines use InvoiceItem, whose wire keys differ from some of its field names.
     */
    private List<InvoiceItem> goodsDetails;
    /**
     * These are the top-level TaxDetail and Summary with string amounts, not the nested double
     * versions that CreditNoteRequest uses, so rows cannot be moved between the two requests.
     */
    private List<TaxDetail> taxDetails;
    private Summary summary;

    public SellerDetails getSellerDetails() { return sellerDetails; }
    public void setSellerDetails(SellerDetails sellerDetails) { this.sellerDetails = sellerDetails; }
    public BasicInformation getBasicInformation() { return basicInformation; }
    public void setBasicInformation(BasicInformation basicInformation) { this.basicInformation = basicInformation; }
    public BuyerDetails getBuyerDetails() { return buyerDetails; }
    public void setBuyerDetails(BuyerDetails buyerDetails) { this.buyerDetails = buyerDetails; }
    public List<InvoiceItem> getGoodsDetails() { return goodsDetails; }
    public void setGoodsDetails(List<InvoiceItem> goodsDetails) { this.goodsDetails = goodsDetails; }
    public List<TaxDetail> getTaxDetails() { return taxDetails; }
    public void setTaxDetails(List<TaxDetail> taxDetails) { this.taxDetails = taxDetails; }
    public Summary getSummary() { return summary; }
    public void setSummary(Summary summary) { this.summary = summary; }
}
