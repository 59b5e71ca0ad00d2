/*
 * Holds seller identity and contact values as strings. InvoiceRequest and CreditNoteRequest both
 * embed it, so adding or renaming a field here changes the JSON of both calls.
 */
package com.privanor.dto;

/**
 * Seller details.
 */
public class SellerDetails {
    /**
     * tin stays a string, so leading zeros survive, and no length or digit check happens here.
     */
    private String tin;
    private String ninBrn;
    private String legalName;
    private String businessName;
    private String address;
    private String mobilePhone;
    private String emailAddress;
    /**
     * referenceNo, like the contact fields, is free text stored exactly as sent; an absent key
     * leaves it null.
     */
    private String referenceNo;

    public String getTin() { return tin; }
    public void setTin(String tin) { this.tin = tin; }
    public String getNinBrn() { return ninBrn; }
    public void setNinBrn(String ninBrn) { this.ninBrn = ninBrn; }
    public String getLegalName() { return legalName; }
    public void setLegalName(String legalName) { this.legalName = legalName; }
    public String getBusinessName() { return businessName; }
    public void setBusinessName(String businessName) { this.businessName = businessName; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getMobilePhone() { return mobilePhone; }
    public void setMobilePhone(String mobilePhone) { this.mobilePhone = mobilePhone; }
    public String getEmailAddress() { return emailAddress; }
    public void setEmailAddress(String emailAddress) { this.emailAddress = emailAddress; }
    public String getReferenceNo() { return referenceNo; }
    public void setReferenceNo(String referenceNo) { this.referenceNo = referenceNo; }
}
