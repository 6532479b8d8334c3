/*
 * Builds the three authenticated HTTPS POST requests of the v3 market purchase flow: fetching a
 * payload for a store item, sending signed purchase data for verification, and marking a payment
 * finished. Each method fills a PPRequestAuth with its parameters and a TypeToken for the
 * JsonResult body. It then hands the request to PPNetwork.requestCallback and returns the
 * AsyncTask that call gives back.
 */
package com.brareno.purchase.google.api;

import android.os.AsyncTask;

import com.google.gson.reflect.TypeToken;
import com.brareno.app.PPApp;
import com.brareno.auth.request.PPRequestAuth;
import com.brareno.base.callback.PPCallback;
import com.brareno.network.PPNetwork;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;
import com.brareno.network.request.PPRequest;
import com.brareno.purchase.api.model.IAPRequest;
import com.brareno.purchase.api.model.IAPResult;
import com.brareno.purchase.util.PPPurchaseUtil;

import java.util.List;

public class PPPurchaseGoogleApi {

    public static AsyncTask<?, ?, ?> requestIapPayloadV3(String storeInAppId, String userPayload, PPCallback<IAPRequest> callback) {
        // The path placeholder has the same name as the storeInAppId parameter added below.
        PPRequest request = new PPRequestAuth<>(HttpScheme.HTTPS, HttpMethod.POST, "/market/v3/sid/{storeInAppId}/payload",
                new TypeToken<JsonResult<IAPRequest>>() {});

        request.addParam("storeInAppId", storeInAppId);
        // A new transaction id is generated on each call, so two requests for the same item send
        // different tid values.
        request.addParam("tid", PPPurchaseUtil.generateTransactionId());
        request.addParam("userPayload", userPayload);

        return PPNetwork.requestCallback(request, callback);
    }

    public static AsyncTask<?, ?, ?> requestVerifyV3(String data, PPCallback<List<IAPResult>> callback) {
        PPRequest request = new PPRequestAuth<>(HttpScheme.HTTPS, HttpMethod.POST, "/market/v3/verify",
                new TypeToken<JsonResult<List<IAPResult>>>() {});

        // The verify request sends the app id from PPApp together with the signed purchase data.
        request.addParam("appId", PPApp.getAppId());
        request.addParam("signedData", data);

        return PPNetwork.requestCallback(request, callback);
    }

    public static AsyncTask<?, ?, ?> requestFinishV3(String payId, PPCallback<Boolean> callback) {
        PPRequest request = new PPRequestAuth<>(HttpScheme.HTTPS, HttpMethod.POST, "/market/v3/finish",
                new TypeToken<JsonResult<Boolean>>() {});

        // This key is snake_case pay_id, unlike the camelCase keys of the other two requests.
        request.addParam("pay_id", payId);

        return PPNetwork.requestCallback(request, callback);
    }
}
