/*
 * Product data for upload or update, held as fifteen text fields. Each field is public and also
 * has a getter and setter over the same storage. No field is checked, converted or derived from
 * another.
 */
package com.privanor.dto;

/**
 * Product upload/update data.
 */
public class ProductDto {
    public String goodsName;
    public String goodsCode;
    public String measureUnit;
    /**
     * The price is a String, so no numeric format or currency pairing is enforced here.
     */
    public String unitPrice;
    public String currency;
    public String commodityCategoryId;
    /**
     * Yes/no-style values such as this one and havePieceUnit are Strings, so they accept any text
     * or null.
     */
    public String haveExciseTax;
    public String description;
    public String stockPrewarning;
    /**
     * Nothing here ties the piece unit fields to havePieceUnit, and each piece field is set
     * independently.
     */
    public String pieceMeasureUnit;
    public String havePieceUnit;
    public String pieceUnitPrice;
    /**
     * Both scaled values are text, and neither is computed from the other.
     */
    public String packageScaledValue;
    public String pieceScaledValue;
    public String exciseDutyCode;

    public String getGoodsName() { return goodsName; }
    public void setGoodsName(String goodsName) { this.goodsName = goodsName; }
    public String getGoodsCode() { return goodsCode; }
    public void setGoodsCode(String goodsCode) { this.goodsCode = goodsCode; }
    public String getMeasureUnit() { return measureUnit; }
    public void setMeasureUnit(String measureUnit) { this.measureUnit = measureUnit; }
    public String getUnitPrice() { return unitPrice; }
    public void setUnitPrice(String unitPrice) { this.unitPrice = unitPrice; }
    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }
    public String getCommodityCategoryId() { return commodityCategoryId; }
    public void setCommodityCategoryId(String commodityCategoryId) { this.commodityCategoryId = commodityCategoryId; }
    public String getHaveExciseTax() { return haveExciseTax; }
    public void setHaveExciseTax(String haveExciseTax) { this.haveExciseTax = haveExciseTax; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getStockPrewarning() { return stockPrewarning; }
    public void setStockPrewarning(String stockPrewarning) { this.stockPrewarning = stockPrewarning; }
    public String getPieceMeasureUnit() { return pieceMeasureUnit; }
    public void setPieceMeasureUnit(String pieceMeasureUnit) { this.pieceMeasureUnit = pieceMeasureUnit; }
    public String getHavePieceUnit() { return havePieceUnit; }
    public void setHavePieceUnit(String havePieceUnit) { this.havePieceUnit = havePieceUnit; }
    public String getPieceUnitPrice() { return pieceUnitPrice; }
    public void setPieceUnitPrice(String pieceUnitPrice) { this.pieceUnitPrice = pieceUnitPrice; }
    public String getPackageScaledValue() { return packageScaledValue; }
    public void setPackageScaledValue(String packageScaledValue) { this.packageScaledValue = packageScaledValue; }
    public String getPieceScaledValue() { return pieceScaledValue; }
    public void setPieceScaledValue(String pieceScaledValue) { this.pieceScaledValue = pieceScaledValue; }
    public String getExciseDutyCode() { return exciseDutyCode; }
    public void setExciseDutyCode(String exciseDutyCode) { this.exciseDutyCode = exciseDutyCode; }
}
