package com.brareno.external;

import android.app.Activity;

import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.callback.PPCallback;
import com.brareno.external.internal.PPExternalImpl;

/**
 * Logins through an external platform's session (Kakao, T game center, Daum, Naver, Band).
 */
public interface PPExternal {

    class Factory {
        private volatile static PPExternal instance = null;

        public static PPExternal getInstance() {
            if (instance == null) {
                synchronized (PPExternal.class) {
                    if (instance == null)
                        instance = new PPExternalImpl();
                }
            }

            return instance;
        }
    }

    /**
     * Logs in with the platform's session.
     *
     * @param provider the platform, by name (KAKAO) or code (kakaoid)
     */
    void login(Activity activity, String provider, String providerUserSrl, String providerAccessToken, String ci, String ciIssueDate,
               PPCallback<LoginResult> callback);

    void unregister(Activity activity, String provider, PPCallback<Boolean> callback);

    void logout(Activity activity, String provider, PPCallback<Boolean> callback);

    void revoke(String provider, PPCallback<Boolean> callback);
}
