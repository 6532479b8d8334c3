package com.brareno.analytics.internal;

import android.content.Context;
import android.os.AsyncTask;

import com.brareno.base.callback.PPCallback;
import com.brareno.base.task.PPTask;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Analytics helpers of the SDK.
 */
public class PPAnalytics {

    /**
     * Looks the advertising id up off the main thread and answers it on the main thread; answers
     * "" when there is none, so that a login can go on without it.
     */
    public static AsyncTask<?, ?, ?> requestAdid(Context context, PPCallback<String> callback) {
        return new PPTask<Context, String>(callback) {
            @Override
            protected String doWork(Context context) {
                try {
                    String adid = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                    return adid == null ? "" : adid;
                } catch (Throwable e) {
                    return "";
                }
            }
        }.executeDefaultTaskPool(context.getApplicationContext());
    }
}
