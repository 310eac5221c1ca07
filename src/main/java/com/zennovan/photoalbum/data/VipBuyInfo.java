/*
 * Holds one set of membership purchase values as plain strings, with a getter and setter pair per
 * field and no checks or conversion. Amounts, prices, days and storage figures stay text, so
 * callers parse them themselves, and every setter stores null or any string unchanged.
 */
package com.zennovan.photoalbum.data;

/**
 * A new instance has all twelve fields null, and only the setters fill them, so a getter returns
 * null for any field never set.
 */
public class VipBuyInfo {
    private String Amount;

    private String BuyStorage;

    private String Days;

    private String NowStorage;

    private String Storage;

    private String UserVipEnd;

    private String VipID;

    private String VipPrice;

    private String VipSale;

    private String VipSummary;

    private String VipTitle;

    private String VipVision;

    public String getAmount() {
        return Amount;
    }

    public void setAmount(String amount) {
        this.Amount = amount;
    }

    public String getBuyStorage() {
        return BuyStorage;
    }

    public void setBuyStorage(String buyStorage) {
        this.BuyStorage = buyStorage;
    }

    public String getDays() {
        return Days;
    }

    public void setDays(String days) {
        this.Days = days;
    }

    public String getNowStorage() {
        return NowStorage;
    }

    public void setNowStorage(String nowStorage) {
        this.NowStorage = nowStorage;
    }

    public String getStorage() {
        return Storage;
    }

    public void setStorage(String storage) {
        this.Storage = storage;
    }

    public String getUserVipEnd() {
        return UserVipEnd;
    }

    public void setUserVipEnd(String userVipEnd) {
        this.UserVipEnd = userVipEnd;
    }

    public String getVipID() {
        return VipID;
    }

    public void setVipID(String vipID) {
        this.VipID = vipID;
    }

    /**
     * Price and sale are kept as separate strings; nothing here relates them to each other or
     * checks their format.
     */
    public String getVipPrice() {
        return VipPrice;
    }

    public void setVipPrice(String vipPrice) {
        this.VipPrice = vipPrice;
    }

    public String getVipSale() {
        return VipSale;
    }

    public void setVipSale(String vipSale) {
        this.VipSale = vipSale;
    }

    public String getVipSummary() {
        return VipSummary;
    }

    public void setVipSummary(String vipSummary) {
        this.VipSummary = vipSummary;
    }

    public String getVipTitle() {
        return VipTitle;
    }

    public void setVipTitle(String vipTitle) {
        this.VipTitle = vipTitle;
    }

    public String getVipVision() {
        return VipVision;
    }

    public void setVipVision(String vipVision) {
        this.VipVision = vipVision;
    }
}
