/*
 * Mutable holder for six buyer text values, each read and written through a plain getter and
 * setter pair. Nothing is checked or converted, and an unset value reads back as null.
 */
package com.privanor.dto;

/**
 * Buyer details: buyerTin, buyerName, buyerLegalName, buyerAddress, buyerType, deliveryTermsCode.
 */
public class BuyerDetails {
    /**
     * Every field is a String kept exactly as set, codes and type included.
     */
    private String buyerTin;
    private String buyerName;
    private String buyerLegalName;
    private String buyerAddress;
    private String buyerType;
    private String deliveryTermsCode;

    public String getBuyerTin() { return buyerTin; }
    public void setBuyerTin(String buyerTin) { this.buyerTin = buyerTin; }
    public String getBuyerName() { return buyerName; }
    public void setBuyerName(String buyerName) { this.buyerName = buyerName; }
    public String getBuyerLegalName() { return buyerLegalName; }
    public void setBuyerLegalName(String buyerLegalName) { this.buyerLegalName = buyerLegalName; }
    public String getBuyerAddress() { return buyerAddress; }
    public void setBuyerAddress(String buyerAddress) { this.buyerAddress = buyerAddress; }
    public String getBuyerType() { return buyerType; }
    public void setBuyerType(String buyerType) { this.buyerType = buyerType; }
    public String getDeliveryTermsCode() { return deliveryTermsCode; }
    public void setDeliveryTermsCode(String deliveryTermsCode) { this.deliveryTermsCode = deliveryTermsCode; }
}
