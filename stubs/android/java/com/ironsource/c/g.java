/*
 * Stand-in for the IronSource ad SDK's entry class (not served; ad SDKs are not rebuilt here). A
 * video is available after init unless a test sets fill false; a shown video plays as opened,
 * rewarded and closed on the main looper, and the next one then fills as init's did. Member
 * names are the ones the adapter calls.
 */
package com.ironsource.c;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.c.d.k;
import com.ironsource.c.e.x;

public class g {
    /** Ad kinds to initialize. */
    public enum a {
        REWARDED_VIDEO
    }

    /** Whether the network has a video to give; set by a test. */
    public static volatile boolean fill = true;
    /** The user id, ad unit and lifecycle the adapter passed last. */
    public static String userId;
    public static String adUnit;
    public static boolean paused;
    private static x listener;
    private static boolean available;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Sets the user id. */
    public static void a(String id) {
        userId = id;
    }

    /** Sets the rewarded-video listener. */
    public static void a(x rewardedVideoListener) {
        listener = rewardedVideoListener;
    }

    /** Initializes with the app key. */
    public static void a(Activity activity, String appKey, a... units) {
        available = fill;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.onRewardedVideoAvailabilityChanged(available);
            }
        });
    }

    /** Whether a video is available. */
    public static boolean a() {
        return available;
    }

    /** Takes the ad unit of the next show. */
    public static void b(String unit) {
        adUnit = unit;
    }

    /** Shows the video of the placement. */
    public static void c(final String placementId) {
        available = false;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoAdRewarded(new k(placementId, "reward", 1));
                listener.onRewardedVideoAdClosed();
                available = fill;
                listener.onRewardedVideoAvailabilityChanged(available);
            }
        });
    }

    /** The activity paused. */
    public static void b(Activity activity) {
        paused = true;
    }

    /** The activity resumed. */
    public static void a(Activity activity) {
        paused = false;
    }
}
