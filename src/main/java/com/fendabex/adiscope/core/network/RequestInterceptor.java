package com.fendabex.adiscope.core.network;

import java.net.HttpURLConnection;

/** Called on every request before it is sent, to add headers. */
public interface RequestInterceptor {
    void intercept(HttpURLConnection connection);
}
