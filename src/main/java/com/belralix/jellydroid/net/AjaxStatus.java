package com.belralix.jellydroid.net;

/**
 * Result status of a request, holding its status code.
 */
public class AjaxStatus {

    /**
     * Status codes: HTTP success, or negative values for network and parse failures.
     */
    public static final int SUCCESS = 200;
    public static final int NETWORK_ERROR = -101;
    public static final int PARSE_ERROR = -102;
    /**
     * Defaults to 0 until setCode() is called, and 0 matches none of the codes above.
     */
    private int mCode;

    public void setCode(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
