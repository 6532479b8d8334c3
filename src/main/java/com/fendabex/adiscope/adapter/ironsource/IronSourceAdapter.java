/*
 * Adapts the class g from com.ironsource.c to the MediationRewardedVideoAdAdapter interface.
 * initialize builds an IronSourceMediationEventForwarder, passes it to g along with a user string,
 * the activity and the app key, and reports success or failure through it. loadAd, showVideo and
 * the lifecycle hooks then call g directly and send every result to the listener through that
 * forwarder. The forwarder also holds the unit id and a pending-load flag that this class sets.
 * initialize must run first, since activity and forwarder are null until it does.
 */
package com.fendabex.adiscope.adapter.ironsource;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.ironsource.c.g;
import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.mediation.reward.MediationRewardedVideoAdAdapter;
import com.fendabex.adiscope.mediation.reward.MediationRewardedVideoAdListener;
import com.fendabex.adiscope.util.OpenLogger;

public class IronSourceAdapter implements MediationRewardedVideoAdAdapter {

    private static final String APP_KEY = "app_key";
    private static final String PLACEMENT_ID = "placement_id";
    private Activity activity;
    private String userId;
    private String callbackTag;
    private boolean initialized;
    private String[] dangerousPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private IronSourceMediationEventForwarder forwarder;

    @Override
    public void initialize(Activity activity, String userId, String callbackTag, MediationRewardedVideoAdListener listener, Bundle extras) {
        this.activity = activity;
        this.userId = userId;
        this.forwarder = new IronSourceMediationEventForwarder(activity, listener, this);
        // extras must not be null. A missing or empty app_key reports SERVER_SETTING_ERROR, makes
        // none of the g calls and leaves initialized false.
        String app_key = extras.getString(APP_KEY);
        if (TextUtils.isEmpty(app_key)) {
            forwarder.onInitializationFailed(this, AdiscopeError.SERVER_SETTING_ERROR);
            return;
        }
        // Joins user id and callback tag with a pipe, e.g. "u1" and "t9" give "u1|t9".
        g.a(userId + "|" + callbackTag);
        g.a(forwarder);
        g.a(activity, app_key, g.a.REWARDED_VIDEO);
        // Set only after all three g calls return, and before success is reported.
        this.initialized = true;
        forwarder.onInitializationSucceeded(this);
    }

    @Override
    public void loadAd(Bundle extras) {
        // A true g.a() reports the ad loaded at once, without waiting for any availability
        // callback.
        if (g.a()) {
            forwarder.onAdLoaded(this);
        } else {
            OpenLogger.logw("Ironsource.loadAd no isRewardedVideoAvailable");
            // The next availability change reports the load, loaded or failed.
            forwarder.setLoadCalled(true);
        }
    }

    @Override
    public void showVideo(String unitId, Bundle extras) {
        // Uppercases the id and turns each underscore into x, e.g. "reward_main" becomes
        // "REWARDxMAIN"; unitId must not be null.
        String adUnit = unitId.toUpperCase().replace("_", "x");
        g.b(adUnit);
        // Stored on the forwarder before g.c so that open, reward, close and show-failure reports
        // raised afterward carry this unit id.
        forwarder.setUnitId(unitId);
        // A missing placement_id gives null here, and that null is what g.c receives.
        String placementId = extras.getString(PLACEMENT_ID);
        if (g.a()) {
            g.c(placementId);
        } else {
            OpenLogger.logw("Ironsource.showVideo no isRewardedVideoAvailable");
            forwarder.onAdFailedToShow(this, AdiscopeError.MEDIATION_ERROR);
        }
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public String[] getRequiredPermissions() {
        return dangerousPermissions;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onPause() {
        // onPause and onResume pass the activity saved by initialize, which is null before
        // initialize runs.
        g.b(activity);
    }

    @Override
    public void onResume() {
        g.a(activity);
    }

    @Override
    public boolean isLoaded() {
        return g.a();
    }

    @Override
    public boolean isLoaded(String unitId, Bundle extras) {
        // Both isLoaded overloads return the same g.a() result, and neither reads its arguments.
        return g.a();
    }

    @Override
    public void setUserId(String userId) {
        // Updates only the field; the user string already given to g in initialize is not sent
        // again.
        this.userId = userId;
    }

    @Override
    public String getName() {
        return "ironsource";
    }
}
