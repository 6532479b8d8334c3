/*
 * Sends the two session-ending calls, logout and unregistering an anonymous account, as HTTPS POST
 * requests built on PPRequestAuth, each reporting a Boolean through the callback.
 */
package com.brareno.member.api;

import android.os.AsyncTask;

import com.google.gson.reflect.TypeToken;
import com.brareno.auth.request.PPRequestAuth;
import com.brareno.base.callback.PPCallback;
import com.brareno.network.PPNetwork;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;

public class PPLogoutApi {

    public static AsyncTask<?, ?, ?> requestLogout(PPCallback<Boolean> callback){
        // No parameters are added here, so the request carries only what PPRequestAuth itself
        // supplies.
        PPRequestAuth<Boolean> request = new PPRequestAuth<Boolean>(HttpScheme.HTTPS, HttpMethod.POST, "/accounts/logout", new TypeToken<JsonResult<Boolean>>(){});
        return PPNetwork.requestCallback(request, callback);
    }

    public static AsyncTask<?, ?, ?> requestUnregisterAnonymous(PPCallback<Boolean> callback){
        // The path is fixed, with no placeholder to fill, and the reply is read as
        // JsonResult<Boolean> just like the logout call.
        PPRequestAuth<Boolean> request = new PPRequestAuth<Boolean>(HttpScheme.HTTPS, HttpMethod.POST, "/accounts/unregister/1/anonymous", new TypeToken<JsonResult<Boolean>>(){});
        return PPNetwork.requestCallback(request, callback);
    }
}
