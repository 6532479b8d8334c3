/*
 * Fetches app-related data from the server through PPNetwork and delivers it to a PPCallback.
 * requestCrackApps keeps the first list it receives in a static field and answers later calls from
 * it without a network call, while requestAppInfo always issues a new request for the current app
 * ID taken from PPApp.
 */
package com.brareno.app.request.api;

import android.os.AsyncTask;

import com.google.gson.reflect.TypeToken;
import com.brareno.app.PPApp;
import com.brareno.app.request.api.model.App;
import com.brareno.base.callback.PPCallback;
import com.brareno.network.PPNetwork;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;
import com.brareno.network.request.PPRequest;
import com.brareno.network.request.PPRequestBase;

import java.util.List;

/**
 * App과 관련된 API 요청하는 클래스
 *
 */
public class PPAppApi {
    /**
     * Null until the first successful requestCrackApps response, then reused for the life of the
     * process.
     */
    private static List<String> crackApps;

    /**
     * 관리자 권한 App 리스트 요청
     */
    public static AsyncTask<?, ?, ?> requestCrackApps(PPCallback<List<String>> callback) {
        // Once cached, the callback runs synchronously on the caller's thread and null is returned
        // instead of a task, so callers must accept a null return.
        if (crackApps != null) {
            callback.onSuccess(crackApps);
            return null;
        } else {
            PPRequest<JsonResult<List<String>>> request = new PPRequest<JsonResult<List<String>>>(HttpScheme.HTTPS, HttpMethod.GET, "/resource/rooting_app.json", new TypeToken<JsonResult<List<String>>>() {
            }, true);
            return PPNetwork.requestCallback(request, new PPCallback<List<String>>(callback) {
                @Override
                public void onSuccess(List<String> result) {
                    // The assignment stores the list in the cache before the same list is passed
                    // on to the base onSuccess.
                    super.onSuccess(crackApps = result);
                }
            });
        }
    }

    /**
     * 자신의 앱 정보 요청
     */
    public static AsyncTask<?, ?, ?> requestAppInfo(PPCallback<App> callback) {
        // The app ID is added as a parameter whose name matches the {app_id} placeholder in the
        // path.
        PPRequestBase<JsonResult<App>> request = new PPRequestBase<JsonResult<App>>(HttpScheme.HTTPS, HttpMethod.GET, "/apps/{app_id}", new TypeToken<JsonResult<App>>() {
        });
        request.addParam("app_id", PPApp.getAppId());
        return PPNetwork.requestCallback(request, callback);
    }
}
