/*
 * Wraps the server endpoints for push: reading and setting the account's push allow flag,
 * registering the device token, listing subscribed topics and claiming a push reward. Every method
 * builds an authenticated PPRequest, adds its parameters and returns the AsyncTask from
 * PPNetwork.requestCallback, with the parsed JsonResult content delivered to the callback.
 */
package com.brareno.push.api;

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
import com.brareno.push.api.model.PushTopic;
import com.brareno.push.api.model.RegisterTokenResult;

import java.util.List;

public class PPPushApi {

	public static AsyncTask<?, ?, ?> requestPushAllow(PPCallback<Boolean> callback) {
		PPRequest request = new PPRequestAuth<Boolean>(HttpScheme.HTTPS, HttpMethod.POST, "/gcm/{app_id}/getAllow", new TypeToken<JsonResult<Boolean>>() {
		});
		// The app id from PPApp fills the {app_id} path segment.
		request.addParam("app_id", PPApp.getAppId());
		return PPNetwork.requestCallback(request, callback);
	}

	public static AsyncTask<?, ?, ?> updatePushAllow(boolean allow, PPCallback<Boolean> callback) {
		PPRequest request = new PPRequestAuth<Boolean>(HttpScheme.HTTPS, HttpMethod.POST, "/gcm/{app_id}/setAllow", new TypeToken<JsonResult<Boolean>>() {
		});
		request.addParam("app_id", PPApp.getAppId());
		// The flag is added as a boolean; the callback receives the server's Boolean answer.
		request.addParam("allow", allow);
		return PPNetwork.requestCallback(request, callback);
	}

	public static AsyncTask<?, ?, ?> registerPushToken(String pushToken, PPCallback<RegisterTokenResult> callback) {
		PPRequest request = new PPRequestAuth<RegisterTokenResult>(HttpScheme.HTTPS, HttpMethod.POST, "/c2dm/{app_id}/register/2", new TypeToken<JsonResult<RegisterTokenResult>>() {
		});
		request.addParam("app_id", PPApp.getAppId());
		// Registers the given token for this app; the result holds both the registration flag and
		// the notification flag.
		request.addParam("device_token", pushToken);
		return PPNetwork.requestCallback(request, callback);
	}

	public static AsyncTask<?, ?, ?> requestSubscribedToTopic(PPCallback<List<PushTopic>> listener) {
		PPRequest request = new PPRequestAuth<List<PushTopic>>(HttpScheme.HTTPS, HttpMethod.GET, "/fcm/topic/IID/2", new TypeToken<JsonResult<List<PushTopic>>>() {
		});
		// A GET with the platform fixed to ANDROID; unlike the others, no app id is sent.
		request.addParam("platform_cd", "ANDROID");
		return PPNetwork.requestCallback(request, listener);
	}

	public static AsyncTask<?, ?, ?> requestPushReward(String pushId, String rewardInfo, PPCallback<String> listener) {
		// pushId is joined straight into the path, for example "42" gives "/push/reward/42".
		PPRequest request = new PPRequestAuth<String>(HttpScheme.HTTPS, HttpMethod.POST, "/push/reward/" + pushId, new TypeToken<JsonResult<String>>() {
		});
		request.addParam("reward_info", rewardInfo);
		return PPNetwork.requestCallback(request, listener);
	}
}
