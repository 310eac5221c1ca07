/*
 * Holds the account summary as a flat set of JSON-mapped fields: quota and its token, VIP status
 * and texts, promotion links and share settings. Nothing here is computed or checked. Each setter,
 * which lets the parser fill the object, stores its value unchanged, and each getter returns it as
 * is.
 */
package com.zennovan.photoalbum.data;

/**
 * The account summary returned by XMGetMeCount (parsed by fastjson). Percent is the used share of
 * the quota (0..1); Available is in KB and signed by AvailableToken; UserID2 > 0 when a disguise
 * account exists.
 */
public class MyInfo {
    /**
     * An int flag that reads 0 when the key is missing, as every primitive field here does.
     */
    private int IsExpired;
    /**
     * In KB, so 1048576 means 1 GB; as a long it holds values past the roughly 2 TB an int of KB
     * could reach.
     */
    private long Available;
    /**
     * The token that goes with Available; this class stores it only and checks nothing.
     */
    private String AvailableToken;
    private String PhoneNumber;
    private int IsReal;
    private String Des1;
    private String Des2;
    private String UserVipDes;
    private String ExpiredDes;
    /**
     * A string as sent, not parsed into a date.
     */
    private String UserVipEnd;
    /**
     * A fraction, not a percent: 0.25 means a quarter of the quota is used; multiply by 100 for
     * display.
     */
    private double Percent;
    private int UserVip;
    private String BuyDes;
    private int IsRenew;
    private String Pic;
    private String Url;
    private String Url2;
    /**
     * Reads 0 when absent, and the disguise-account test is a > 0 comparison, so a negative value
     * also counts as none.
     */
    private long UserID2;
    /**
     * Title and link used when sharing, both kept as plain strings.
     */
    private String ShareTitle;
    private String ShareUrl;

    public int getIsExpired() {
        return IsExpired;
    }

    public void setIsExpired(int isExpired) {
        this.IsExpired = isExpired;
    }

    public long getAvailable() {
        return Available;
    }

    public void setAvailable(long available) {
        this.Available = available;
    }

    public String getAvailableToken() {
        return AvailableToken;
    }

    public void setAvailableToken(String availableToken) {
        this.AvailableToken = availableToken;
    }

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.PhoneNumber = phoneNumber;
    }

    public int getIsReal() {
        return IsReal;
    }

    public void setIsReal(int isReal) {
        this.IsReal = isReal;
    }

    public String getDes1() {
        return Des1;
    }

    public void setDes1(String des1) {
        this.Des1 = des1;
    }

    public String getDes2() {
        return Des2;
    }

    public void setDes2(String des2) {
        this.Des2 = des2;
    }

    public String getUserVipDes() {
        return UserVipDes;
    }

    public void setUserVipDes(String userVipDes) {
        this.UserVipDes = userVipDes;
    }

    public String getExpiredDes() {
        return ExpiredDes;
    }

    public void setExpiredDes(String expiredDes) {
        this.ExpiredDes = expiredDes;
    }

    public String getUserVipEnd() {
        return UserVipEnd;
    }

    public void setUserVipEnd(String userVipEnd) {
        this.UserVipEnd = userVipEnd;
    }

    public double getPercent() {
        return Percent;
    }

    public void setPercent(double percent) {
        this.Percent = percent;
    }

    public int getUserVip() {
        return UserVip;
    }

    public void setUserVip(int userVip) {
        this.UserVip = userVip;
    }

    public String getBuyDes() {
        return BuyDes;
    }

    public void setBuyDes(String buyDes) {
        this.BuyDes = buyDes;
    }

    public int getIsRenew() {
        return IsRenew;
    }

    public void setIsRenew(int isRenew) {
        this.IsRenew = isRenew;
    }

    public String getPic() {
        return Pic;
    }

    public void setPic(String pic) {
        this.Pic = pic;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String url) {
        this.Url = url;
    }

    public String getUrl2() {
        return Url2;
    }

    public void setUrl2(String url2) {
        this.Url2 = url2;
    }

    public long getUserID2() {
        return UserID2;
    }

    public void setUserID2(long userID2) {
        this.UserID2 = userID2;
    }

    public String getShareTitle() {
        return ShareTitle;
    }

    public void setShareTitle(String shareTitle) {
        this.ShareTitle = shareTitle;
    }

    public String getShareUrl() {
        return ShareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.ShareUrl = shareUrl;
    }
}
