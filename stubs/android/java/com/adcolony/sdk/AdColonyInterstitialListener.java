/* Stand-in for AdColony's ad listener. */
package com.adcolony.sdk;

/**
 * Lacks AdColony's other listener callbacks, such as onClicked.
 */
public abstract class AdColonyInterstitialListener {
    public abstract void onRequestFilled(AdColonyInterstitial ad);

    public void onRequestNotFilled(AdColonyZone zone) {
    }

    public void onOpened(AdColonyInterstitial ad) {
    }

    public void onClosed(AdColonyInterstitial ad) {
    }
}
