package com.fendabex.adiscope.core.network;

/** An HTTP answer: its status, the converted body of a 2xx, or the error text. */
public class ApiResponse<T> {
    private final int code;
    private final T body;
    private final String errorMessage;

    ApiResponse(int code, T body, String errorMessage) {
        this.code = code;
        this.body = body;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public int getCode() {
        return code;
    }

    public T getBody() {
        return body;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
