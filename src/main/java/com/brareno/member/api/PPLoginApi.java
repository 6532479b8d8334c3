/*
 * Sends the account requests: auto login, external-platform login, email login with or without
 * captcha, merge, signup, the email duplicate check and the device-used check. Most methods first
 * ask PPAnalytics.requestAdid for the advertising id. They pass a PPCallbackWrapped whose
 * onSuccess builds the real request with that adid and sends it to the wrapped callback,
 * mOriginal. For these methods the returned AsyncTask is the adid task; the network task started
 * in onSuccess is not returned. External login and merge skip the adid step and return the network
 * task directly.
 */
package com.brareno.member.api;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.reflect.TypeToken;
import com.brareno.PPLoginCallback;
import com.brareno.analytics.internal.PPAnalytics;
import com.brareno.app.request.PPRequestApp;
import com.brareno.auth.PPAuth;
import com.brareno.auth.request.PPRequestLogin;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.callback.PPCallbackWrapped;
import com.brareno.device.PPDevice;
import com.brareno.member.api.model.DeviceUsed;
import com.brareno.member.api.model.MemberAttributeDupCheckResult;
import com.brareno.network.PPNetwork;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;
import com.brareno.network.request.PPRequestBase;

public class PPLoginApi {
    /**
     * PP멤버 자동로그인 api
     */
    public static AsyncTask<?, ?, ?> requestAutoLogin(final Context context, final PPCallback<LoginResult> callback) {
        // The request is only built once the adid arrives, so it can be sent as a parameter.
        return PPAnalytics.requestAdid(context, new PPCallbackWrapped<LoginResult, String>(callback) {
            @Override
            public void onSuccess(final String adid) {
                PPRequestLogin<LoginResult> request = new PPRequestLogin<>(HttpScheme.HTTPS, HttpMethod.POST, "/accounts/2/auto_login",
                        new TypeToken<JsonResult<LoginResult>>() {}
                );
                request.addParam("adid", adid);
                // The access token currently held by PPAuth is sent as check_token.
                request.addParam("check_token", PPAuth.Factory.getInstance().getAccessToken());
                // The login task's handle is dropped; the caller only holds the adid task.
                PPNetwork.requestCallback(request, mOriginal);
            }
        });
    }

    /**
     * 외부 플랫폼 계정 로그인 api
     */
    public static AsyncTask<?, ?, ?> requestLoginByExternal(final String externUserSrl, final String externAccessToken,
                                                                   final String externNickname, final String externProfileImgUrl,
                                                                   final PPCallback<LoginResult> callback) {
        // No adid lookup here; the four external values are sent as given.
        PPRequestLogin<LoginResult> request = new PPRequestLogin<>(HttpScheme.HTTPS, HttpMethod.POST, "/accounts/extern_auto_login",
                new TypeToken<JsonResult<LoginResult>>() {}
        );
        request.addParam("extern_user_srl", externUserSrl);
        request.addParam("extern_access_token", externAccessToken);
        request.addParam("extern_nickname", externNickname);
        request.addParam("extern_profile_img_url", externProfileImgUrl);
        return PPNetwork.requestCallback(request, callback);
    }

    /**
     * Email and password login, sent after the adid lookup.
     */
    public static AsyncTask<?, ?, ?> requestLogin(final Context context, final String email, final String password, final PPCallback<LoginResult> callback) {
        return PPAnalytics.requestAdid(context, new PPCallbackWrapped<LoginResult, String>(callback) {
            @Override
            public void onSuccess(final String adid) {
                PPRequestLogin<LoginResult> request = new PPRequestLogin<LoginResult>(HttpScheme.HTTPS, HttpMethod.POST, "/accounts/3/login",
                        new TypeToken<JsonResult<LoginResult>>() {}
                );
                request.addParam("adid", adid);
                request.addParam("email", email);
                request.addParam("passwd", password);
                PPNetwork.requestCallback(request, mOriginal);
            }
        });
    }

    /**
     * Same as requestLogin, but posts to the captcha endpoint with the captcha text added.
     */
    public static AsyncTask<?, ?, ?> requestLoginCaptcha(final Context context, final String email, final String password, final String captcha, final PPCallback<LoginResult> callback) {
        return PPAnalytics.requestAdid(context, new PPCallbackWrapped<LoginResult, String>(callback) {
            @Override
            public void onSuccess(final String adid) {
                PPRequestLogin<LoginResult> request = new PPRequestLogin<LoginResult>(HttpScheme.HTTPS, HttpMethod.POST, "/accounts/captcha_login",
                        new TypeToken<JsonResult<LoginResult>>() {}
                );
                request.addParam("adid", adid);
                request.addParam("email", email);
                request.addParam("passwd", password);
                request.addParam("captcha", captcha);
                PPNetwork.requestCallback(request, mOriginal);
            }
        });
    }

    /**
     * Sent at once with no adid, unlike the email login.
     */
    public static AsyncTask<?, ?, ?> requestLoginMerge(final String email, final String password, final PPCallback<LoginResult> callback) {
        PPRequestLogin<LoginResult> request = new PPRequestLogin<LoginResult>(HttpScheme.HTTPS, HttpMethod.POST, "/accounts/2/merge",
                new TypeToken<JsonResult<LoginResult>>() {}
        );
        request.addParam("email", email);
        request.addParam("passwd", password);
        return PPNetwork.requestCallback(request, callback);
    }


    /**
     * PP멤버 이메일 계정 가입 api
     */
    public static AsyncTask<?, ?, ?> requestSignup(final Context context, final String email, final String passwd, final boolean agreeMobileService, final boolean agreeBrareNo, final boolean agreePPPrivacy,
                                                           final boolean adTermsAgreeYn, final boolean adNightYn, final PPCallback<LoginResult> callback) {
        // Registration parameters are only built inside onSuccess, once the adid is known.
        return PPAnalytics.requestAdid(context, new PPCallbackWrapped<LoginResult, String>(callback) {
            @Override
            public void onSuccess(final String adid) {
                PPRequestLogin<LoginResult> request = new PPRequestLogin<LoginResult>(HttpScheme.HTTPS, HttpMethod.POST, "/accounts/2/register",
                        new TypeToken<JsonResult<LoginResult>>() {}
                );
                request.addParam("adid", adid);
                request.addParam("email", email);
                request.addParam("passwd", passwd);
                // The nickname is always sent empty.
                request.addParam("nickname", "");
                // Each boolean argument becomes "Y" for true and "N" for false.
                request.addParam("agree_mobile_service_yn", agreeMobileService ? "Y" : "N");
                // agree_marketing_yn is sent as "Y" whatever the arguments are.
                request.addParam("agree_marketing_yn", "Y");
                request.addParam("agree_pmang_yn", agreeBrareNo ? "Y" : "N");
                request.addParam("agree_privacy_yn", agreePPPrivacy ? "Y" : "N");
                request.addParam("ad_terms_agree_yn", adTermsAgreeYn ? "Y" : "N");
                request.addParam("ad_night_yn", adNightYn ? "Y" : "N");
                // The callback passes through PPLoginCallback.registration before it is given to
                // the network layer.
                PPNetwork.requestCallback(request, PPLoginCallback.registration(mOriginal));
            }
        });
    }

    /**
     * PP멤버 이메일중복확인 여부 확인 checkEmailDuplicate
     */
    public static AsyncTask<?, ?, ?> checkEmailDuplicate(Context context, final String email, final PPCallback<MemberAttributeDupCheckResult> callback) {
        return PPAnalytics.requestAdid(context, new PPCallbackWrapped<MemberAttributeDupCheckResult, String>(callback) {
            @Override
            public void onSuccess(final String adid) {
                // Built as a PPRequestApp rather than a login request, and declared through its
                // PPRequestBase type.
                PPRequestBase<MemberAttributeDupCheckResult> request = new PPRequestApp<>(HttpScheme.HTTPS, HttpMethod.GET, "/accounts/2/email/check",
                        new TypeToken<JsonResult<MemberAttributeDupCheckResult>>() {}
                );
                request.addParam("email", email);
                request.addParam("adid", adid);
                // The result goes to the callback argument itself rather than to mOriginal.
                PPNetwork.requestCallback(request, callback);
            }
        });
    }

    /**
     * 디바이스 사용 정보 확인
     */
    public static AsyncTask<?, ?, ?> requestDeviceUsed(Context context, final PPCallback<DeviceUsed> callback) {
        return PPAnalytics.requestAdid(context, new PPCallbackWrapped<DeviceUsed, String>(callback) {
            @Override
            public void onSuccess(final String adid) {
                // Also a PPRequestApp, posting the adid together with the device's current UDID.
                PPRequestApp<DeviceUsed> request = new PPRequestApp<>(HttpScheme.HTTPS, HttpMethod.POST, "/device/used/2",
                        new TypeToken<JsonResult<DeviceUsed>>() {}
                );
                request.addParam("adid", adid);
                request.addParam("udid", PPDevice.Factory.getInstance().getUdid());
                PPNetwork.requestCallback(request, mOriginal);
            }
        });
    }
}
