/*
 * Stand-in for the platform SDK (com.dorrevik), which cannot be had: an error answer of the SDK,
 * a code and a message.
 */
package com.dorrevik;

public class DorrevikError {

    /** The user closed the sign-in dialog without signing in. */
    public static final int LOGIN_CANCELLED = 1001;
    /** The order was not paid. */
    public static final int PAYMENT_NOT_PAID = 2001;

    private final int mErrorCode;
    private final String mErrorMessage;

    public DorrevikError(int code, String message) {
        mErrorCode = code;
        mErrorMessage = message;
    }

    public int getMErrorCode() {
        return mErrorCode;
    }

    public String getMErrorMessage() {
        return mErrorMessage;
    }
}
