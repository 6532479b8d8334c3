/* Stand-in for IronSource's rewarded-video listener. */
package com.ironsource.c.e;

import com.ironsource.c.c.b;
import com.ironsource.c.d.k;

/**
 * Lacks IronSource's ad-started, ad-ended callbacks.
 */
public interface x {
    void onRewardedVideoAdOpened();

    void onRewardedVideoAdClosed();

    void onRewardedVideoAvailabilityChanged(boolean available);

    void onRewardedVideoAdRewarded(k placement);

    void onRewardedVideoAdShowFailed(b error);
}
