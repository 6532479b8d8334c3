/*
 * Builds authenticated HTTPS POST requests for the ONE store purchase flow: one asks the server
 * for a payload for a store in-app item, the other sends finished purchases for verification. Each
 * method fills a PPRequest with parameters and passes it to PPNetwork.requestCallback. It returns
 * the AsyncTask that call gives back, and the parsed JsonResult content arrives through the
 * callback.
 */
package com.brareno.purchase.onestore.api;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.brareno.auth.request.PPRequestAuth;
import com.brareno.base.callback.PPCallback;
import com.brareno.network.PPNetwork;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;
import com.brareno.network.request.PPRequest;
import com.brareno.purchase.api.model.IAPRequest;
import com.brareno.purchase.api.model.IAPResult;
import com.brareno.purchase.model.ProductType;
import com.brareno.purchase.onestore.model.OnePurchaseVerify;
import com.brareno.purchase.util.PPPurchaseUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PPPurchaseOnestoreApi {
	public static AsyncTask<?, ?, ?> requestIapPayload(String storeInAppId, String userPayload, PPCallback<IAPRequest> callback) {
		// The path has a {storeInAppId} placeholder whose name matches the parameter added on the
		// next line.
		PPRequest request = new PPRequestAuth<IAPRequest>(HttpScheme.HTTPS, HttpMethod.POST, "/onestore/v2/sid/{storeInAppId}/payload", new TypeToken<JsonResult<IAPRequest>>(){});
		request.addParam("storeInAppId", storeInAppId);
		// A new transaction id is generated on every call, so two calls for the same item send
		// different tids.
		request.addParam("tid", PPPurchaseUtil.generateTransactionId());
		request.addParam("userPayload", userPayload);
		return PPNetwork.requestCallback(request, callback);
	}


	public static AsyncTask<?,?,?> requestVerify(String onestoreAppId , final List<OnePurchaseVerify> purchaseVerifyList, PPCallback<List<IAPResult>> callback) {
		PPRequest request = new PPRequestAuth<List<IAPResult>>(HttpScheme.HTTPS, HttpMethod.POST, "/onestore/v2/verify",
				new TypeToken<JsonResult<List<IAPResult>>>(){});
		request.addParam("onestore_app_id", onestoreAppId);

		JSONArray signedDataArray = new JSONArray();
		// Each OnePurchaseVerify becomes one JSON object in the signed_data array, in list order.
		for(OnePurchaseVerify purcahse : purchaseVerifyList) {
			try {
				JSONObject signedData = new JSONObject();
				signedData.put("pay_id", purcahse.getPayId());
				signedData.put("pay_dt", purcahse.getPayDt());
				signedData.put("inapp_id", purcahse.getInappId());
				// Only CONSUMABLE maps to "inapp"; every other type, null included, is sent as
				// "subs".
				signedData.put("product_type", purcahse.getUseType() == ProductType.CONSUMABLE ? "inapp" : "subs");
				// Both tx_id and receipt are left out when null or empty, for example for a
				// purchase whose setPurchaseReceipt was never called.
				if (!TextUtils.isEmpty(purcahse.getTxId())) {
					signedData.put("tx_id", purcahse.getTxId());
				}
				if (!TextUtils.isEmpty(purcahse.getReceipt())) {
					signedData.put("receipt", purcahse.getReceipt());
				}
				signedDataArray.put(signedData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The whole array goes as one string parameter; an empty list sends "[]".
		request.addParam("signed_data", signedDataArray.toString());
		return PPNetwork.requestCallback(request, callback);
	}

}
