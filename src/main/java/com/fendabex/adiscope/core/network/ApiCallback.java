package com.fendabex.adiscope.core.network;

/** Answer of an enqueued call, on the main thread: a response (any HTTP status) or a failure. */
public interface ApiCallback<T> {
    void onResponse(ApiCall<T> call, ApiResponse<T> response);

    void onFailure(ApiCall<T> call, Throwable t);
}
