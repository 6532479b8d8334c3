/*
 * Builds the HTTPS POST requests for authorizing, logging in or registering with an external
 * social provider's credentials, each as a PPRequestLogin whose TypeToken says how the JSON reply
 * is read into JsonResult of OAuthAuthorizeResult or LoginResult. Every method adds its form
 * parameters, then hands the request and callback to PPNetwork.requestCallback and returns the
 * AsyncTask that call yields. The static methods share no state. The two registration calls pass
 * their callback through PPLoginCallback.registration, while the authorize and login calls pass it
 * unchanged.
 */
package com.brareno.member.api;

import android.os.AsyncTask;

import com.google.gson.reflect.TypeToken;
import com.brareno.PPLoginCallback;
import com.brareno.auth.request.PPRequestLogin;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.callback.PPCallback;
import com.brareno.device.PPDevice;
import com.brareno.member.api.model.OAuthAuthorizeResult;
import com.brareno.network.PPNetwork;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.api.model.YN;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;
import com.brareno.sns.model.SnsProvider;

public class PPLoginSnsApi {

    public static AsyncTask<?, ?, ?> requestAuthorizeByGPMOauth(String provider, String providerClientId, String providerAuthCode, String providerAccessToken, String providerRefreshToken, String offline, PPCallback<OAuthAuthorizeResult> callback){
        // The anonymous TypeToken subclass keeps the generic type JsonResult<OAuthAuthorizeResult>
        // at runtime, which erasure would otherwise drop, so the reply can be parsed into it.
        PPRequestLogin<OAuthAuthorizeResult> request = new PPRequestLogin<OAuthAuthorizeResult>(HttpScheme.HTTPS, HttpMethod.POST, "/accounts/sns/gpmoauth/authorize", new TypeToken<JsonResult<OAuthAuthorizeResult>>(){});
        // A provider equal to the NAVER enum name in any letter case, such as "naver" or "Naver",
        // is sent as "nopenid", and every other value is sent as given. provider must be non-null,
        // because equalsIgnoreCase is called on it.
        request.addParam("provider", provider.equalsIgnoreCase(SnsProvider.NAVER.name()) ? "nopenid" : provider);
        request.addParam("provider_client_id", providerClientId);
        request.addParam("provider_auth_code", providerAuthCode);
        request.addParam("provider_access_token", providerAccessToken);
        request.addParam("provider_refresh_token", providerRefreshToken);
        request.addParam("offline", offline);
        return PPNetwork.requestCallback(request, callback);
    }

    /**
     * Exchanges an authorization code and an account serial for a LoginResult. isMerge must be
     * non-null, because its toString value becomes the merge_yn parameter.
     */
    public static AsyncTask<?, ?, ?> requestLoginByAuthCode(YN isMerge, String authCode, String accountSrl, PPCallback<LoginResult> callback){
        PPRequestLogin<LoginResult> request = new PPRequestLogin<LoginResult>(HttpScheme.HTTPS, HttpMethod.POST, "/accounts/login/code", new TypeToken<JsonResult<LoginResult>>(){});
        request.addParam("merge_yn", isMerge.toString());
        request.addParam("code", authCode);
        request.addParam("account_srl", accountSrl);
        return PPNetwork.requestCallback(request, callback);
    }

    public static AsyncTask<?, ?, ?> requestLoginBySSO(YN isMerge, String username, String passwd, String provider, String providerClientId, String providerAccessToken, String providerRefreshToken, String offline, PPCallback<LoginResult> callback){
        PPRequestLogin<LoginResult> request = new PPRequestLogin<LoginResult>(HttpScheme.HTTPS, HttpMethod.POST, "/accounts/sns/login/sso", new TypeToken<JsonResult<LoginResult>>(){});
        // Same provider mapping as in requestAuthorizeByGPMOauth, computed once before the
        // parameters are added.
        String providerName = provider.equalsIgnoreCase(SnsProvider.NAVER.name()) ? "nopenid" : provider;
        request.addParam("merge_yn", isMerge.toString());
        request.addParam("username", username);
        // The username and password go out in the same request as the provider tokens.
        request.addParam("passwd", passwd);
        request.addParam("provider", providerName);
        request.addParam("provider_client_id", providerClientId);
        request.addParam("provider_access_token", providerAccessToken);
        request.addParam("provider_refresh_token", providerRefreshToken);
        request.addParam("offline", offline);
        return PPNetwork.requestCallback(request, callback);
    }

    public static AsyncTask<?, ?, ?> requestRegister(String provider, String providerClientId, String providerAccessToken, String providerRefreshToken, String offline, boolean isForce, PPCallback<LoginResult> callback){
        PPRequestLogin<LoginResult> request = new PPRequestLogin<LoginResult>(HttpScheme.HTTPS, HttpMethod.POST, "/accounts/sns/register", new TypeToken<JsonResult<LoginResult>>(){});
        String providerName = provider.equalsIgnoreCase(SnsProvider.NAVER.name()) ? "nopenid" : provider;
        // The device identifier comes from the PPDevice factory's shared instance, so each
        // registration request carries this device's udid.
        request.addParam("udid", PPDevice.Factory.getInstance().getUdid());
        request.addParam("provider", providerName);
        request.addParam("provider_client_id", providerClientId);
        request.addParam("provider_access_token", providerAccessToken);
        request.addParam("provider_refresh_token", providerRefreshToken);
        request.addParam("offline", offline);
        // The boolean is turned into text here: true becomes "Y" and false becomes "N".
        request.addParam("is_force", isForce ? "Y":"N");
        // Unlike the login calls, the network layer receives the wrapper returned by
        // PPLoginCallback.registration rather than the caller's callback itself.
        return PPNetwork.requestCallback(request, PPLoginCallback.registration(callback));
    }

    public static AsyncTask<?, ?, ?> requestRegisterBySSO(String provider, String providerClientId, String providerAccessToken, String providerRefreshToken, String offline, PPCallback<LoginResult> callback){
        // Posts only provider credentials to the ssotoken path. Unlike requestRegister, it sends
        // no udid and no is_force flag, and unlike requestLoginBySSO, it sends no username or
        // password.
        PPRequestLogin<LoginResult> request = new PPRequestLogin<LoginResult>(HttpScheme.HTTPS, HttpMethod.POST, "/accounts/sns/ssotoken", new TypeToken<JsonResult<LoginResult>>(){});
        String providerName = provider.equalsIgnoreCase(SnsProvider.NAVER.name()) ? "nopenid" : provider;
        request.addParam("provider", providerName);
        request.addParam("provider_client_id", providerClientId);
        request.addParam("provider_access_token", providerAccessToken);
        request.addParam("provider_refresh_token", providerRefreshToken);
        request.addParam("offline", offline);
        return PPNetwork.requestCallback(request, PPLoginCallback.registration(callback));
    }
}
