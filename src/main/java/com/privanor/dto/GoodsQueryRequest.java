/*
 * Holds the filters and paging of a T127 goods query as strings. ApiServlet fills it from the JSON
 * body and hands it to T127Service.queryGoods, and any key the client omits stays null. Each
 * getter returns what the matching setter stored.
 */
package com.privanor.dto;

/**
 * T127 goods and services query request.
 */
public class GoodsQueryRequest {
    private String goodsCode;
    private String goodsName;
    private String commodityCategoryName;
    /**
     * Paging values are text, so nothing here checks that they are numeric or positive; a pageNo
     * of "0" or "abc" is stored unchanged.
     */
    private String pageNo;
    private String pageSize;
    private String branchId;
    /**
     * tin and branchId are strings, which keeps any leading zeros intact.
     */
    private String tin;
    private String serviceMark;
    private String haveExciseTax;
    /**
     * Start and end dates are unparsed text, and nothing here checks that the start comes before
     * the end.
     */
    private String startDate;
    private String endDate;
    /**
     * The keyword, type and flag fields are all optional strings, and this class enforces no
     * allowed values for them.
     */
    private String combineKeywords;
    private String goodsTypeCode;
    private String queryType;

    public String getGoodsCode() { return goodsCode; }
    public void setGoodsCode(String goodsCode) { this.goodsCode = goodsCode; }
    public String getGoodsName() { return goodsName; }
    public void setGoodsName(String goodsName) { this.goodsName = goodsName; }
    public String getCommodityCategoryName() { return commodityCategoryName; }
    public void setCommodityCategoryName(String commodityCategoryName) { this.commodityCategoryName = commodityCategoryName; }
    public String getPageNo() { return pageNo; }
    public void setPageNo(String pageNo) { this.pageNo = pageNo; }
    public String getPageSize() { return pageSize; }
    public void setPageSize(String pageSize) { this.pageSize = pageSize; }
    public String getBranchId() { return branchId; }
    public void setBranchId(String branchId) { this.branchId = branchId; }
    public String getTin() { return tin; }
    public void setTin(String tin) { this.tin = tin; }
    public String getServiceMark() { return serviceMark; }
    public void setServiceMark(String serviceMark) { this.serviceMark = serviceMark; }
    public String getHaveExciseTax() { return haveExciseTax; }
    public void setHaveExciseTax(String haveExciseTax) { this.haveExciseTax = haveExciseTax; }
    public String getStartDate() { return startDate; }
    public void setStartDate(String startDate) { this.startDate = startDate; }
    public String getEndDate() { return endDate; }
    public void setEndDate(String endDate) { this.endDate = endDate; }
    public String getCombineKeywords() { return combineKeywords; }
    public void setCombineKeywords(String combineKeywords) { this.combineKeywords = combineKeywords; }
    public String getGoodsTypeCode() { return goodsTypeCode; }
    public void setGoodsTypeCode(String goodsTypeCode) { this.goodsTypeCode = goodsTypeCode; }
    public String getQueryType() { return queryType; }
    public void setQueryType(String queryType) { this.queryType = queryType; }
}
