/*
 * Carries one VIP order's values from JSON: the price and its token, the order id, and the key and
 * account values for each payment channel. The class only stores them, and each getter hands back
 * the parsed string unchanged.
 */
package com.zennovan.photoalbum.data;

/**
 * A VIP order returned by AXMAddVipOrder (parsed by fastjson). Price is in yuan and signed by
 * MoneyToken; the other fields configure the payment channels.
 */
public class PayInfo {
    /**
     * A string rather than a number, so a value such as "12.00" keeps its trailing zeros;
     * converting it is left to the caller.
     */
    private String Price;
    private String MoneyToken;
    private String OrderID;
    private String PrivateKey;
    private String Partner;
    private String Seller;
    /**
     * The WX-prefixed fields, kept apart from Partner and Seller, configure the WeChat channel,
     * which VipBuyExtInfo.WXPay switches on.
     */
    private String WXPartner;
    private String WXKey;
    private String WXID;

    public String getPrice() {
        return Price;
    }

    public void setPrice(String price) {
        this.Price = price;
    }

    public String getMoneyToken() {
        return MoneyToken;
    }

    public void setMoneyToken(String moneyToken) {
        this.MoneyToken = moneyToken;
    }

    public String getOrderID() {
        return OrderID;
    }

    public void setOrderID(String orderID) {
        this.OrderID = orderID;
    }

    public String getPrivateKey() {
        return PrivateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.PrivateKey = privateKey;
    }

    public String getPartner() {
        return Partner;
    }

    public void setPartner(String partner) {
        this.Partner = partner;
    }

    public String getSeller() {
        return Seller;
    }

    public void setSeller(String seller) {
        this.Seller = seller;
    }

    public String getWXPartner() {
        return WXPartner;
    }

    public void setWXPartner(String wXPartner) {
        this.WXPartner = wXPartner;
    }

    public String getWXKey() {
        return WXKey;
    }

    public void setWXKey(String wXKey) {
        this.WXKey = wXKey;
    }

    public String getWXID() {
        return WXID;
    }

    public void setWXID(String wxid) {
        this.WXID = wxid;
    }
}
