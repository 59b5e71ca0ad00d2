/*
 * Models one goods line of a T109 invoice body, read and written by Jackson. Every value, amounts
 * included, is held as a string, so numbers pass through exactly as the client wrote them.
 * InvoiceRequest holds a list of these. Four Java fields carry a different JSON key through
 * @JsonProperty, so the Java names and the wire names must not be confused.
 */
package com.privanor.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Invoice goods line. Four fields carry their wire names: item, qty, total and unitOfMeasure.
 */
public class InvoiceItem {
    /**
     * On the wire the property is item: Jackson links this annotated field with getItemName and
     * setItemName, so a body must use item, and a key named itemName matches no property.
     */
    @JsonProperty("item")
    private String itemName;
    private String itemCode;
    /**
     * unit travels as unitOfMeasure and quantity as qty. If these fields are renamed, the
     * annotation must be kept, or the JSON key changes with the field name.
     */
    @JsonProperty("unitOfMeasure")
    private String unit;
    @JsonProperty("qty")
    private String quantity;
    private String unitPrice;
    /**
     * totalPrice travels as total. Because it is text, nothing here checks that it equals qty
     * times unitPrice; 2 times 5900 gives 11800 only if the client sends that.
     */
    @JsonProperty("total")
    private String totalPrice;
    private String taxRate;
    private String tax;
    private String orderNumber;
    /**
     * discountFlag and discountTotal are separate strings, and nothing here ties a flag value to
     * whether a discount amount is present.
     */
    private String discountFlag;
    private String discountTotal;
    private String deemedFlag;
    private String goodsCategoryId;
    /**
     * The excise fields are plain text passed through. Unlike in CreditNoteGoodsDetail, exciseTax
     * here is a string, not a double.
     */
    private String exciseFlag;
    private String categoryId;
    private String categoryName;
    private String exciseRate;
    private String exciseRule;
    private String exciseTax;
    private String exciseRateName;
    private String exciseCurrency;
    private String exciseUnit;
    private String stick;

    public String getItemName() { return itemName; }
    public void setItemName(String itemName) { this.itemName = itemName; }
    public String getItemCode() { return itemCode; }
    public void setItemCode(String itemCode) { this.itemCode = itemCode; }
    public String getUnit() { return unit; }
    public void setUnit(String unit) { this.unit = unit; }
    public String getQuantity() { return quantity; }
    public void setQuantity(String quantity) { this.quantity = quantity; }
    public String getUnitPrice() { return unitPrice; }
    public void setUnitPrice(String unitPrice) { this.unitPrice = unitPrice; }
    public String getTotalPrice() { return totalPrice; }
    public void setTotalPrice(String totalPrice) { this.totalPrice = totalPrice; }
    public String getTaxRate() { return taxRate; }
    public void setTaxRate(String taxRate) { this.taxRate = taxRate; }
    public String getTax() { return tax; }
    public void setTax(String tax) { this.tax = tax; }
    public String getOrderNumber() { return orderNumber; }
    public void setOrderNumber(String orderNumber) { this.orderNumber = orderNumber; }
    public String getDiscountFlag() { return discountFlag; }
    public void setDiscountFlag(String discountFlag) { this.discountFlag = discountFlag; }
    public String getDiscountTotal() { return discountTotal; }
    public void setDiscountTotal(String discountTotal) { this.discountTotal = discountTotal; }
    public String getDeemedFlag() { return deemedFlag; }
    public void setDeemedFlag(String deemedFlag) { this.deemedFlag = deemedFlag; }
    public String getGoodsCategoryId() { return goodsCategoryId; }
    public void setGoodsCategoryId(String goodsCategoryId) { this.goodsCategoryId = goodsCategoryId; }
    public String getExciseFlag() { return exciseFlag; }
    public void setExciseFlag(String exciseFlag) { this.exciseFlag = exciseFlag; }
    public String getCategoryId() { return categoryId; }
    public void setCategoryId(String categoryId) { this.categoryId = categoryId; }
    public String getCategoryName() { return categoryName; }
    public void setCategoryName(String categoryName) { this.categoryName = categoryName; }
    public String getExciseRate() { return exciseRate; }
    public void setExciseRate(String exciseRate) { this.exciseRate = exciseRate; }
    public String getExciseRule() { return exciseRule; }
    public void setExciseRule(String exciseRule) { this.exciseRule = exciseRule; }
    public String getExciseTax() { return exciseTax; }
    public void setExciseTax(String exciseTax) { this.exciseTax = exciseTax; }
    public String getExciseRateName() { return exciseRateName; }
    public void setExciseRateName(String exciseRateName) { this.exciseRateName = exciseRateName; }
    public String getExciseCurrency() { return exciseCurrency; }
    public void setExciseCurrency(String exciseCurrency) { this.exciseCurrency = exciseCurrency; }
    public String getExciseUnit() { return exciseUnit; }
    public void setExciseUnit(String exciseUnit) { this.exciseUnit = exciseUnit; }
    public String getStick() { return stick; }
    public void setStick(String stick) { this.stick = stick; }
}
