package com.fendabex.adiscope.reward;

import com.fendabex.adiscope.AdiscopeError;

/**
 * The app's callbacks for rewarded videos; called on the main thread.
 */
public interface RewardedVideoAdListener {
    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdFailedToLoad(AdiscopeError error);

    void onRewardedVideoAdOpened(String unitId);

    void onRewardedVideoAdClosed(String unitId);

    void onRewarded(String unitId, RewardItem item);

    void onRewardedVideoAdFailedToShow(String unitId, AdiscopeError error);
}
