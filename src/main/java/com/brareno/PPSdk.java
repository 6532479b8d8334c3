/*
 * Entry point of the SDK: initialize sets up base state, applies an optional PPConfig, and
 * validates app credentials and manifest components, doing the work only until one call succeeds.
 * Static accessors hand out each feature module from its factory. Applying a config also schedules
 * a delayed main-thread task that shows the API environment or runs the crack-app check, and
 * registers the install referrer. The listener setters pass callbacks on to the push, referrer and
 * purchase modules.
 */
package com.brareno;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.brareno.analytics.PPTracking;
import com.brareno.app.PPApp;
import com.brareno.auth.PPAuth;
import com.brareno.badge.PPBadge;
import com.brareno.banner.PPBanner;
import com.brareno.base.PPBase;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.config.PPOptionConfig;
import com.brareno.customercenter.PPCustomerCenter;
import com.brareno.device.PPDevice;
import com.brareno.eula.PPEula;
import com.brareno.external.PPExternal;
import com.brareno.global.PPGlobal;
import com.brareno.member.PPMember;
import com.brareno.network.PPNetwork;
import com.brareno.network.model.PPApiServer;
import com.brareno.purchase.PPPurchase;
import com.brareno.purchase.api.model.IAPResult;
import com.brareno.purchase.internal.PPPurchaseImpl;
import com.brareno.push.PPPush;
import com.brareno.push.PPPushLocal;
import com.brareno.push.PPPushRemote;
import com.brareno.push.internal.PPPushImpl;
import com.brareno.referrer.PPReferrer;

import java.util.List;
import java.util.Map;

public class PPSdk {

    /**
     * Set only after every validation in initialize passes, so a call that throws leaves it false
     * and a later call runs the whole sequence again; it is read and written only inside the
     * synchronized initialize.
     */
    private static Boolean initialized = false;

    /**************************************************************************
     * public methods
     **************************************************************************/

    public static void initialize(Context context) {
        initialize(context, (PPConfig) null, null);
    }

    public static void initialize(Context context, PPConfig opts) {
        initialize(context, opts, null);
    }

    /**
     * Once initialized, a later call ignores its opts and only reports success. Base
     * initialization comes first because the delayed task in setConfig reads its app context, and
     * checkApplicationInfo follows setConfig since the error texts name PPConfig as a source of
     * the app id, key and secret; each manifest check throws if its component is missing.
     */
    public static synchronized void initialize(Context context, final PPConfig opts, @Nullable PPCallback<Void> callback) {
        if (initialized) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        } else {
            PPValidate.notNull(context, "Context");
            PPBase.Factory.getInstance().initialize(context);
            setConfig(opts);
            PPValidate.checkApplicationInfo();
            PPValidate.hasPPActivity(context);
            PPValidate.hasPPProvider(context);
            PPValidate.hasPPReceiver(context);

            initialized = true;

            if (callback != null) {
                callback.onSuccess(null);
            }
        }
    }

    /**
     * Public so a config can also be applied after initialize; a null config does nothing, and
     * each non-null call schedules another post-process run.
     */
    public static void setConfig(PPConfig opts) {
        if (opts != null) {
            opts.apply();
            initPostProcess();
        }
    }

    private static void initPostProcess() {
        // The 300 ms delayed task is posted to the main looper, where a Toast can be shown; the
        // crack-app check runs only on the REAL server with the option enabled, never alongside
        // the environment toast.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                Context context = PPBase.Factory.getInstance().getAppContext();
                if (context != null) {
                    PPApiServer server = PPNetwork.getApiServer();

                    if (server != PPApiServer.REAL) {
                        Toast.makeText(context, String.format("P+ SDK Environment : %s", server.name()),
                                Toast.LENGTH_SHORT).show();
                    } else if (PPOptionConfig.checkCrackApp()) {
                        // Check crack app
                        PPApp.checkCrackApp(context);
                    }
                }
            }
        }, 300);

        // Runs immediately on the calling thread, not inside the delayed task.
        PPReferrer.registerReferrer(PPBase.Factory.getInstance().getAppContext(), 0);
    }


    /**
     * These accessors do not check initialized; each returns whatever the module factory's
     * getInstance gives.
     */
    public static PPDevice Device() {
        return PPDevice.Factory.getInstance();
    }

    public static PPEula Eula() {
        return PPEula.Factory.getInstance();
    }

    public static PPAuth Auth() {
        return PPAuth.Factory.getInstance();
    }

    public static PPBanner Banner() {
        return PPBanner.Factory.getInstance();
    }

    public static PPCustomerCenter CustomerCenter() {
        return PPCustomerCenter.Factory.getInstance();
    }

    public static PPPush Push() {
        return PPPush.Factory.getInstance();
    }

    public static PPBadge Badge() {
        return PPBadge.Factory.getInstance();
    }

    public static PPPushRemote PushRemote() {
        return PPPushRemote.Factory.getInstance();
    }

    public static PPPushLocal PushLocal() {
        return PPPushLocal.Factory.getInstance();
    }

    public static PPPurchase Purchase() {
        return PPPurchase.Factory.getInstance();
    }

    public static PPTracking Tracking() {
        return PPTracking.Factory.getInstance();
    }

    public static PPMember Member() {
        return PPMember.Factory.getInstance();
    }

    public static PPExternal External() {
        return PPExternal.Factory.getInstance();
    }

    public static PPGlobal Global() {
        return PPGlobal.Factory.getInstance();
    }

    /**************************************************************************
     * External Callback Registration
     **************************************************************************/

    public static void setOnPushReceivedListener(PPCallback<String> callback) {
        ((PPPushImpl) PPSdk.Push()).setOnReceivedListener(callback);
    }

    /**
     * Casts the push module to PPPushImpl, so a different implementation from the factory throws
     * ClassCastException here.
     */
    public static void setOnPushClickedListener(PPCallback<Void> callback) {
        ((PPPushImpl) PPSdk.Push()).setOnClickedListener(callback);
    }

    public static void setOnNewbieListener(PPCallback<Map<String, Object>> callback) {
        PPReferrer.setOnNewbieListener(callback);
    }

    public static void setOnRetryPurchaseListener(PPCallback<List<IAPResult>> callback) {
        ((PPPurchaseImpl) PPSdk.Purchase()).setOnRetryPurchaseListener(callback);
    }
}
