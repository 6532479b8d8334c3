/*
 * Failure reported by the API server itself, carrying the server's result code and message plus
 * error details such as host, message, detail text, parameters and timestamp. It is built from a
 * parsed JsonResult or from a bare code and optional message. getErrorValue adds these fields to
 * the base error JSON for reporting, and PPNetwork rethrows this exception unchanged so they reach
 * callers.
 */
package com.brareno.network.exception;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brareno.base.exception.PPException;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.network.api.model.JsonResult;

import java.io.Serializable;
import java.util.Map;

public class PPApiException extends PPException implements Serializable {

    private static final String PP_API_ERR_UNKNOWN = "999";
    /**
     * Passed to PPException as the category for every API error, alongside the server's own result
     * code.
     */
    private static final int PP_ERROR_CODE_REQUEST = 300;

    private String mResultCode;
    private String mResultMsg;
    private String mErrorHost;
    private String mErrorMessage;
    private String mErrorMessageDetail;
    private Map<String, Object> mErrorParams;
    private String mErrorTimestamp;
    private String mRespBody;

    public PPApiException(final String resultCode) {
        super(PP_ERROR_CODE_REQUEST);
        this.mResultCode = resultCode;
    }

    public PPApiException(final String resultCode, final String resultMsg) {
        super(PP_ERROR_CODE_REQUEST);
        this.mResultCode = resultCode;
        this.mResultMsg = resultMsg;
    }

    public PPApiException(final JsonResult<?> responseJson) {
        super(PP_ERROR_CODE_REQUEST);
        // A null response still yields an exception, with only the fixed unknown code 999 set and
        // every other field null.
        if (responseJson != null) {
            this.mResultCode = responseJson.getResultCode();
            this.mResultMsg = responseJson.getResultMsg();
            this.mErrorHost = responseJson.getErrorHost();
            this.mErrorMessage = responseJson.getErrorMessage();
            this.mErrorMessageDetail = responseJson.getErrorMessageDetail();
            this.mErrorParams = responseJson.getErrorParams();
            this.mErrorTimestamp = responseJson.getErrorTimestamp();
            this.mRespBody = responseJson.getRespBody();
        } else {
            this.mResultCode = PP_API_ERR_UNKNOWN;
        }
    }

    @Override
    public JsonObject getErrorValue() {
        JsonObject errorResult = super.getErrorValue();
        errorResult.addProperty("result_code", mResultCode);
        errorResult.addProperty("result_msg", mResultMsg);
        errorResult.addProperty("error_host", mErrorHost);
        errorResult.addProperty("error_message", mErrorMessage);
        errorResult.addProperty("error_message_detail", mErrorMessageDetail);
        // The map is serialized to a JSON string by Gson and parsed back into a tree, so it is
        // nested as an object rather than quoted text; a null map becomes JSON null.
        errorResult.add("error_params", new JsonParser().parse(PPGsonManager.getInstance().toJson(mErrorParams)));
        errorResult.addProperty("error_timestamp", mErrorTimestamp);
        // The raw response body is kept for getRespBody but is not part of this JSON.
        return errorResult;
    }

    public String getResultCode() {
        return mResultCode;
    }

    public String getResultMsg() {
        return mResultMsg;
    }

    public String getErrorHost() {
        return mErrorHost;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public String getErrorMessageDetail() {
        return mErrorMessageDetail;
    }

    public Map<String, Object> getErrorParams() {
        return mErrorParams;
    }

    public String getErrorTimestamp() {
        return mErrorTimestamp;
    }

    public String getRespBody() {
        return mRespBody;
    }

}
