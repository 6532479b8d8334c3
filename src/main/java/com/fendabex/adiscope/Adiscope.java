package com.fendabex.adiscope;

import android.app.Activity;

import com.fendabex.adiscope.core.AdiscopeManager;
import com.fendabex.adiscope.model.IUnitStatus;
import com.fendabex.adiscope.offerwall.OfferwallAd;
import com.fendabex.adiscope.reward.RewardedVideoAd;

/**
 * Entry point of SDK<br/>
 * Sdk entry point class, and it provides initialize and getting class of ads.
 */

public class Adiscope
{
    /**
     * initialize with context<br/>
     * <br/>
     * Adiscope sdk initialize will be done with given activity.
     *
     * @param activity initialize process will done with activity context.
     */
    public static void initialize(Activity activity)
    {
        // Every entry point forwards to the single manager instance; this class keeps no state of
        // its own.
        AdiscopeManager.getInstance().initializeFromManifest(activity);
    }

    /**
     * initialize with given parameter
     *
     * Adiscope sdk initialize will be done with given params.
     *
     * @param activity activity used for initialize.
     * @param applicationId unique id of application.
     * @param secretKey security key of application.
     */

    public static void initialize(Activity activity, String applicationId, String secretKey)
    {
        AdiscopeManager.getInstance().initialize(activity, applicationId, secretKey);
    }

    /**
     * Initialize with given parameter and callbackTag<br/>
     *
     * Adiscope sdk initialize will be done with given params.<br/>
     *
     * @param activity activity used for initialize.
     * @param applicationId unique id of application.
     * @param secretKey security key of application.
     * @param callbackTag tag passed along with reward callbacks.
     */
    public static void initialize(Activity activity, String applicationId, String secretKey, String callbackTag)
    {
        // callbackTag reaches the mediation adapters, which join it with the user id, e.g.
        // "u1|tag".
        AdiscopeManager.getInstance().initializeWithCallbackTag(activity, applicationId, secretKey, callbackTag);
    }
    /**
     * Get offerwall ad instance
     *
     * @param activity it is used for getting activity of show ads.
     * @return {@link OfferwallAd}
     */
    public static OfferwallAd getOfferwallAdInstance(Activity activity)
    {
        return AdiscopeManager.getInstance().getOfferwallAd(activity);
    }

    /**
     * Get reward video ad instance
     *
     * @param activity it is used for getting activity of show ads
     * @return {@link RewardedVideoAd}
     */
    public static RewardedVideoAd getRewardedVideoAdInstance(Activity activity)
    {
        return AdiscopeManager.getInstance().getRewardedVideoAd(activity);
    }

    /**
     * Get option setter instance
     *
     * @param activity is used for getting activity of show ads
     */
    public static OptionSetter getOptionSetterInstance(Activity activity)
    {
        // The option setter is whatever the manager's getSponsorshipAd returns for this activity.
        return AdiscopeManager.getInstance().getSponsorshipAd(activity);
    }

    /**
     * Set the user id.
     *
     * @param userId - Unique identifier of user
     * @return boolean
     */
    public static boolean setUserId(String userId)
    {
        // The boolean result comes unchanged from the manager.
        return AdiscopeManager.getInstance().setUserId(userId);
    }

    /**
     * Get the status of the Ad unit ID.
     *
     * @param unitId - Unique identifier of unit.
     * @param callback Callback will be given unit status about unit Id. For more information {@link IUnitStatus}
     */
    public static void getUnitStatus(String unitId, IUnitStatus callback)
    {
        // The status arrives through callback, not as a return value.
        AdiscopeManager.getInstance().getUnitStatus(unitId, callback);
    }
}
