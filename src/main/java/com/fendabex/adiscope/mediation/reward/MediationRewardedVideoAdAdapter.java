package com.fendabex.adiscope.mediation.reward;

import android.app.Activity;
import android.os.Bundle;

/**
 * One ad network behind the mediation; built by reflection from the class name the server gives.
 */
public interface MediationRewardedVideoAdAdapter {
    void initialize(Activity activity, String userId, String callbackTag, MediationRewardedVideoAdListener listener, Bundle config);

    void loadAd(Bundle params);

    void showVideo(String unitId, Bundle params);

    boolean isInitialized();

    String[] getRequiredPermissions();

    boolean isLoaded();

    boolean isLoaded(String unitId, Bundle params);

    void setUserId(String userId);

    String getName();

    void onDestroy();

    void onPause();

    void onResume();
}
