/*
 * Relays rewarded-video events to a MediationRewardedVideoAdListener, both those it receives as
 * the x that IronSourceAdapter hands to g and those the adapter reports itself. Each relay method
 * posts its listener call to the activity's UI thread and does nothing when the listener is null.
 * It shares two fields with IronSourceAdapter. unitId is set in showVideo and attached to open,
 * reward, close and show-failure reports. loadCalled is set when loadAd finds nothing ready and is
 * consumed by the next availability change.
 */
package com.fendabex.adiscope.adapter.ironsource;

import android.app.Activity;

import com.ironsource.c.c.b;
import com.ironsource.c.d.k;
import com.ironsource.c.e.x;
import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.mediation.reward.MediationRewardedVideoAdAdapter;
import com.fendabex.adiscope.mediation.reward.MediationRewardedVideoAdListener;
import com.fendabex.adiscope.reward.RewardItem;
import com.fendabex.adiscope.util.OpenLogger;

public class IronSourceMediationEventForwarder implements x {

    private Activity activity;
    private MediationRewardedVideoAdListener listener;
    private IronSourceAdapter adapter;
    private String unitId;
    /**
     * True while a loadAd is waiting for an availability change to decide between loaded and
     * failed.
     */
    private boolean loadCalled;

    public IronSourceMediationEventForwarder(Activity activity, MediationRewardedVideoAdListener listener, IronSourceAdapter adapter) {
        this.activity = activity;
        this.listener = listener;
        this.adapter = adapter;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public void setLoadCalled(boolean loadCalled) {
        this.loadCalled = loadCalled;
    }

    @Override
    public void onRewardedVideoAdOpened() {
        onAdOpened(adapter);
    }

    @Override
    public void onRewardedVideoAdClosed() {
        onAdClosed(adapter);
    }

    @Override
    public void onRewardedVideoAvailabilityChanged(boolean available) {
        // Availability changes with no pending load are dropped, so only loads started through
        // loadAd get a report.
        if (loadCalled) {
            // Cleared before reporting, so one pending load yields exactly one loaded or failed
            // report even if more changes arrive.
            loadCalled = false;
            // A false argument still counts as loaded when adapter.isLoaded(), which returns
            // g.a(), is true; only when both are false does MEDIATION_ERROR go out.
            if (available || adapter.isLoaded()) {
                onAdLoaded(adapter);
            } else {
                OpenLogger.logw("Ironsource.onRewardedVideoAvailabilityChanged available : " + available);
                onAdFailedToLoad(adapter, AdiscopeError.MEDIATION_ERROR);
            }
        }
    }

    /**
     * Started and ended events are accepted and relay nothing.
     */
    public void onRewardedVideoAdStarted() {
    }

    public void onRewardedVideoAdEnded() {
    }

    @Override
    public void onRewardedVideoAdRewarded(k placement) {
        // getType and getAmount read placement.c() and placement.d() each time they are called,
        // instead of copying them when the reward arrives.
        onRewarded(adapter, new RewardItem() {
            @Override
            public String getType() {
                return placement.c();
            }

            @Override
            public long getAmount() {
                return placement.d();
            }
        });
    }

    @Override
    public void onRewardedVideoAdShowFailed(b error) {
        // The error object is only logged; the listener always receives MEDIATION_ERROR.
        OpenLogger.logw("Ironsource.onRewardedVideoAdShowFailed : " + error);
        onAdFailedToShow(adapter, AdiscopeError.MEDIATION_ERROR);
    }

    public void onInitializationSucceeded(final MediationRewardedVideoAdAdapter adapter) {
        if (listener != null) {
            // The adapter parameter shadows the field; runOnUiThread runs the call at once only
            // when already on the UI thread, otherwise it is queued.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onInitializationSucceeded(adapter);
                }
            });
        }
    }

    /**
     * Raised by the adapter itself, not by g, when app_key is missing or empty.
     */
    public void onInitializationFailed(final MediationRewardedVideoAdAdapter adapter, final AdiscopeError error) {
        if (listener != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onInitializationFailed(adapter, error);
                }
            });
        }
    }

    /**
     * Reached both from loadAd directly and from an availability change with a pending load.
     */
    public void onAdLoaded(final MediationRewardedVideoAdAdapter adapter) {
        if (listener != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onAdLoaded(adapter);
                }
            });
        }
    }

    public void onAdFailedToLoad(final MediationRewardedVideoAdAdapter adapter, final AdiscopeError error) {
        if (listener != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onAdFailedToLoad(adapter, error);
                }
            });
        }
    }

    public void onAdOpened(final MediationRewardedVideoAdAdapter adapter) {
        if (listener != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // unitId is read when the runnable runs, not when it is posted, so a setUnitId
                    // in between changes the reported id.
                    listener.onAdOpened(unitId, adapter);
                }
            });
        }
    }

    public void onRewarded(final MediationRewardedVideoAdAdapter adapter, final RewardItem reward) {
        if (listener != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onRewarded(unitId, adapter, reward);
                }
            });
        }
    }

    public void onAdClosed(final MediationRewardedVideoAdAdapter adapter) {
        if (listener != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onAdClosed(unitId, adapter);
                }
            });
        }
    }

    public void onAdFailedToShow(final MediationRewardedVideoAdAdapter adapter, final AdiscopeError error) {
        if (listener != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onAdFailedToShow(unitId, adapter, error);
                }
            });
        }
    }
}
