/* Stand-in for an IronSource placement: its reward name and amount. */
package com.ironsource.c.d;

public class k {
    private final String placementName;
    private final String rewardName;
    private final int rewardAmount;

    public k(String placementName, String rewardName, int rewardAmount) {
        this.placementName = placementName;
        this.rewardName = rewardName;
        this.rewardAmount = rewardAmount;
    }

    /** The reward name. */
    public String c() {
        return rewardName;
    }

    /** The reward amount. */
    public int d() {
        return rewardAmount;
    }

    @Override
    public String toString() {
        return placementName + ": " + rewardAmount + " " + rewardName;
    }
}
