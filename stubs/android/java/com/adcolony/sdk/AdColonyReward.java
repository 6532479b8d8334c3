/* Stand-in for an AdColony reward: its name and amount. */
package com.adcolony.sdk;

public class AdColonyReward {
    private final String name;
    private final int amount;

    AdColonyReward(String name, int amount) {
        this.name = name;
        this.amount = amount;
    }

    /** The amount. */
    public int a() {
        return amount;
    }

    /** The reward name. */
    public String b() {
        return name;
    }
}
