/*
 * Static entry points that build HTTPS GET requests for platform maintenance status, game
 * maintenance banners and app banners. Each request is passed to PPNetwork.requestCallback, and
 * the AsyncTask it gives back is returned to the caller.
 */
package com.brareno.banner.api;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.brareno.app.PPApp;
import com.brareno.auth.PPAuth;
import com.brareno.banner.api.model.Banner;
import com.brareno.banner.api.model.Inspection;
import com.brareno.base.callback.PPCallback;
import com.brareno.network.PPNetwork;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;
import com.brareno.network.request.PPRequest;
import com.brareno.network.request.PPRequestBase;

import java.util.List;

public class PPBannerApi {
	
	public static AsyncTask<?,?,?> requestPmangMaintenance(PPCallback<Inspection> callback) {
		// Built as a plain PPRequest with an extra true flag and no app_id, unlike the two
		// app-scoped calls below.
		PPRequest<Inspection> r = new PPRequest<Inspection>(HttpScheme.HTTPS, HttpMethod.GET, "/inspection/status.json",
				new TypeToken<JsonResult<Inspection>>() {}, true);
		return PPNetwork.requestCallback(r, callback);
	}

	public static AsyncTask<?,?,?> requestGameMaintenance(PPCallback<Banner> callback) {
		PPRequest<Banner> r = new PPRequestBase<Banner>(HttpScheme.HTTPS, HttpMethod.GET, "/apps/{app_id}/maintenance_banner",
				new TypeToken<JsonResult<Banner>>() {});

		r.addParam("app_id", PPApp.getAppId());

		return PPNetwork.requestCallback(r, callback);
	}

	public static AsyncTask<?,?,?> requestBanner(String payload, PPCallback<List<Banner>> callback) {
		PPRequestBase<List<Banner>> r = new PPRequestBase<List<Banner>>(HttpScheme.HTTPS, HttpMethod.GET, "/apps/{app_id}/banners",
				new TypeToken<JsonResult<List<Banner>>>() {});

		// The token goes in an "accessToken" header, a different name from the "access_token"
		// header that PPRequestAuth sets.
		r.addHeader("accessToken", PPAuth.Factory.getInstance().getAccessToken());
		r.addParam("app_id", PPApp.getAppId());

		// The payload is sent only when it is neither null nor empty.
		if (!TextUtils.isEmpty(payload)) {
			r.addParam("payload", payload);
		}

		return PPNetwork.requestCallback(r, callback);
	}

}
