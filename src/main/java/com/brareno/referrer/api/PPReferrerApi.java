/*
 * Sends install referrer data to the server as HTTPS POST requests. registerReferrer first asks
 * PPAnalytics for an advertising id. It builds and sends the "/referrer/save" request only inside
 * that success callback, so the id is always a parameter. registerInvitationReferrer sends the
 * device's Android ID and the referrer to "/contact/invitations/incoming" at once, using
 * PPRequestAuth rather than PPRequestBase. Both return the task of the call they start, and the
 * server result reaches the caller's callback.
 */
package com.brareno.referrer.api;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

import com.android.installreferrer.api.ReferrerDetails;
import com.google.gson.reflect.TypeToken;
import com.brareno.analytics.internal.PPAnalytics;
import com.brareno.app.PPApp;
import com.brareno.auth.request.PPRequestAuth;
import com.brareno.base.callback.PPCallback;
import com.brareno.network.PPNetwork;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;
import com.brareno.network.request.PPRequest;
import com.brareno.network.request.PPRequestBase;

import java.util.Map;

public class PPReferrerApi {

    /**
     * The returned task belongs to the advertising id lookup, not to the referrer request, because
     * the request is only created later in onSuccess.
     */
    public static AsyncTask<?, ?, ?> registerReferrer(Context context, final String referrer, final String timestamp, final ReferrerDetails referrerDetails, final PPCallback<String> callback) {
        // The wrapper is built around the caller's callback and overrides only onSuccess, so other
        // outcomes of the lookup follow whatever PPCallback does with the callback it wraps.
        return PPAnalytics.requestAdid(context, new PPCallback<String>(callback) {
            @Override
            public void onSuccess(String adid) {
                PPRequest request = new PPRequestBase<String>(HttpScheme.HTTPS, HttpMethod.POST, "/referrer/save", new TypeToken<JsonResult<String>>(){});
                request.addParam("adid", adid);
                request.addParam("app_id", PPApp.getAppId());
                request.addParam("referrer", referrer);
                request.addParam("timestamp", timestamp);
                // With null details only adid, app_id, referrer and timestamp are sent. The two
                // extra times come from the Play install referrer library in seconds, not
                // milliseconds.
                if(referrerDetails != null) {
                    // Install referrer details reported by the Play install referrer API
                    request.addParam("referrer2", referrerDetails.getInstallReferrer());
                    request.addParam("referrer_click_time", referrerDetails.getReferrerClickTimestampSeconds());
                    request.addParam("install_begin_time", referrerDetails.getInstallBeginTimestampSeconds());
                }
                // Handing the caller's callback straight to the network call delivers the parsed
                // String result without further handling here.
                PPNetwork.requestCallback(request, callback);
            }
        });
    }

    public static AsyncTask<?, ?, ?> registerInvitationReferrer(Context context, String referrer, PPCallback<Map<String, Object>> callback) {

        PPRequest request = new PPRequestAuth<Map<String, Object>>(HttpScheme.HTTPS, HttpMethod.POST, "/contact/invitations/incoming", new TypeToken<JsonResult<Map<String, Object>>>(){});
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        request.addParam("device_id", deviceId);
        request.addParam("referrer", referrer);
        return PPNetwork.requestCallback(request, callback);
    }
}
