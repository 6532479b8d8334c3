package com.brareno.analytics.internal;

import android.content.Context;
import android.os.AsyncTask;

import com.brareno.analytics.PPTracking;
import com.brareno.analytics.api.PPTrackingApi;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPException;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.task.PPTask;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Analytics of the SDK: the advertising id, and game events sent to the platform.
 */
public class PPAnalytics implements PPTracking {
    private static final PPLogger logger = PPLoggerFactory.getLogger(PPAnalytics.class);

    @Override
    public void logTrackingEvent(Context context, final String category, final String action) {
        logger.i("logTrackingEvent, category : %s, action : %s", category, action);
        PPTrackingApi.requestTrackingEvent(category, action, new PPCallback<Boolean>() {
            @Override
            public void onFail(PPException e) {
                logger.w("tracking event not sent: %s/%s", e, category, action);
            }
        });
    }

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
