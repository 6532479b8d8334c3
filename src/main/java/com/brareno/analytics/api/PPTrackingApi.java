/*
 * Builds an HTTPS POST to /tracking/event that records one category and action for this device's
 * UDID, then hands it to PPNetwork, which returns the running task and reports the outcome to the
 * callback.
 */
package com.brareno.analytics.api;

import android.os.AsyncTask;

import com.brareno.app.request.PPRequestApp;
import com.brareno.base.callback.PPCallback;
import com.brareno.device.PPDevice;
import com.brareno.network.PPNetwork;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;
import com.google.gson.reflect.TypeToken;

/**
 * Tracking calls.
 */
public class PPTrackingApi {

    /**
     * Records one game event of this device.
     */
    public static AsyncTask<?, ?, ?> requestTrackingEvent(String category, String action, PPCallback<Boolean> callback) {
        // The anonymous TypeToken keeps the generic JsonResult<Boolean> type, which erasure would
        // otherwise lose, so the answer can be parsed.
        PPRequestApp<Boolean> request = new PPRequestApp<>(HttpScheme.HTTPS, HttpMethod.POST, "/tracking/event",
                new TypeToken<JsonResult<Boolean>>() {});
        request.addParam("udid", PPDevice.Factory.getInstance().getUdid());
        request.addParam("category", category);
        request.addParam("action", action);
        return PPNetwork.requestCallback(request, callback);
    }
}
