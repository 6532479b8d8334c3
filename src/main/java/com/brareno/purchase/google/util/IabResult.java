package com.brareno.purchase.google.util;

/**
 * The outcome of a billing call: the billing response (0 is success; negative values are this
 * helper's own) and a message.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message == null || message.trim().isEmpty() ? IabHelper.getResponseDesc(response)
                : message + " (response: " + IabHelper.getResponseDesc(response) + ")";
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
