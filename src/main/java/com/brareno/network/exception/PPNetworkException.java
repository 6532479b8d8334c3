/*
 * Transport-level failure: either an HTTP response error with its status code and error body
 * stream, or any other throwable wrapped by PPNetwork. getErrorValue adds the error body text to
 * the base error JSON when a stream is present.
 */
package com.brareno.network.exception;

import com.google.gson.JsonObject;
import com.brareno.base.exception.PPException;
import com.brareno.base.util.PPStreamUtil;

import java.io.InputStream;
import java.io.Serializable;

public class PPNetworkException extends PPException implements Serializable {

    private static final int PP_ERROR_CODE_REQUEST = 200;
    private int mResponseCode;
    /**
     * Transient because a stream cannot be serialized; after deserialization it is null and the
     * body is no longer reported.
     */
    private transient InputStream mErrorStream;

    public PPNetworkException(int responseCode, InputStream errorStream) {
        super(PP_ERROR_CODE_REQUEST, "Http Request Error");
        this.mResponseCode = responseCode;
        this.mErrorStream = errorStream;
    }

    public PPNetworkException(Throwable e) {
        // Wrapped failures keep response code 0 and have no error stream.
        super(PP_ERROR_CODE_REQUEST, e.getMessage(), e);
    }

    @Override
    public JsonObject getErrorValue() {
        JsonObject errorResult = super.getErrorValue();
        if (mErrorStream != null) {
            try {
                // Reading consumes the stream, so the body text is only available from this call,
                // not again from getErrorStream.
                errorResult.addProperty("response_message", PPStreamUtil.readStreamToString(mErrorStream));
            } catch (Exception e) {
                // unreadable error body is left out of the result
            }
        }
        return errorResult;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public InputStream getErrorStream() {
        return mErrorStream;
    }

}
