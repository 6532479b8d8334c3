/*
 * Implements the base SDK entry point. initialize resolves the application context, starts the
 * data cache and image utility with it, then registers this object for activity lifecycle
 * callbacks, so resume and pause events keep the foreground flag that isAppForeground reports.
 * getAppContext returns null until initialize has run.
 */
package com.brareno.base.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.brareno.base.PPBase;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.util.PPImageUtil;

public class PPBaseImpl implements PPBase, Application.ActivityLifecycleCallbacks {
    private volatile Application application;
    private Application.ActivityLifecycleCallbacks activityCallback;
    private boolean appForeground;

    @Override
    public synchronized void initialize(Context context) {
        // The cast needs the resolved context to be an Application; if getApplicationContext
        // returns null, the passed context itself is cast.
        application = (Application) getApplicationContext(context);
        PPDataCacheManager.initialize(context);
        PPImageUtil.initialize(context);
        setActivityCallback();
    }

    private void setActivityCallback() {
        // The null check keeps repeated initialize calls from registering this object more than
        // once.
        if(activityCallback == null) {
            application.registerActivityLifecycleCallbacks(activityCallback = this);
        }
    }

    private Context getApplicationContext(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        return appContext;
    }

    @Override
    public String getSdkVersion() {
        return "1.8 190122";
    }

    @Override
    public Context getAppContext() {
        return application;
    }

    @Override
    public boolean isAppForeground() {
        return appForeground;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Set on resume and cleared on pause, so between one activity pausing and the next one
        // resuming the flag briefly reads false.
        appForeground = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        appForeground = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
