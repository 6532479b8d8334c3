/* Stand-in for AdColony's app options: the user id the reward is credited to. */
package com.adcolony.sdk;

public class AdColonyAppOptions {
    private String userId;

    /** Sets the user id. */
    public AdColonyAppOptions a(String userId) {
        this.userId = userId;
        return this;
    }

    public String getUserId() {
        return userId;
    }
}
