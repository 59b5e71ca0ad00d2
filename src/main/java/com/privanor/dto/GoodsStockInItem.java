package com.privanor.dto;

/**
 * Stock-in line item.
 */
public class GoodsStockInItem {
    /**
     * One stock-in line, with eight text fields that can be reached directly or through the
     * matching accessors.
     */
    public String commodityGoodsId;
    public String goodsCode;
    public String measureUnit;
    /**
     * Quantities and price are kept as text, so no parsing, rounding or range check happens in
     * this class.
     */
    public String quantity;
    public String unitPrice;
    public String lossQuantity;
    public String originalQuantity;
    public String fuelTankId;

    public String getCommodityGoodsId() { return commodityGoodsId; }
    public void setCommodityGoodsId(String commodityGoodsId) { this.commodityGoodsId = commodityGoodsId; }
    public String getGoodsCode() { return goodsCode; }
    public void setGoodsCode(String goodsCode) { this.goodsCode = goodsCode; }
    public String getMeasureUnit() { return measureUnit; }
    public void setMeasureUnit(String measureUnit) { this.measureUnit = measureUnit; }
    public String getQuantity() { return quantity; }
    public void setQuantity(String quantity) { this.quantity = quantity; }
    public String getUnitPrice() { return unitPrice; }
    public void setUnitPrice(String unitPrice) { this.unitPrice = unitPrice; }
    public String getLossQuantity() { return lossQuantity; }
    public void setLossQuantity(String lossQuantity) { this.lossQuantity = lossQuantity; }
    public String getOriginalQuantity() { return originalQuantity; }
    public void setOriginalQuantity(String originalQuantity) { this.originalQuantity = originalQuantity; }
    public String getFuelTankId() { return fuelTankId; }
    public void setFuelTankId(String fuelTankId) { this.fuelTankId = fuelTankId; }
}
