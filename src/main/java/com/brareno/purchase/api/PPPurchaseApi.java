/*
 * Sends payment-limit queries as authenticated HTTPS POST requests. PPNetwork.requestCallback runs
 * each request and delivers the parsed JsonResult<PayLimitResult> to the callback. The returned
 * AsyncTask is the in-flight request. Both calls send the in-app id and a Y/N first-purchase
 * check, and the CI variant adds the ci and ci_issue_date values and posts to its own path.
 */
package com.brareno.purchase.api;

import android.os.AsyncTask;

import com.google.gson.reflect.TypeToken;
import com.brareno.auth.request.PPRequestAuth;
import com.brareno.base.callback.PPCallback;
import com.brareno.network.PPNetwork;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;
import com.brareno.network.request.PPRequest;
import com.brareno.purchase.api.model.PayLimitResult;

public class PPPurchaseApi {
	
	
	/*
	 * 결제한도 API 호출.
	 * */
	public static AsyncTask<?, ?, ?> requestPaymentLimit(String inAppId, boolean checkFirstYn, PPCallback<PayLimitResult> callback) {
		// The anonymous TypeToken subclass keeps the generic type at runtime so Gson can parse the
		// JsonResult envelope.
		PPRequest req = new PPRequestAuth<PayLimitResult>(HttpScheme.HTTPS, HttpMethod.POST, "/pay/paylimit", new TypeToken<JsonResult<PayLimitResult>>() {});
		req.addParam("inapp_id", inAppId);
		// The server expects the flag as "Y" or "N" rather than a boolean.
		req.addParam("check_first_yn", checkFirstYn ? "Y" : "N");
		return PPNetwork.requestCallback(req, callback);
	}

    /*
     * 결제한도 API CI 버전 호출.
     * */
    public static AsyncTask<?, ?, ?> requestPaymentLimitCi(String inAppId, boolean checkFirstYn, String ci, String ciIssueDate, PPCallback<PayLimitResult> callback) {
        PPRequest req = new PPRequestAuth<PayLimitResult>(HttpScheme.HTTPS, HttpMethod.POST, "/pay/ci_paylimit", new TypeToken<JsonResult<PayLimitResult>>() {});
        req.addParam("inapp_id", inAppId);
        req.addParam("check_first_yn", checkFirstYn ? "Y" : "N");
        req.addParam("ci", ci);
        req.addParam("ci_issue_date", ciIssueDate);
        return PPNetwork.requestCallback(req, callback);
    }
}
