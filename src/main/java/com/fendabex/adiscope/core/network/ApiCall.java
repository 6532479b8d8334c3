package com.fendabex.adiscope.core.network;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One request of an API interface, made by HttpClientBuilder. It is sent when executed or
 * enqueued, with the base URL and headers of that moment.
 */
public class ApiCall<T> {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Callable<ApiResponse<T>> request;

    ApiCall(Callable<ApiResponse<T>> request) {
        this.request = request;
    }

    /** Sends the request on this thread; a transport failure throws, an HTTP error answers. */
    public ApiResponse<T> execute() throws IOException {
        try {
            return request.call();
        } catch (IOException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Sends the request in the background and answers on the main thread. */
    public void enqueue(final ApiCallback<T> callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final ApiResponse<T> response = execute();
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(ApiCall.this, response);
                        }
                    });
                } catch (final Exception e) {
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(ApiCall.this, e);
                        }
                    });
                }
            }
        });
    }
}
