/*
 * Runtime exception carrying an integer error code and a message, whose getMessage renders both as
 * JSON shaped like {"response_code": code, "value": {"error_message": msg}}. Subclasses add fields
 * to the "value" object by overriding getErrorValue, which getMessage calls on every call.
 */
package com.brareno.base.exception;

import com.google.gson.JsonObject;

import java.io.Serializable;

public class PPException extends RuntimeException implements Serializable {
    /**
     * Stays -1 when a constructor takes no code, as the message-and-cause form does.
     */
    protected int mErrorCode = -1;
    protected String mErrorMsg;

    public PPException(int errorCode) {
        mErrorCode = errorCode;
    }

    public PPException(int errorCode, String errorMsg) {
        super(errorMsg);
        mErrorCode = errorCode;
        mErrorMsg = errorMsg;
    }

    public PPException(int errorCode, String errorMsg, Throwable cause) {
        super(errorMsg, cause);
        mErrorCode = errorCode;
        mErrorMsg = errorMsg;
    }

    public PPException(int errorCode, Throwable cause) {
        super(cause);
        mErrorCode = errorCode;
        // cause must not be null here, since its message is read directly.
        mErrorMsg = cause.getMessage();
    }

    public PPException(String errorMsg, Throwable cause) {
        super(errorMsg, cause);
        mErrorMsg = errorMsg;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMsg() {
        return mErrorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        mErrorMsg = errorMsg;
    }

    @Override
    public String getMessage() {
        JsonObject errorResult = new JsonObject();
        errorResult.addProperty("response_code", mErrorCode);
        errorResult.add("value", getErrorValue());
        return errorResult.toString();
    }

    public JsonObject getErrorValue() {
        JsonObject errorResult = new JsonObject();
        errorResult.addProperty("error_message", mErrorMsg);
        return errorResult;
    }
}
