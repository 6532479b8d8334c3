/*
 * Process-wide entry point for the SDK. One lazily created instance holds the app's media
 * credentials, the user identity and the ad managers, and hands setup off to the session layer.
 * Initialization, from explicit arguments or from manifest meta-data, runs once and must come
 * before ad calls. It starts the analytics reporter, the transaction queue and then the session,
 * whose key later requests depend on. Ad managers are created on first request and shared, and
 * setUserId pushes a changed ID into any that already exist. Unit status queries go through the
 * session manager, so they wait for a session key before being sent.
 */
package com.fendabex.adiscope.core;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.core.network.ApiCall;
import com.fendabex.adiscope.core.network.ApiCallback;
import com.fendabex.adiscope.core.network.ApiResponse;
import com.fendabex.adiscope.core.cache.AnalyticsReporter;
import com.fendabex.adiscope.core.transaction.TransactionQueue;
import com.fendabex.adiscope.core.util.Logger;
import com.fendabex.adiscope.core.util.Serializer;
import com.fendabex.adiscope.core.offerwall.OfferwallAdImpl;
import com.fendabex.adiscope.core.rewardvideo.RewardedVideoManager;
import com.fendabex.adiscope.core.session.SessionManager;
import com.fendabex.adiscope.model.IUnitStatus;
import com.fendabex.adiscope.model.UnitStatus;
import com.fendabex.adiscope.offerwall.OfferwallAd;
import com.fendabex.adiscope.reward.RewardedVideoAd;

public class AdiscopeManager {
    /**
     * Guards instance creation, the one-time initialization and the lazy creation of the three ad
     * managers.
     */
    private static final Object lock = new Object();
    private static AdiscopeManager instance;

    private String mediaId = "";
    private String mediaSecret = "";
    private Activity activity;
    private String userId = "";
    private String userToken = "";
    private String adId = "";
    private String callbackTag = "";
    /**
     * Set once the first initialize call finishes its setup; later calls see it and change
     * nothing.
     */
    private boolean initialized;

    private RewardedVideoManager rewardedVideoAd;
    private OfferwallAdImpl offerwallAd;
    private SponsorshipAdManager sponsorshipAd;

    public static AdiscopeManager getInstance() {
        synchronized (lock) {
            if (null == instance) {
                instance = new AdiscopeManager();
            }
        }
        return instance;
    }

    /**
     * Reads the two meta-data keys below. A missing key arrives as null and is passed on to
     * initialize unchanged. A package lookup failure is only logged, so no initialization happens.
     */
    public void initializeFromManifest(android.app.Activity activity) {
        try {
            Bundle bundle = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // An app with no meta-data at all is treated as one without these keys.
            if (bundle == null) {
                bundle = Bundle.EMPTY;
            }
            String mediaId = bundle.getString("adiscope_media_id");
            String mediaSecret = bundle.getString("adiscope_media_secret");
            initialize(activity, mediaId, mediaSecret);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logError("Failed to initialize", e);
        }
    }

    public void initialize(Activity activity, String mediaId, String mediaSecret) {
        initializeWithCallbackTag(activity, mediaId, mediaSecret, "");
    }

    /**
     * Only the first call takes effect: once initialized is true, new credentials or a new tag are
     * ignored without error. The analytics reporter and transaction queue get the application
     * context before the session starts, and the session init task enqueues a successInit event to
     * that reporter when it succeeds.
     */
    public void initializeWithCallbackTag(Activity activity, String mediaId, String mediaSecret, String callbackTag) {
        Logger.logInfo("input.initialize mediaId:" + mediaId + ", callbackTag:" + callbackTag);
        synchronized (lock) {
            if (!initialized) {
                this.activity = activity;
                this.mediaId = mediaId;
                this.mediaSecret = mediaSecret;
                this.callbackTag = callbackTag;

                AnalyticsReporter.getInstance().initialize(activity.getApplicationContext());
                TransactionQueue.getInstance().initialize(activity.getApplicationContext());
                Logger.logDebug("sdk version: " + Serializer.getSdkVersion());
                SessionManager.getInstance().start(activity, mediaId, mediaSecret);

                initialized = true;
            }
        }
    }

    /**
     * Created from the first activity passed; later calls return the same object and ignore their
     * activity argument.
     */
    public OfferwallAd getOfferwallAd(Activity activity) {
        synchronized (lock) {
            if (null == offerwallAd) {
                offerwallAd = new OfferwallAdImpl(activity);
            }
            return offerwallAd;
        }
    }

    /**
     * Same lazy rule as getOfferwallAd: the first caller's activity is the one kept.
     */
    public RewardedVideoAd getRewardedVideoAd(Activity activity) {
        synchronized (lock) {
            if (null == rewardedVideoAd) {
                rewardedVideoAd = new RewardedVideoManager(activity);
            }
            return rewardedVideoAd;
        }
    }

    /**
     * The activity argument is not used; one shared manager is created on the first call.
     */
    public SponsorshipAdManager getSponsorshipAd(Activity activity){
        synchronized (lock){
            if(null == sponsorshipAd){
                sponsorshipAd = new SponsorshipAdManager();
            }
            return sponsorshipAd;
        }
    }

    /**
     * Accepts null, empty, or up to 20 characters, and stores null as an empty string. A
     * 21-character ID returns false and leaves the stored ID unchanged. Only managers that already
     * exist are told to refresh.
     */
    public boolean setUserId(String userId) {
        Logger.logInfo("input.setUserId userId:" + userId);

        if (!TextUtils.isEmpty(userId) && userId.length() > 20) {
            return false;
        } else {

            this.userId = userId == null ? "" : userId;

            if (rewardedVideoAd != null) {
                rewardedVideoAd.updateUserId();
            }

            if (offerwallAd != null) {
                offerwallAd.updateUserId();
            }

            return true;
        }
    }

    /**
     * Base64 of the ID's bytes in the default charset, with no padding and no line breaks; for
     * example "ab" becomes "YWI" rather than "YWI=".
     */
    public String getEncodedUserId() {
        return Base64.encodeToString(userId.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Same encoding followed by a pipe and the advertising ID. Until the session task sets that ID
     * it is empty, giving for example "YWI|".
     */
    public String getEncodedUserIdWithAdId() {
        return Base64.encodeToString(userId.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP) + "|" + adId;
    }

    public String getCallbackTag() {
        return callbackTag;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public Activity getActivity() {
        return activity;
    }

    public String getMediaId() {
        return mediaId;
    }

    /**
     * The call is sent through runWhenSessionReady, so it waits for a session key. The listener
     * gets a null error with the body on a successful response, INVALID_REQUEST on an unsuccessful
     * response, and NETWORK_ERROR when the call fails outright.
     */
    public void getUnitStatus(final String unitId, final IUnitStatus listener) {
        Logger.logInfo("input.getUnitStatus : " + unitId);

        ApiCall<UnitStatus> call = SessionManager.getApi().getUnitStatus(unitId);
        SessionManager.getInstance().runWhenSessionReady(call, new ApiCallback<UnitStatus>() {
            @Override
            public void onResponse(ApiCall<UnitStatus> call, ApiResponse<UnitStatus> response) {
                if (response.isSuccessful()) {
                    UnitStatus unitStatus = response.getBody();

                    Logger.logInfo("output.getUnitStatus : " + unitId + ", unitStatus : " + unitStatus);
                    listener.onResult(null, unitStatus);
                } else {
                    Logger.logError("getUnitStatus onResponse fail : " + response.getErrorMessage());
                    Logger.logInfo("output.getUnitStatus : " + unitId + ", " + AdiscopeError.INVALID_REQUEST);
                    listener.onResult(AdiscopeError.INVALID_REQUEST, null);
                }
            }

            @Override
            public void onFailure(ApiCall<UnitStatus> call, Throwable t) {
                Logger.logError("getUnitStatus onFailure : " + t);
                Logger.logInfo("output.getUnitStatus : " + unitId + ", " + AdiscopeError.NETWORK_ERROR);
                listener.onResult(AdiscopeError.NETWORK_ERROR, null);
            }
        });
    }

    /**
     * Switches the session client's base host; in dev server mode the session manager leaves it
     * unchanged.
     */
    public void setUseCloudFrontProxy(boolean enable) {
        Logger.logInfo("input.setUseCloudFrontProxy : " + enable);
        SessionManager.getInstance().setUseCloudFront(enable);
    }
}
