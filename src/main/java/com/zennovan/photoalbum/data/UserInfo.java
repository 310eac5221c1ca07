package com.zennovan.photoalbum.data;

import org.litepal.crud.LitePalSupport;

/**
 * The signed-in account, kept as a single local row: IsReal (1 = the real account, 0 = the disguise
 * account) and Available (remaining quota in KB, accepted only when the server signed it).
 */
public class UserInfo extends LitePalSupport {
    /**
     * Row id with no setter; LitePal assigns it on the first save.
     */
    private long ID;
    private int IsReal;
    /**
     * In KB, like MyInfo.Available.
     */
    private long Available;

    public long getID() {
        return ID;
    }

    public int getIsReal() {
        return IsReal;
    }

    public void setIsReal(int isReal) {
        this.IsReal = isReal;
    }

    public long getAvailable() {
        return Available;
    }

    public void setAvailable(long available) {
        this.Available = available;
    }
}
