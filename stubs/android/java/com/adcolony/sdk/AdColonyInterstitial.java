/* Stand-in for a filled AdColony ad: shown once, as opened, rewarded and closed. */
package com.adcolony.sdk;

public class AdColonyInterstitial {
    private final String zoneId;
    private final AdColonyInterstitialListener listener;
    private boolean shown;

    AdColonyInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        this.zoneId = zoneId;
        this.listener = listener;
    }

    /** Shows the ad; false when it was shown already. */
    public boolean a() {
        if (shown) {
            return false;
        }
        shown = true;
        AdColony.MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.onOpened(AdColonyInterstitial.this);
                if (AdColony.rewardListener != null) {
                    AdColony.rewardListener.onReward(new AdColonyReward("reward", 1));
                }
                listener.onClosed(AdColonyInterstitial.this);
            }
        });
        return true;
    }

    /** The zone id. */
    public String c() {
        return zoneId;
    }
}
