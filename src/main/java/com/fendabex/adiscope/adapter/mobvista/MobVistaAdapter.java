/*
 * Serves rewarded video through the MobVista SDK and keeps one MVRewardVideoHandler per inner unit
 * id. initialize checks app_id and app_key from extras and starts the SDK. loadAd splits unit_ids
 * on semicolons, tells the forwarder how many loads to expect, and creates, registers and loads a
 * handler for each id. showVideo and the two-argument isLoaded then look handlers up by the
 * unit_id in extras. Every handler reports to the same MobVistaMediationEventForwarder, which also
 * gets the outer unit id at show time. initialize must run before loadAd or showVideo, because
 * forwarder and activity are set only there.
 */
package com.fendabex.adiscope.adapter.mobvista;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.mobvista.msdk.MobVistaSDK;
import com.mobvista.msdk.out.MVRewardVideoHandler;
import com.mobvista.msdk.out.MobVistaSDKFactory;
import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.mediation.reward.MediationRewardedVideoAdAdapter;
import com.fendabex.adiscope.mediation.reward.MediationRewardedVideoAdListener;
import com.fendabex.adiscope.util.OpenLogger;

import java.util.HashMap;
import java.util.Map;

public class MobVistaAdapter implements MediationRewardedVideoAdAdapter {

    private static final String APP_ID = "app_id";
    private static final String UNIT_IDS = "unit_ids";
    private static final String APP_KEY = "app_key";
    private static final String REWARD_ID = "reward_id";
    private static final String UNIT_ID = "unit_id";
    private static final String DELIMITER = ";";
    private String userId;
    private String callbackTag;
    private Activity activity;
    /**
     * Keyed by inner unit id. An entry is replaced when its id is loaded again but is never
     * removed, so ids from earlier loadAd calls remain.
     */
    private Map<String, MVRewardVideoHandler> mvRewardVideoHandlerMap = new HashMap<>();
    private boolean initialized;
    private String[] dangerousPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private MobVistaMediationEventForwarder forwarder;

    @Override
    public void initialize(Activity activity, String userId, String callbackTag, MediationRewardedVideoAdListener listener, Bundle extras) {
        this.activity = activity;
        this.userId = userId;
        this.callbackTag = callbackTag;
        this.forwarder = new MobVistaMediationEventForwarder(activity, listener, this);
        // extras must not be null; a missing or empty app_id or app_key reports
        // SERVER_SETTING_ERROR, skips SDK init and leaves initialized false.
        String app_id = extras.getString(APP_ID);
        if (TextUtils.isEmpty(app_id)) {
            forwarder.onInitializationFailed(this, AdiscopeError.SERVER_SETTING_ERROR);
            return;
        }
        String app_key = extras.getString(APP_KEY);
        if (TextUtils.isEmpty(app_key)) {
            forwarder.onInitializationFailed(this, AdiscopeError.SERVER_SETTING_ERROR);
            return;
        }
        MobVistaSDK sdk = MobVistaSDKFactory.getMobVistaSDK();
        sdk.init(sdk.getMVConfigurationMap(app_id, app_key), activity);
        initialized = true;
        forwarder.onInitializationSucceeded(this);
    }

    @Override
    public void loadAd(Bundle extras) {
        String unitIds = extras.getString(UNIT_IDS);
        if (TextUtils.isEmpty(unitIds)) {
            forwarder.onAdFailedToLoad(this, AdiscopeError.SERVER_SETTING_ERROR);
            return;
        }
        // The -1 limit keeps empty pieces, e.g. "a;;b;" gives four ids "a", "", "b" and "", and a
        // handler is made for each.
        String[] splits = unitIds.split(DELIMITER, -1);
        if (splits.length == 0) {
            forwarder.onAdFailedToLoad(this, AdiscopeError.SERVER_SETTING_ERROR);
            return;
        }
        // Set before any handler is created or loaded, so the forwarder holds them before the
        // first handler callback can arrive.
        forwarder.setLoadingCnt(splits.length);
        forwarder.setLoadCalled(true);
        for (String unitId : splits) {
            MVRewardVideoHandler mvRewardVideoHandler = new MVRewardVideoHandler(activity, unitId);
            mvRewardVideoHandler.setRewardVideoListener(forwarder);
            mvRewardVideoHandler.load();
            // A repeated id replaces the earlier handler in the map while still counting in
            // loadingCnt, e.g. "a;a" sets a count of 2 with one map entry.
            mvRewardVideoHandlerMap.put(unitId, mvRewardVideoHandler);
        }
    }

    @Override
    public void showVideo(String unitId, Bundle extras) {
        // Called before any lookup, so it runs even when the show then fails.
        forwarder.showCalled();
        forwarder.setUnitId(unitId);
        String rewardId = extras.getString(REWARD_ID);
        String innerUnitId = extras.getString(UNIT_ID);
        // An unknown inner id and a handler that is not yet ready both report MEDIATION_ERROR.
        if (mvRewardVideoHandlerMap.containsKey(innerUnitId)) {
            if (mvRewardVideoHandlerMap.get(innerUnitId).isReady()) {
                // Custom data joins userId, the outer unitId and callbackTag with pipes, e.g.
                // "u1", "main" and "t9" give "u1|main|t9"; rewardId is null if reward_id is
                // absent.
                mvRewardVideoHandlerMap.get(innerUnitId).show(rewardId, userId + "|" + unitId + "|" + callbackTag);
            } else {
                OpenLogger.logw("Mobvista.showVideo error");
                forwarder.onAdFailedToShow(this, AdiscopeError.MEDIATION_ERROR);
            }
        } else {
            OpenLogger.logw("Mobvista.showVideo error");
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
    public boolean isLoaded() {
        // True if a handler from any earlier loadAd is ready; false when none has been loaded.
        for (MVRewardVideoHandler handler : mvRewardVideoHandlerMap.values()) {
            if (handler.isReady()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isLoaded(String unitId, Bundle extras) {
        // Only the inner unit_id from extras decides the result; the unitId argument is not read.
        String innerUnitId = extras.getString(UNIT_ID);
        if (mvRewardVideoHandlerMap.containsKey(innerUnitId)) {
            return mvRewardVideoHandlerMap.get(innerUnitId).isReady();
        }
        return false;
    }

    @Override
    public void setUserId(String userId) {
        // Takes effect on the next showVideo, which builds its custom data string from this field.
        this.userId = userId;
    }

    @Override
    public String getName() {
        return "mobvista";
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestroy() {
    }
}
