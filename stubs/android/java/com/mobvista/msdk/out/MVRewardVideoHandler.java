/*
 * Stand-in for MobVista's rewarded-video handler of one unit: a load fills unless a test marks the
 * unit unfilled, a shown video plays as shown, then closed after a complete view; answers come on
 * the main looper.
 */
package com.mobvista.msdk.out;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class MVRewardVideoHandler {
    /** Units with no video to give; set by a test. */
    public static final Set<String> unfilledUnits = new HashSet<>();
    /** The user data of the last show. */
    public static String lastUserData;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final String unitId;
    private RewardVideoListener listener;
    private boolean ready;

    public MVRewardVideoHandler(Activity activity, String unitId) {
        this.unitId = unitId;
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        this.listener = listener;
    }

    public void load() {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                ready = !unfilledUnits.contains(unitId);
                if (ready) {
                    listener.onVideoLoadSuccess(unitId);
                } else {
                    listener.onVideoLoadFail("no fill for " + unitId);
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show(final String rewardId, String userData) {
        lastUserData = userData;
        ready = false;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdShow();
                listener.onAdClose(true, rewardId, 1);
            }
        });
    }
}
