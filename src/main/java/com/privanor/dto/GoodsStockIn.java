/*
 * Header values for a stock-in operation, stored as eleven text fields. Each field is public and
 * also has a getter and setter. Both routes read and write the same storage, so a direct
 * assignment and a setter call are interchangeable.
 */
package com.privanor.dto;

/**
 * Stock-in header/metadata.
 */
public class GoodsStockIn {
    /**
     * The fields are public, so code can change them without going through the setters below.
     */
    public String operationType;
    public String supplierTin;
    public String supplierName;
    public String adjustType;
    public String remarks;
    public String stockInDate;
    public String stockInType;
    public String productionBatchNo;
    public String productionDate;
    /**
     * The two flag-like values are Strings rather than booleans, so any text, or null, can be
     * stored.
     */
    public String rollBackIfError;
    public String isCheckBatchNo;

    public String getOperationType() { return operationType; }
    public void setOperationType(String operationType) { this.operationType = operationType; }
    public String getSupplierTin() { return supplierTin; }
    public void setSupplierTin(String supplierTin) { this.supplierTin = supplierTin; }
    public String getSupplierName() { return supplierName; }
    public void setSupplierName(String supplierName) { this.supplierName = supplierName; }
    public String getAdjustType() { return adjustType; }
    public void setAdjustType(String adjustType) { this.adjustType = adjustType; }
    public String getRemarks() { return remarks; }
    public void setRemarks(String remarks) { this.remarks = remarks; }
    public String getStockInDate() { return stockInDate; }
    public void setStockInDate(String stockInDate) { this.stockInDate = stockInDate; }
    public String getStockInType() { return stockInType; }
    public void setStockInType(String stockInType) { this.stockInType = stockInType; }
    public String getProductionBatchNo() { return productionBatchNo; }
    public void setProductionBatchNo(String productionBatchNo) { this.productionBatchNo = productionBatchNo; }
    public String getProductionDate() { return productionDate; }
    public void setProductionDate(String productionDate) { this.productionDate = productionDate; }
    public String getRollBackIfError() { return rollBackIfError; }
    public void setRollBackIfError(String rollBackIfError) { this.rollBackIfError = rollBackIfError; }
    public String getIsCheckBatchNo() { return isCheckBatchNo; }
    public void setIsCheckBatchNo(String isCheckBatchNo) { this.isCheckBatchNo = isCheckBatchNo; }
}
