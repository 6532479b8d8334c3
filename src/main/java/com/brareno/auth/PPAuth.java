package com.brareno.auth;

import android.app.Activity;
import android.os.AsyncTask;

import com.brareno.auth.internal.PPAuthImpl;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.callback.PPCallback;
import com.brareno.member.api.model.Member;

import java.util.Map;

/**
 * The login state, identity certification and raw platform calls.
 */
public interface PPAuth {

    class Factory {
        private volatile static PPAuth instance = null;

        public static PPAuth getInstance() {
            if (instance == null) {
                synchronized (PPAuth.class) {
                    if (instance == null)
                        instance = new PPAuthImpl();
                }
            }

            return instance;
        }
    }

    /**
     * Opens the identity certification screen.
     *
     * @param eventCode (optional) event code sent with the certification
     */
    void openPersonCert(Activity activity, String eventCode, PPCallback<Void> callback);

    /**
     * Calls a platform API path and answers the JSON text of its value.
     *
     * @param method             GET, POST, PUT or DELETE
     * @param requireAccessToken true to send the login's access token, false to sign as the app
     */
    AsyncTask<?, ?, ?> request(String path, String method, Map<String, Object> paramMap, boolean requireAccessToken, PPCallback<String> callback);

    boolean isLogin();

    LoginResult getLoginResult();

    String getAccessToken();

    Member getLoginMember();
}
