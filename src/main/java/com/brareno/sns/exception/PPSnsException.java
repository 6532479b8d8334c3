/*
 * Exception for social provider failures with a fixed error code of 600 and the provider that
 * failed. Its JSON error value adds the provider's enum name under "sns_provider".
 */
package com.brareno.sns.exception;

import com.google.gson.JsonObject;
import com.brareno.base.exception.PPException;
import com.brareno.sns.model.SnsProvider;

import java.io.Serializable;

public class PPSnsException extends PPException implements Serializable {

    private static final int PP_ERROR_CODE_REQUEST = 600;

    private SnsProvider mSnsProvider;

    public PPSnsException(SnsProvider snsProvider, String message) {
        super(PP_ERROR_CODE_REQUEST, message);

        mSnsProvider = snsProvider;
    }

    public PPSnsException(SnsProvider snsProvider, String message, Throwable cause) {
        super(PP_ERROR_CODE_REQUEST, message, cause);

        mSnsProvider = snsProvider;
    }

    public SnsProvider getSnsProvider() {
        return mSnsProvider;
    }

    @Override
    public JsonObject getErrorValue() {
        JsonObject errorResult = super.getErrorValue();
        // A null provider makes this throw NullPointerException when the error value is built.
        errorResult.addProperty("sns_provider", mSnsProvider.name());

        return errorResult;
    }
}
