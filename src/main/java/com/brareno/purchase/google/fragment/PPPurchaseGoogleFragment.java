/*
 * Hosts one Google Play purchase inside a PPFragment. Once the activity exists, it reads its
 * arguments and binds an IabHelper. When setup succeeds, it launches the purchase flow. Play's
 * result comes back through onActivityResult into helper.handleActivityResult, which calls the
 * purchase listener. That listener either returns the Purchase with RESULT_OK or reports a failure
 * through onFail. Every outcome path asks the helper to dispose.
 */
package com.brareno.purchase.google.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brareno.base.fragment.PPFragment;
import com.brareno.purchase.google.PPPurchaseStoreGoogle;
import com.brareno.purchase.google.model.GoogleErrorCode;
import com.brareno.purchase.google.util.IabHelper;
import com.brareno.purchase.google.util.IabResult;
import com.brareno.purchase.google.util.Purchase;
import com.brareno.purchase.exception.PPPurchaseException;
import com.brareno.purchase.model.PPStore;
import com.brareno.purchase.model.ProductType;

/**
 * Runs Google Play's purchase screen for one item and returns the Purchase as "value", or the
 * failure (a cancel is PPCancelException). Arguments: productType, inAppId, developerPayload.
 */
public class PPPurchaseGoogleFragment extends PPFragment {
    /**
     * This request code is what handleActivityResult matches against the incoming activity result.
     */
    private static final int RC_PURCHASE = 10001;

    private IabHelper helper;

    @Override
    protected int getContentLayout() {
        // No layout resource is given, since the fragment shows no screen of its own.
        return 0;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On recreation from saved state, the purchase is not started again and helper stays null,
        // so results pass straight to super.
        if (savedInstanceState != null) {
            return;
        }
        final ProductType productType = (ProductType) getArguments().getSerializable("productType");
        final String inAppId = getArguments().getString("inAppId");
        final String payload = getArguments().getString("developerPayload");
        helper = new IabHelper(getActivity());
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    fail(result, productType, inAppId);
                    return;
                }
                try {
                    // SUBSCRIPTION products are bought as subscriptions, and every other product
                    // type as a one-time item.
                    helper.launchPurchaseFlow(getActivity(), inAppId,
                            productType == ProductType.SUBSCRIPTION ? IabHelper.ITEM_TYPE_SUBS : IabHelper.ITEM_TYPE_INAPP,
                            RC_PURCHASE, new IabHelper.OnIabPurchaseFinishedListener() {
                                @Override
                                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                                    // Success needs both an OK result and a parsed Purchase;
                                    // anything else is mapped to a payment exception.
                                    if (result.isSuccess() && purchase != null) {
                                        // The helper is disposed before the fragment finishes so
                                        // the billing service binding is released.
                                        helper.disposeWhenFinished();
                                        setResult(Activity.RESULT_OK, new Intent().putExtra("value", purchase));
                                        finish();
                                    } else {
                                        fail(result, productType, inAppId);
                                    }
                                }
                            }, payload);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    // launchPurchaseFlow throws this when another helper operation is running,
                    // which becomes the SDK's own async-in-progress error.
                    helper.disposeWhenFinished();
                    onFail(new PPPurchaseException(PPStore.GOOGLEPLAY, GoogleErrorCode.API_ERR_PAY_GOOGLE_ASYNC_IN_PROGRESS.code,
                            productType, inAppId, GoogleErrorCode.API_ERR_PAY_GOOGLE_ASYNC_IN_PROGRESS.name()));
                }
            }
        });
    }

    private void fail(IabResult result, ProductType productType, String inAppId) {
        helper.disposeWhenFinished();
        onFail(PPPurchaseStoreGoogle.createPaymentException(result, productType, inAppId));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that the helper does not claim, or any result after recreation, fall through to
        // the base class.
        if (helper == null || !helper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
