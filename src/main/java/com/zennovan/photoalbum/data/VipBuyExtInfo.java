package com.zennovan.photoalbum.data;

/**
 * The "ext" object of the VIP plan list (parsed by fastjson). WXPay 1 allows WeChat pay, IsSVIP 1
 * shows the tab bar, DefaultID is the list index of the preselected plan.
 */
public class VipBuyExtInfo {
    private int WXPay;
    private int IsSVIP;
    /**
     * A list index, not a plan id: 0 preselects the first plan. Check it against the list size
     * before use.
     */
    private int DefaultID;
    /**
     * Des2 to Des4 are display texts, passed on as sent.
     */
    private String Des2;
    private String Des3;
    private String Des4;

    public int getWXPay() {
        return WXPay;
    }

    public void setWXPay(int wXPay) {
        this.WXPay = wXPay;
    }

    public int getIsSVIP() {
        return IsSVIP;
    }

    public void setIsSVIP(int isSVIP) {
        this.IsSVIP = isSVIP;
    }

    public int getDefaultID() {
        return DefaultID;
    }

    public void setDefaultID(int defaultID) {
        this.DefaultID = defaultID;
    }

    public String getDes2() {
        return Des2;
    }

    public void setDes2(String des2) {
        this.Des2 = des2;
    }

    public String getDes3() {
        return Des3;
    }

    public void setDes3(String des3) {
        this.Des3 = des3;
    }

    public String getDes4() {
        return Des4;
    }

    public void setDes4(String des4) {
        this.Des4 = des4;
    }
}
