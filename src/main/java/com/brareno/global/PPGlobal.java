package com.brareno.global;

import android.app.Activity;

import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.callback.PPCallback;
import com.brareno.global.internal.PPGlobalImpl;

/**
 * Logins of the global game: automatic, SNS, guest, chosen member or kept access token; logout,
 * unregister and revoke.
 */
public interface PPGlobal {

    class Factory {
        private volatile static PPGlobal instance = null;

        public static PPGlobal getInstance() {
            if (instance == null) {
                synchronized (PPGlobal.class) {
                    if (instance == null)
                        instance = new PPGlobalImpl();
                }
            }

            return instance;
        }
    }

    void autoLogin(Activity activity, PPCallback<LoginResult> callback);

    /** Signs in with the provider (google, facebook, naver) on its screen, then logs in. */
    void loginBySns(Activity activity, String provider, PPCallback<LoginResult> callback);

    /** Logs in with a token the game already got from the provider. */
    void loginBySns(Activity activity, String provider, String accessToken, PPCallback<LoginResult> callback);

    void loginByGuest(Activity activity, PPCallback<LoginResult> callback);

    /** Logs in as memberId, one of the members linked to the logged-in member's identity. */
    void loginByMemberChoice(Activity activity, long memberId, PPCallback<LoginResult> callback);

    void loginByAccessToken(Activity activity, String accessToken, PPCallback<LoginResult> callback);

    void logout(Activity activity, PPCallback<Boolean> callback);

    void unregister(PPCallback<Boolean> callback);

    void revoke(PPCallback<Boolean> callback);

    boolean isAvailableGuestLogin();
}
