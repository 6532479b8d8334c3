package com.brareno.network.api.model;

import java.util.Map;

/**
 * The platform API's response envelope. result_code "000" means success and value holds the
 * answer; any other code comes with the error_* fields.
 */
public class JsonResult<T> {
    private String resultCode;
    private String resultMsg;
    private String errorHost;
    private String errorMessage;
    private String errorMessageDetail;
    private Map<String, Object> errorParams;
    private String errorTimestamp;
    private T value;
    private transient String respBody;

    public String getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public String getErrorHost() {
        return errorHost;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorMessageDetail() {
        return errorMessageDetail;
    }

    public Map<String, Object> getErrorParams() {
        return errorParams;
    }

    public String getErrorTimestamp() {
        return errorTimestamp;
    }

    public T getValue() {
        return value;
    }

    /** The raw response text this result was parsed from. */
    public String getRespBody() {
        return respBody;
    }

    public void setRespBody(String respBody) {
        this.respBody = respBody;
    }
}
