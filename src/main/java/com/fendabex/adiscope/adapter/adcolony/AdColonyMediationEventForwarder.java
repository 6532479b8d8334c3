/*
 * Receives AdColony load, display and reward callbacks and relays them, along with the adapter's
 * own success and failure reports, to the mediation listener on the activity's UI thread. loadAd
 * arms it through setLoadingCnt and setLoadCalled so that the per-zone fill and no-fill callbacks
 * collapse into one load result, while each filled ad is stored back in the adapter. showVideo
 * sets unitId first, and the open, reward, close and show-failure relays pass that value on. Every
 * relay does nothing when the listener is null.
 */
package com.fendabex.adiscope.adapter.adcolony;

import android.app.Activity;

import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;
import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.mediation.reward.MediationRewardedVideoAdAdapter;
import com.fendabex.adiscope.mediation.reward.MediationRewardedVideoAdListener;
import com.fendabex.adiscope.reward.RewardItem;
import com.fendabex.adiscope.util.OpenLogger;

public class AdColonyMediationEventForwarder extends AdColonyInterstitialListener implements AdColonyRewardListener
{
    /**
     * loadCalled marks a pending loadAd; loadingCnt is how many zone responses that load still
     * awaits.
     */
    private boolean loadCalled;
    private int loadingCnt;
    private Activity activity;
    private MediationRewardedVideoAdListener listener;
    private AdColonyAdapter adapter;
    /**
     * Unit id of the latest showVideo; null until one has been called.
     */
    private String unitId;

    public AdColonyMediationEventForwarder(Activity activity,
                                           MediationRewardedVideoAdListener listener,
                                           AdColonyAdapter adapter)
    {
        this.activity = activity;
        this.listener = listener;
        this.adapter = adapter;
    }

    public void setUnitId(String unitId)
    {
        this.unitId = unitId;
    }

    public void setLoadCalled(boolean loadCalled)
    {
        this.loadCalled = loadCalled;
    }

    public void setLoadingCnt(int loadingCnt)
    {
        this.loadingCnt = loadingCnt;
    }

    //AdColonyInterstitialListener
    @Override
    public void onRequestFilled(AdColonyInterstitial adColonyInterstitial)
    {
        // Stored before the count check so the ad is in the map even when this is not the last
        // response.
        adapter.putAdColonyInterstitial(adColonyInterstitial);
        // The response that finds the count at 1 or below ends the load; with three zones the
        // count goes 3, 2, 1 and the third response reports loaded.
        if (loadCalled && loadingCnt <= 1)
        {
            // Reset so that later responses do not report a second load result.
            loadCalled = false;
            loadingCnt = 0;
            onAdLoaded(adapter);
        }
        else
        {
            loadingCnt--;
        }
    }

    @Override
    public void onRequestNotFilled(AdColonyZone adColonyZone)
    {
        super.onRequestNotFilled(adColonyZone);
        if (loadCalled && loadingCnt <= 1)
        {
            loadCalled = false;
            loadingCnt = 0;

            // One fill among several zones is enough: zones A and B where A fills and B does not
            // still end as loaded, because A's ad is already in the map.
            if (adapter.isLoaded())
            {
                onAdLoaded(adapter);
            }
            else
            {
                OpenLogger.logw("Adcolony.onRequestNotFilled not loaded");
                onAdFailedToLoad(adapter, AdiscopeError.MEDIATION_ERROR);
            }
        }
        else
        {
            loadingCnt--;
        }
    }

    @Override
    public void onOpened(AdColonyInterstitial ad)
    {
        super.onOpened(ad);

        onAdOpened(adapter);
    }

    @Override
    public void onClosed(AdColonyInterstitial ad)
    {
        super.onClosed(ad);

        onAdClosed(adapter);
    }

    /**
     * Wraps the AdColony reward in a RewardItem whose type and amount are read from b() and a()
     * each time the getters are called.
     */
    @Override
    public void onReward(final AdColonyReward adColonyReward)
    {
        onRewarded(adapter, new RewardItem()
        {
            @Override
            public String getType()
            {
                return adColonyReward.b();
            }

            @Override
            public long getAmount()
            {
                return adColonyReward.a();
            }
        });
    }

    //OutSdk Callbacks
    public void onInitializationSucceeded(final MediationRewardedVideoAdAdapter adapter)
    {
        // Each relay checks the listener and then hands the call to runOnUiThread, so listener
        // methods run on the UI thread whichever thread reports the event.
        if (null != listener)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Uses the adapter argument, which shadows the field of the same name.
                    listener.onInitializationSucceeded(adapter);
                }
            });
        }
    }

    public void onInitializationFailed(final MediationRewardedVideoAdAdapter adapter, final AdiscopeError error)
    {
        if (null != listener)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onInitializationFailed(adapter, error);
                }
            });
        }
    }

    public void onAdLoaded(final MediationRewardedVideoAdAdapter adapter)
    {
        if (null != listener)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onAdLoaded(adapter);
                }
            });
        }
    }

    public void onAdFailedToLoad(final MediationRewardedVideoAdAdapter adapter, final AdiscopeError error)
    {
        if (null != listener)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onAdFailedToLoad(adapter, error);
                }
            });
        }
    }

    public void onAdOpened(final MediationRewardedVideoAdAdapter adapter)
    {
        if (null != listener)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // unitId is read when the Runnable runs rather than when it is posted, so a
                    // showVideo in between changes the id passed on.
                    listener.onAdOpened(unitId, adapter);
                }
            });
        }
    }

    public void onRewarded(final MediationRewardedVideoAdAdapter adapter, final RewardItem rewardItem)
    {
        if (null != listener)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onRewarded(unitId, adapter, rewardItem);
                }
            });
        }
    }

    public void onAdClosed(final MediationRewardedVideoAdAdapter adapter)
    {
        if (null != listener)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onAdClosed(unitId, adapter);
                }
            });
        }
    }

    public void onAdFailedToShow(final MediationRewardedVideoAdAdapter adapter, final AdiscopeError error)
    {
        if (null != listener)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onAdFailedToShow(unitId, adapter, error);
                }
            });
        }
    }
}
