package com.fendabex.adiscope.reward;

/**
 * What a watched video pays: the reward unit and its amount.
 */
public interface RewardItem {
    String getType();

    long getAmount();
}
