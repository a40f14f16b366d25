package com.pax.dal.exceptions;

/**
 * Stand-in for the PAX terminal SDK's communication error: a code and a message.
 */
public class CommException extends Exception {
    private final int errCode;
    private final String errMsg;

    public CommException(int errCode, String errMsg) {
        super(errMsg);
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
