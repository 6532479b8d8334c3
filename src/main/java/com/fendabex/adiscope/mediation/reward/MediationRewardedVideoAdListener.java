/*
 * Declares the callbacks an ad network adapter uses to report initialization, loading, showing and
 * rewards back to the mediation; each one passes the adapter itself, so the receiver can tell
 * which network reported, and the show-time events also carry the unit id.
 */
package com.fendabex.adiscope.mediation.reward;

import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.reward.RewardItem;

/**
 * What an adapter reports back to the mediation.
 */
public interface MediationRewardedVideoAdListener {
    void onInitializationSucceeded(MediationRewardedVideoAdAdapter adapter);

    void onInitializationFailed(MediationRewardedVideoAdAdapter adapter, AdiscopeError error);

    void onAdLoaded(MediationRewardedVideoAdAdapter adapter);

    void onAdFailedToLoad(MediationRewardedVideoAdAdapter adapter, AdiscopeError error);

    void onAdOpened(String unitId, MediationRewardedVideoAdAdapter adapter);

    void onAdClosed(String unitId, MediationRewardedVideoAdAdapter adapter);

    void onRewarded(String unitId, MediationRewardedVideoAdAdapter adapter, RewardItem item);

    void onAdFailedToShow(String unitId, MediationRewardedVideoAdAdapter adapter, AdiscopeError error);
}
