package com.fendabex.adiscope.reward;

/**
 * Loads and shows rewarded videos of a unit.
 */
public interface RewardedVideoAd {
    void loadAll();

    void load(String unitId);

    boolean isLoaded(String unitId);

    boolean show();

    void setRewardedVideoAdListener(RewardedVideoAdListener listener);
}
