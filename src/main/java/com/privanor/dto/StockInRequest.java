/*
 * Pairs one stock-in header with its list of line items. Both fields are public as well as having
 * accessors.
 */
package com.privanor.dto;

import java.util.List;

/**
 * Stock-in request: header plus line items.
 */
public class StockInRequest {
    public GoodsStockIn goodsStockIn;
    public List<GoodsStockInItem> goodsStockInItem;

    public GoodsStockIn getGoodsStockIn() { return goodsStockIn; }
    public void setGoodsStockIn(GoodsStockIn goodsStockIn) { this.goodsStockIn = goodsStockIn; }
    public List<GoodsStockInItem> getGoodsStockInItem() { return goodsStockInItem; }
    /**
     * Stores the caller's list reference itself, so later changes to that list are visible here.
     * Null is accepted.
     */
    public void setGoodsStockInItem(List<GoodsStockInItem> goodsStockInItem) { this.goodsStockInItem = goodsStockInItem; }
}
