/*
 * Implements the global login entry points by handing each request to an API call or helper, with
 * the caller's callback wrapped in PPLoginCallback. The session-ending calls (logout, unregister
 * and revoke) wrap the callback with endSession, so a server success also clears the stored login
 * through PPAuthImpl. Guest availability is read from the last login member id that PPAuthImpl
 * keeps.
 */
package com.brareno.global.internal;

import android.app.Activity;

import com.brareno.PPLoginCallback;
import com.brareno.app.util.PPAppUtil;
import com.brareno.auth.PPAuth;
import com.brareno.auth.internal.PPAuthImpl;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.callback.PPCallback;
import com.brareno.global.PPGlobal;
import com.brareno.global.api.PPGlobalApi;
import com.brareno.member.api.PPLoginApi;
import com.brareno.member.api.PPLoginSnsApi;
import com.brareno.member.api.PPLogoutApi;
import com.brareno.member.api.model.OAuthAuthorizeResult;
import com.brareno.member.helper.PPLoginHelper;
import com.brareno.member.helper.PPSnsLoginHelper;
import com.brareno.sns.PPSns;
import com.brareno.sns.model.SnsLoginInfo;
import com.brareno.sns.model.SnsProvider;

import java.util.Locale;

/**
 * The global logins. Every login goes through PPLoginCallback, which stores it.
 */
public class PPGlobalImpl implements PPGlobal {

    @Override
    public void autoLogin(Activity activity, PPCallback<LoginResult> callback) {
        PPLoginApi.requestAutoLogin(activity, new PPLoginCallback(activity, callback));
    }

    @Override
    public void loginBySns(Activity activity, String provider, PPCallback<LoginResult> callback) {
        new PPSnsLoginHelper(activity).loginBySns(provider, new PPLoginCallback(activity, callback));
    }

    @Override
    public void loginBySns(final Activity activity, String provider, String accessToken, PPCallback<LoginResult> callback) {
        final PPLoginCallback login = new PPLoginCallback(activity, callback);
        // The provider text picks both the SnsProvider constant and the app id resource name; for
        // example, "Google" gives GOOGLE and "pp_google_app_id". A name with no matching constant
        // makes valueOf throw IllegalArgumentException.
        final SnsLoginInfo info = new SnsLoginInfo(SnsProvider.valueOf(provider.toUpperCase(Locale.ENGLISH)),
                PPAppUtil.getString(activity, "pp_" + provider.toLowerCase(Locale.ENGLISH) + "_app_id"));
        info.setAccessToken(accessToken);
        // The token the game already holds is first sent for server authorization, and only on
        // success does the OAuth-mode login run with that result.
        PPLoginSnsApi.requestAuthorizeByGPMOauth(provider.toLowerCase(Locale.ENGLISH), info.getProviderId(), "", accessToken, "", "true",
                new PPCallback<OAuthAuthorizeResult>() {
                    @Override
                    public void onSuccess(OAuthAuthorizeResult result) {
                        new PPSnsLoginHelper(activity).loginByOAuthMode(info, result, login);
                    }

                    @Override
                    public void onFail(com.brareno.base.exception.PPException e) {
                        // A failure here goes to the same PPLoginCallback, so the caller sees one
                        // callback path for both steps.
                        login.onFail(e);
                    }
                });
    }

    @Override
    public void loginByGuest(Activity activity, PPCallback<LoginResult> callback) {
        PPGlobalApi.requestGuestLogin(new PPLoginCallback(activity, callback));
    }

    @Override
    public void loginByMemberChoice(Activity activity, long memberId, PPCallback<LoginResult> callback) {
        PPGlobalApi.requestMemberChoiceLogin(memberId, new PPLoginCallback(activity, callback));
    }

    @Override
    public void loginByAccessToken(Activity activity, String accessToken, PPCallback<LoginResult> callback) {
        PPGlobalApi.requestAccessTokenLogin(accessToken, new PPLoginCallback(activity, callback));
    }

    /** Signs out of the SNS, then out of the platform; the login is cleared either way. */
    @Override
    public void logout(Activity activity, final PPCallback<Boolean> callback) {
        // The server logout follows either way. The stored login is cleared only when that request
        // succeeds, through endSession.
        PPSns.logoutSns(activity, new PPCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                PPLogoutApi.requestLogout(endSession(callback));
            }

            @Override
            public void onFail(com.brareno.base.exception.PPException e) {
                PPLogoutApi.requestLogout(endSession(callback));
            }
        });
    }

    @Override
    public void unregister(PPCallback<Boolean> callback) {
        // On success the device-used flag is reset here before the result is passed on to the
        // endSession wrapper.
        PPGlobalApi.requestUnregister(new PPCallback<Boolean>(endSession(callback)) {
            @Override
            public void onSuccess(Boolean result) {
                PPLoginHelper.setDeviceUsed(false);
                super.onSuccess(result);
            }
        });
    }

    @Override
    public void revoke(PPCallback<Boolean> callback) {
        // A null provider means every provider link is removed, not just one.
        PPGlobalApi.requestRevoke(null, endSession(callback));
    }

    /**
     * Guest login is offered while no member account has logged in on this device: once one has
     * (its id is kept as the last login member), the device belongs to that account.
     */
    @Override
    public boolean isAvailableGuestLogin() {
        // An id of 0 is read as no member having logged in; any other id turns guest login off.
        return ((PPAuthImpl) PPAuth.Factory.getInstance()).getLastLoginMemberId() == 0L;
    }

    /** Clears the stored login once the server has ended the session. */
    private static PPCallback<Boolean> endSession(PPCallback<Boolean> callback) {
        return new PPCallback<Boolean>(callback) {
            @Override
            public void onSuccess(Boolean result) {
                ((PPAuthImpl) PPAuth.Factory.getInstance()).logout();
                // The caller receives true on success, whatever Boolean the server returned.
                super.onSuccess(true);
            }
        };
    }
}
