/*
 * Stand-in for the AdColony ad SDK (not served; ad SDKs are not rebuilt here). It keeps the
 * configured zones and options, fills a request for a configured zone unless a test marks the zone
 * unfilled, and plays a shown ad as opened, rewarded and closed. Answers come on the main looper.
 */
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AdColony {
    /** Zones with no ad to give; set by a test. */
    public static final Set<String> unfilledZones = new HashSet<>();
    static AdColonyRewardListener rewardListener;
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static AdColonyAppOptions appOptions;
    private static final Set<String> zones = new HashSet<>();

    public static boolean configure(Activity activity, AdColonyAppOptions options, String appId, String... zoneIds) {
        appOptions = options;
        zones.addAll(Arrays.asList(zoneIds));
        return true;
    }

    public static boolean setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
        return true;
    }

    public static boolean requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (zones.contains(zoneId) && !unfilledZones.contains(zoneId)) {
                    listener.onRequestFilled(new AdColonyInterstitial(zoneId, listener));
                } else {
                    listener.onRequestNotFilled(new AdColonyZone());
                }
            }
        });
        return true;
    }

    public static AdColonyAppOptions getAppOptions() {
        return appOptions;
    }

    public static boolean setAppOptions(AdColonyAppOptions options) {
        appOptions = options;
        return true;
    }
}
