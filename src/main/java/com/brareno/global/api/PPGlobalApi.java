package com.brareno.global.api;

import android.os.AsyncTask;

import com.brareno.auth.request.PPRequestAuth;
import com.brareno.auth.request.PPRequestLogin;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.callback.PPCallback;
import com.brareno.network.PPNetwork;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;
import com.google.gson.reflect.TypeToken;

/**
 * The global account calls: guest, chosen-member and access-token logins, unregister and revoke.
 */
public class PPGlobalApi {

    /**
     * The device's guest account, created on first use.
     */
    public static AsyncTask<?, ?, ?> requestGuestLogin(PPCallback<LoginResult> callback) {
        PPRequestLogin<LoginResult> request = new PPRequestLogin<>(HttpScheme.HTTPS, HttpMethod.POST, "/accounts/guest_login",
                new TypeToken<JsonResult<LoginResult>>() {});
        return PPNetwork.requestCallback(request, callback);
    }

    /**
     * Logs in as one of the members linked to the logged-in member's identity.
     */
    public static AsyncTask<?, ?, ?> requestMemberChoiceLogin(long memberId, PPCallback<LoginResult> callback) {
        PPRequestAuth<LoginResult> request = new PPRequestAuth<>(HttpScheme.HTTPS, HttpMethod.POST, "/accounts/member_choice",
                new TypeToken<JsonResult<LoginResult>>() {});
        request.addParam("member_id", memberId);
        return PPNetwork.requestCallback(request, callback);
    }

    /**
     * Logs in with an access token the platform issued earlier.
     */
    public static AsyncTask<?, ?, ?> requestAccessTokenLogin(String accessToken, PPCallback<LoginResult> callback) {
        PPRequestLogin<LoginResult> request = new PPRequestLogin<>(HttpScheme.HTTPS, HttpMethod.POST, "/accounts/token_login",
                new TypeToken<JsonResult<LoginResult>>() {});
        request.addParam("access_token", accessToken);
        return PPNetwork.requestCallback(request, callback);
    }

    /**
     * Deletes the logged-in account.
     */
    public static AsyncTask<?, ?, ?> requestUnregister(PPCallback<Boolean> callback) {
        PPRequestAuth<Boolean> request = new PPRequestAuth<>(HttpScheme.HTTPS, HttpMethod.POST, "/accounts/unregister",
                new TypeToken<JsonResult<Boolean>>() {});
        return PPNetwork.requestCallback(request, callback);
    }

    /**
     * Removes the account's link to the provider (every provider when null) and ends the session.
     */
    public static AsyncTask<?, ?, ?> requestRevoke(String provider, PPCallback<Boolean> callback) {
        PPRequestAuth<Boolean> request = new PPRequestAuth<>(HttpScheme.HTTPS, HttpMethod.POST, "/accounts/sns/revoke",
                new TypeToken<JsonResult<Boolean>>() {});
        request.addParam("provider", provider);
        return PPNetwork.requestCallback(request, callback);
    }
}
