/*
 * Relays MobVista reward video callbacks to the mediation listener, posting each through the
 * activity's UI thread. setLoadCalled and setLoadingCnt have to be set before a load starts so
 * that the load result is reported once, when the last expected unit answers. unitId names the
 * unit in show events, and showing is set by showCalled and cleared when the video closes or
 * fails. Events are dropped when the listener is null.
 */
package com.fendabex.adiscope.adapter.mobvista;

import android.app.Activity;

import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.mediation.reward.MediationRewardedVideoAdAdapter;
import com.fendabex.adiscope.mediation.reward.MediationRewardedVideoAdListener;
import com.fendabex.adiscope.reward.RewardItem;
import com.fendabex.adiscope.util.OpenLogger;
import com.mobvista.msdk.out.RewardVideoListener;

/**
 * Relays MobVista's video events to the mediation on the UI thread. While a load is running, the
 * last of its units to answer reports it once; the adapter's isLoaded decides success.
 */
public class MobVistaMediationEventForwarder implements RewardVideoListener {
    private boolean loadCalled;
    /**
     * Counts load answers still expected in the running load.
     */
    private int loadingCnt;
    private boolean showing;
    private final Activity activity;
    private final MediationRewardedVideoAdListener listener;
    private final MobVistaAdapter adapter;
    private String unitId;

    public MobVistaMediationEventForwarder(Activity activity, MediationRewardedVideoAdListener listener, MobVistaAdapter adapter) {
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

    public void setLoadingCnt(int loadingCnt) {
        this.loadingCnt = loadingCnt;
    }

    /** A show is in progress until the video closes or fails. */
    public void showCalled() {
        showing = true;
    }

    @Override
    public void onVideoLoadSuccess(String mvUnitId) {
        loadAnswered();
    }

    @Override
    public void onVideoLoadFail(String errorMsg) {
        OpenLogger.logw("Mobvista.onVideoLoadFail " + errorMsg);
        loadAnswered();
    }

    private void loadAnswered() {
        // With loadingCnt set to 3, the first two answers drop it to 2 and then 1, and the third
        // sees 1 and reports. A count of 0 or 1 reports on the first answer; answers with
        // loadCalled false only decrement.
        if (loadCalled && loadingCnt <= 1) {
            // Cleared before reporting so a later answer from the same load falls into the
            // decrement branch instead of reporting again.
            loadCalled = false;
            loadingCnt = 0;
            // Whether the last unit's own callback was success or failure doesn't matter;
            // adapter.isLoaded alone picks the event that goes out.
            if (adapter.isLoaded()) {
                onAdLoaded(adapter);
            } else {
                onAdFailedToLoad(adapter, AdiscopeError.MEDIATION_ERROR);
            }
        } else {
            loadingCnt--;
        }
    }

    @Override
    public void onAdShow() {
        relay(new Runnable() {
            @Override
            public void run() {
                // unitId is read when this runs on the UI thread, not when the event arrived, so
                // it reflects the latest setUnitId.
                listener.onAdOpened(unitId, adapter);
            }
        });
    }

    @Override
    public void onAdClose(boolean isCompleteView, final String rewardName, final float rewardAmount) {
        // Cleared on the callback's thread, before any event is relayed.
        showing = false;
        // The reward goes out only for a fully watched video, and before onAdClosed, since both
        // pass through relay in this order.
        if (isCompleteView) {
            final RewardItem item = new RewardItem() {
                @Override
                public String getType() {
                    return rewardName;
                }

                @Override
                public long getAmount() {
                    // The float amount is truncated toward zero, e.g. 2.9 gives 2.
                    return (long) rewardAmount;
                }
            };
            relay(new Runnable() {
                @Override
                public void run() {
                    listener.onRewarded(unitId, adapter, item);
                }
            });
        }
        relay(new Runnable() {
            @Override
            public void run() {
                listener.onAdClosed(unitId, adapter);
            }
        });
    }

    @Override
    public void onShowFail(String errorMsg) {
        OpenLogger.logw("Mobvista.onShowFail " + errorMsg);
        // Goes through onAdFailedToShow so showing is reset as well.
        onAdFailedToShow(adapter, AdiscopeError.MEDIATION_ERROR);
    }

    /**
     * The adapter passed in, not the field of the same name, is what reaches the listener.
     */
    public void onInitializationSucceeded(final MediationRewardedVideoAdAdapter adapter) {
        relay(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSucceeded(adapter);
            }
        });
    }

    public void onInitializationFailed(final MediationRewardedVideoAdAdapter adapter, final AdiscopeError error) {
        relay(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationFailed(adapter, error);
            }
        });
    }

    public void onAdLoaded(final MediationRewardedVideoAdAdapter adapter) {
        relay(new Runnable() {
            @Override
            public void run() {
                listener.onAdLoaded(adapter);
            }
        });
    }

    public void onAdFailedToLoad(final MediationRewardedVideoAdAdapter adapter, final AdiscopeError error) {
        relay(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedToLoad(adapter, error);
            }
        });
    }

    public void onAdFailedToShow(final MediationRewardedVideoAdAdapter adapter, final AdiscopeError error) {
        showing = false;
        relay(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedToShow(unitId, adapter, error);
            }
        });
    }

    private void relay(Runnable event) {
        // With no listener nothing is posted; otherwise runOnUiThread runs the event at once when
        // already on the UI thread, else queues it.
        if (null != listener) {
            activity.runOnUiThread(event);
        }
    }
}
