/*
 * Connects the AdColony SDK to the mediation rewarded-video interface: initialize reads app_id and
 * zone_ids from the server Bundle, configures AdColony and registers a shared
 * AdColonyMediationEventForwarder as reward listener, then loadAd requests one interstitial per
 * zone through that forwarder. The forwarder hands each filled interstitial back through
 * putAdColonyInterstitial, and showVideo later takes it out of the map by the zone_id setting, so
 * each stored ad is handed to AdColony for showing at most once. initialize has to run first,
 * because loadAd and showVideo dereference the forwarder it creates.
 */
package com.fendabex.adiscope.adapter.adcolony;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.mediation.reward.MediationRewardedVideoAdAdapter;
import com.fendabex.adiscope.mediation.reward.MediationRewardedVideoAdListener;
import com.fendabex.adiscope.util.OpenLogger;

import java.util.HashMap;
import java.util.Map;

public class AdColonyAdapter implements MediationRewardedVideoAdAdapter
{
    private static final String DELIMITER = ";";

    private static final String APP_ID = "app_id";
    private static final String ZONE_IDS = "zone_ids";
    private static final String ZONE_ID = "zone_id";

    /**
     * Interstitials ready to show, keyed by c() of each filled ad; showVideo and both isLoaded
     * methods read it, and showVideo removes an entry before showing it.
     */
    private Map<String, AdColonyInterstitial> adColonyInterstitialMap = new HashMap<>();
    private Activity activity;
    private String userId;
    private String callbackTag;
    private AdColonyMediationEventForwarder forwarder;

    private boolean initialized;
    /**
     * Runtime permissions reported to the mediation layer through getRequiredPermissions.
     */
    private String[] dangerousPermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    public void initialize(Activity activity, String userId, String callbackTag, MediationRewardedVideoAdListener listener, Bundle configuration)
    {
        this.activity = activity;
        // Created before the config checks so that a failed check can still be reported through
        // it.
        forwarder = new AdColonyMediationEventForwarder(activity, listener, this);

        // A missing or empty app_id or zone_ids ends with SERVER_SETTING_ERROR and leaves
        // initialized false.
        String appId = configuration.getString(APP_ID);
        if (TextUtils.isEmpty(appId))
        {
            forwarder.onInitializationFailed(this, AdiscopeError.SERVER_SETTING_ERROR);
            return;
        }

        String zoneIds = configuration.getString(ZONE_IDS);
        if (TextUtils.isEmpty(zoneIds))
        {
            forwarder.onInitializationFailed(this, AdiscopeError.SERVER_SETTING_ERROR);
            return;
        }

        // Limit -1 keeps trailing empty entries, so "z1;z2;" gives three ids with the last one
        // empty.
        String[] zoneIdsArray = zoneIds.split(DELIMITER, -1);
        this.userId = userId;
        this.callbackTag = callbackTag;

        AdColonyAppOptions appOptions = new AdColonyAppOptions();
        // The userId|callbackTag string is passed to the options only when a user id is known;
        // user u7 with tag t gives "u7|t".
        if (!TextUtils.isEmpty(userId))
        {
            appOptions.a(userId + "|" + callbackTag);
        }
        AdColony.configure(this.activity, appOptions, appId, zoneIdsArray);
        AdColony.setRewardListener(forwarder);

        initialized = true;
        forwarder.onInitializationSucceeded(this);
    }

    @Override
    public void loadAd(Bundle configuration)
    {
        String zoneIds = configuration.getString(ZONE_IDS);
        if (TextUtils.isEmpty(zoneIds))
        {
            forwarder.onAdFailedToLoad(this, AdiscopeError.SERVER_SETTING_ERROR);
            return;
        }

        String[] zoneIdArray = zoneIds.split(DELIMITER, -1);
        if (zoneIdArray.length == 0)
        {
            forwarder.onAdFailedToLoad(this, AdiscopeError.SERVER_SETTING_ERROR);
            return;
        }

        // The forwarder counts down one per zone response and reports a single load result on the
        // last one, so the count must be set before any request goes out.
        forwarder.setLoadingCnt(zoneIdArray.length);
        forwarder.setLoadCalled(true);
        for (String zoneId : zoneIdArray)
        {
            AdColony.requestInterstitial(zoneId, forwarder);
        }
    }

    @Override
    public void showVideo(String unitId, Bundle configuration)
    {
        // Stored so the later open, reward, close and show-failure callbacks carry this unit id.
        forwarder.setUnitId(unitId);

        AdColonyAppOptions appOptions = AdColony.getAppOptions();
        // Rebuilds the option string as userId|unitId|callbackTag before showing, for example
        // "u7|unitA|t"; setUserId later writes back the two-part form.
        appOptions.a(userId + "|" + unitId + "|" + callbackTag);
        AdColony.setAppOptions(appOptions);

        String zoneId = configuration.getString(ZONE_ID);
        if (adColonyInterstitialMap.containsKey(zoneId))
        {
            // Removing before showing means a second showVideo for the same zone fails with
            // MEDIATION_ERROR until loadAd fills it again.
            AdColonyInterstitial adColonyInterstitial = adColonyInterstitialMap.remove(zoneId);
            // A false result from a() is reported to the listener as a show failure.
            if (!adColonyInterstitial.a())
            {
                OpenLogger.logw("Adcolony.showVideo show fail");
                forwarder.onAdFailedToShow(this, AdiscopeError.MEDIATION_ERROR);
            }
        }
        else
        {
            OpenLogger.logw("Adcolony.showVideo no containsKey");
            forwarder.onAdFailedToShow(this, AdiscopeError.MEDIATION_ERROR);
        }
    }

    @Override
    public boolean isInitialized()
    {
        return initialized;
    }

    @Override
    public String[] getRequiredPermissions()
    {
        return dangerousPermissions;
    }

    @Override
    public boolean isLoaded()
    {
        // True when any zone holds an ad, whichever zone the caller needs.
        return !adColonyInterstitialMap.isEmpty();
    }

    @Override
    public boolean isLoaded(String unitId, Bundle configuration)
    {
        String zoneId = configuration.getString(ZONE_ID);
        // Only the zone_id setting decides the answer; unitId is not used.
        return adColonyInterstitialMap.containsKey(zoneId);
    }

    @Override
    public void setUserId(String userId)
    {
        // Replaces the option string with userId|callbackTag, dropping the unit id that showVideo
        // added.
        this.userId = userId;

        AdColonyAppOptions appOptions = AdColony.getAppOptions();
        appOptions.a(userId + "|" + callbackTag);
        AdColony.setAppOptions(appOptions);
    }

    @Override
    public String getName()
    {
        return "adcolony";
    }

    @Override
    public void onDestroy()
    {

    }

    @Override
    public void onPause()
    {

    }

    @Override
    public void onResume()
    {

    }

    /**
     * Called by the forwarder from onRequestFilled; a second fill with the same key replaces the
     * earlier ad.
     */
    public void putAdColonyInterstitial(AdColonyInterstitial adColonyInterstitial)
    {
        adColonyInterstitialMap.put(adColonyInterstitial.c(), adColonyInterstitial);
    }
}
