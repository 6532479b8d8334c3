/*
 * Builds the three HTTPS requests the agreement code sends and hands each to
 * PPNetwork.requestCallback, returning its AsyncTask. The response is parsed as a JsonResult of
 * the TypeToken type and delivered to the given callback.
 */
package com.brareno.eula.api;

import android.os.AsyncTask;

import com.google.gson.reflect.TypeToken;
import com.brareno.app.PPApp;
import com.brareno.auth.request.PPRequestAuth;
import com.brareno.base.callback.PPCallback;
import com.brareno.eula.api.model.PolicyStatus;
import com.brareno.network.PPNetwork;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;
import com.brareno.network.request.PPRequest;

public class PPEulaApi {

    public static AsyncTask<?, ?, ?> requestImeiText(PPCallback<String> callback) {
        TypeToken<JsonResult<String>> type = new TypeToken<JsonResult<String>>() {};
        // Unlike the other two requests, this one is a plain PPRequest with a trailing true rather
        // than a PPRequestAuth, and it fetches the guide text with GET and no parameters.
        PPRequest<String> request = new PPRequest<>(HttpScheme.HTTPS, HttpMethod.GET, "/resource/guide_text.json", type, true);
        return PPNetwork.requestCallback(request, callback);
    }

    public static AsyncTask<?, ?, ?> requestEulaState(PPCallback<PolicyStatus> callback) {
        TypeToken<JsonResult<PolicyStatus>> type = new TypeToken<JsonResult<PolicyStatus>>() {};
        PPRequestAuth<PolicyStatus> request = new PPRequestAuth<>(HttpScheme.HTTPS, HttpMethod.POST, "/eula/3/status", type);
        request.addParam("platform_cd", "ANDROID");
        return PPNetwork.requestCallback(request, callback);
    }

    public static AsyncTask<?, ?, ?> registerAdvertisePolicy(boolean adTermsAgree, boolean adNightAgree, PPCallback<Boolean> callback) {
        TypeToken<JsonResult<Boolean>> type = new TypeToken<JsonResult<Boolean>>() {};
        // The path keeps the {appId} placeholder while an appId parameter is added below. Booleans
        // are sent as "Y" or "N", so (true, false) becomes ad_terms_agree_yn=Y and
        // ad_night_agree_yn=N.
        PPRequestAuth<Boolean> request = new PPRequestAuth<>(HttpScheme.HTTPS, HttpMethod.POST, "/eula/{appId}/agree", type);
        request.addParam("platform_cd", "ANDROID");
        request.addParam("appId", PPApp.getAppId());
        request.addParam("ad_terms_agree_yn", adTermsAgree ? "Y" : "N");
        request.addParam("ad_night_agree_yn", adNightAgree ? "Y" : "N");
        return PPNetwork.requestCallback(request, callback);
    }

}
