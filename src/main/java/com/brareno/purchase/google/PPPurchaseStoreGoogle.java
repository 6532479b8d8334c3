/*
 * Connects the generic purchase flow to Google Play in-app billing through IabHelper and the
 * server API. A payment opens PPActivity hosting PPPurchaseGoogleFragment, and the bought Purchase
 * returns through a callback registered with PPCallbackManager. Verification sends each purchase's
 * signed data and signature to the server as JSON, then records the returned payId against its
 * Google purchase token in a static map. finishPurchase looks that token up, finds the matching
 * owned purchase in the inventory and consumes it unless it is a subscription. Every billing call
 * sets up its own IabHelper and disposes it once its one async operation finishes, and IabResult
 * codes become PP exceptions in createPaymentException.
 */
package com.brareno.purchase.google;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.brareno.PPActivity;
import com.brareno.R;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.callback.PPCallbackWrapped;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;
import com.brareno.base.exception.PPTimeoutException;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.logger.PPLoggerImpl;
import com.brareno.base.manager.PPCallbackManager;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.network.exception.PPNetworkException;
import com.brareno.purchase.api.model.IAPRequest;
import com.brareno.purchase.api.model.IAPResult;
import com.brareno.purchase.exception.PPPurchaseException;
import com.brareno.purchase.exception.model.PayErrorCode;
import com.brareno.purchase.google.api.PPPurchaseGoogleApi;
import com.brareno.purchase.google.fragment.PPPurchaseGoogleFragment;
import com.brareno.purchase.google.model.GoogleErrorCode;
import com.brareno.purchase.google.util.IabHelper;
import com.brareno.purchase.google.util.IabResult;
import com.brareno.purchase.google.util.Inventory;
import com.brareno.purchase.google.util.Purchase;
import com.brareno.purchase.internal.PPPurchaseStore;
import com.brareno.purchase.model.PPStore;
import com.brareno.purchase.model.ProductType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store implementation bound to PPStore.GOOGLEPLAY whose native purchase type is the IabHelper
 * Purchase.
 */
public class PPPurchaseStoreGoogle extends PPPurchaseStore<Purchase> {
    private static PPLogger logger = PPLoggerFactory.getLogger(PPPurchaseStoreGoogle.class);
    /**
     * Static, so it is shared by every instance: maps a server payId to its Google purchase token.
     * Entries are added by both requestVerify methods, removed after a failed verify or a
     * successful consume, and wiped at the start of a list verify.
     */
    private static Map<String, String> purchaseToken = new HashMap<String, String>();

    public PPPurchaseStoreGoogle() {
        super(PPStore.GOOGLEPLAY);
    }

    @Override
    protected void payment(final Activity activity, final IAPRequest iapRequest, PPCallback<Purchase> callback) {
        logger.d("Request payment");

        // startup intent
        Intent fragmentIntent = new Intent(activity, PPActivity.class);
        // PPActivity gets the fragment to host from the "content" extra and the request fields
        // from the "bundle" extra.
        fragmentIntent.putExtra("content", PPPurchaseGoogleFragment.class.getName());
        Bundle iapRequestBundle = new Bundle();
        iapRequestBundle.putSerializable("productType", iapRequest.getUseType());
        iapRequestBundle.putString("inAppId", iapRequest.getInappId());
        iapRequestBundle.putString("developerPayload", iapRequest.getPayload());
        fragmentIntent.putExtra("bundle", iapRequestBundle);

        // The request code passed to startActivityForResult is the id returned when the callback
        // is registered, so the result can be routed back to it.
        activity.startActivityForResult(fragmentIntent, PPCallbackManager.registerCallback(
                new PPCallbackWrapped<Purchase, Object>(callback) {

                    @SuppressWarnings("unchecked")
                    @Override
                    public void onSuccess(Object result) {
                        // The result arrives untyped and is cast to Purchase, so anything else
                        // delivered as a success would throw ClassCastException here.
                        super.onOriginalSuccess((Purchase) result);
                    }

                }));
    }

    /**
     * Get Google payment token and then finish payment.
     */
    @Override
    public void finishPurchase(final Context context, final String payId, final PPCallback<Boolean> callback) {
        // Fails fast with an invalid-pay-id error when the token is null or empty, for example
        // when the payId was never verified in this process or was already consumed.
        final String token = purchaseToken.get(payId);
        if (TextUtils.isEmpty(token)) {
            callback.onFail(new PPPurchaseException(PPStore.GOOGLEPLAY, PayErrorCode.API_ERR_PAY_INVALID_PAY_ID.code));
            return;
        }

        queryInventory(context, new PPCallbackWrapped<Boolean, List<Purchase>>(callback) {

            @Override
            public void onSuccess(final List<Purchase> result) {
                // Sent before the inventory is searched and with an empty callback, so the server
                // is notified whatever the search finds and its answer is not used.
                PPPurchaseGoogleApi.requestFinishV3(payId, new PPCallback<Boolean>() {
                });
                for (final Purchase purchase : result) {
                    // Matches on the purchase token, not the SKU, so only the purchase verified
                    // under this payId is finished.
                    if (token.equals(purchase.getToken())) {
                        // Subscriptions are reported as finished without consuming; their token
                        // stays in the map.
                        if (purchase.getItemType().equals("subs")) {
                            onOriginalSuccess(true);
                        } else {
                            onPrepare();
                            setupIap(context, new PPCallbackWrapped<Boolean, IabHelper>(callback) {

                                @Override
                                public void onSuccess(final IabHelper iabHelper) {
                                    // The helper from setupIap belongs to this branch and is
                                    // disposed inside the consume listener.
                                    try {
                                        iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {

                                            @Override
                                            public void onConsumeFinished(Purchase purchase, IabResult result) {
                                                // Disposal comes before the result is reported, so
                                                // the helper is released whether the consume
                                                // succeeded or failed.
                                                iabHelper.disposeWhenFinished();
                                                onComplete();
                                                if (!result.isSuccess()) {
                                                    PPException e = createPaymentException(
                                                            result,
                                                            "subs".equals(purchase.getItemType()) ? ProductType.SUBSCRIPTION
                                                                    : ProductType.CONSUMABLE, purchase.getSku());
                                                    onFail(e);
                                                } else {
                                                    // The token leaves the map only after a successful
                                                    // consume, so a failed consume can be retried with
                                                    // the same payId.
                                                    purchaseToken.remove(payId);
                                                    onOriginalSuccess(true);
                                                }
                                            }
                                        });
                                    } catch (IabHelper.IabAsyncInProgressException e) {
                                        e.printStackTrace();
                                        // Thrown when the helper already has an async operation
                                        // running; "inapp" maps to CONSUMABLE and any other item
                                        // type to SUBSCRIPTION.
                                        ProductType type = "inapp".equals(purchase
                                                .getItemType()) ? ProductType.CONSUMABLE : ProductType.SUBSCRIPTION;
                                        onFail(new PPPurchaseException(PPStore.GOOGLEPLAY,
                                                GoogleErrorCode.API_ERR_PAY_GOOGLE_ASYNC_IN_PROGRESS.code, type, purchase.getSku(),
                                                GoogleErrorCode.API_ERR_PAY_GOOGLE_ASYNC_IN_PROGRESS.name()));
                                    }

                                }

                            });
                        }

                        // Stops after the first match so the "not found" result below is not
                        // reported as well.
                        return;
                    }
                }
                // No owned purchase carries the token, which counts as a success with false rather
                // than a failure.
                onOriginalSuccess(false);
            }
        });
    }

    @Override
    protected void requestVerify(final Context context, final Purchase purchase, final PPCallback<IAPResult> callback) {
        PPPurchaseGoogleApi.requestVerifyV3(convertToGoogleOrder(Collections.singletonList(purchase)),
                new PPCallbackWrapped<IAPResult, List<IAPResult>>(callback) {

                    @Override
                    public void onSuccess(List<IAPResult> result) {
                        // Only the first result is read because exactly one order was sent.
                        final IAPResult iapResult = result.get(0);
                        // Stored before the base verify runs, so the payId can be finished as soon
                        // as verification passes.
                        purchaseToken.put(iapResult.getPayId(), iapResult.getGooglePurchaseToken());
                        PPPurchaseStoreGoogle.this.verify(context, iapResult, new PPCallbackWrapped<IAPResult, Void>(
                                mOriginal) {

                            @Override
                            public void onSuccess(Void result) {
                                super.onOriginalSuccess(iapResult);
                            }

                            @Override
                            public void onFail(PPException e) {
                                // A purchase that fails verification loses its token, so
                                // finishPurchase will reject its payId.
                                purchaseToken.remove(iapResult.getPayId());
                                super.onFail(e);
                            }
                        });
                    }

                    @Override
                    public void onFail(PPException e) {
                        // Only timeouts and network errors offer a retry; any other server error
                        // goes straight to the caller.
                        if (e instanceof PPTimeoutException || e instanceof PPNetworkException) {
                            PPDialogUtil.makeConfirmWithCancelDialog(context, context
                                            .getString(R.string.pp_pay_deliver_wait), R.string.pp_btn_retry,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                // Retries with the original callback, so repeated
                                                // retries never stack wrapper callbacks.
                                                requestVerify(context, purchase, mOriginal);
                                            } else {
                                                // Choosing cancel ends the flow with a
                                                // verify-timeout error typed from the item type:
                                                // "inapp" is CONSUMABLE, anything else SUBSCRIPTION.
                                                ProductType type = "inapp".equals(purchase.getItemType()) ? ProductType.CONSUMABLE : ProductType.SUBSCRIPTION;
                                                mOriginal.onFail(new PPPurchaseException(PPStore.GOOGLEPLAY,
                                                        PayErrorCode.API_ERR_PAY_VERIFY_TIMEOUT.code, type, purchase.getSku(),
                                                        PayErrorCode.API_ERR_PAY_VERIFY_TIMEOUT.name()));
                                            }
                                        }
                                    });
                        } else {
                            super.onFail(e);
                        }
                    }


                });
    }

    /**
     * Verifies the purchases one by one and returns the results that passed verification.
     */
    @Override
    protected void requestVerify(final Context context, final List<Purchase> purchaseList,
                                 final PPCallback<List<IAPResult>> callback) {
        // Clearing first means the map afterwards holds only tokens from this batch.
        purchaseToken.clear();
        PPPurchaseGoogleApi.requestVerifyV3(convertToGoogleOrder(purchaseList), new PPCallback<List<IAPResult>>(
                callback) {

            // Collects the results that passed verification, in server order, across the recursive
            // calls below.
            private List<IAPResult> mVerifyList = new ArrayList<IAPResult>();

            @Override
            public void onSuccess(final List<IAPResult> verifyResult) {
                // Works through the server list one item at a time: each call takes the head,
                // verifies it, and calls this method again with the rest. With three results where
                // the second fails, the caller gets a list of the first and third.
                if (verifyResult.isEmpty()) {
                    super.onSuccess(mVerifyList);
                } else {
                    // remove(0) shrinks the server's list itself, and that shrinking list is what
                    // the next call receives.
                    final IAPResult iapResult = verifyResult.remove(0);
                    purchaseToken.put(iapResult.getPayId(), iapResult.getGooglePurchaseToken());
                    // Saved because inside the anonymous callback below, this would refer to that
                    // inner object.
                    final PPCallback<List<IAPResult>> outerCallback = this;
                    PPPurchaseStoreGoogle.this.verify(context, iapResult, new PPCallback<Void>() {

                        @Override
                        public void onSuccess(Void result) {
                            mVerifyList.add(iapResult);
                            outerCallback.onSuccess(verifyResult);
                        }

                        @Override
                        public void onFail(PPException e) {
                            purchaseToken.remove(iapResult.getPayId());
                            // A failed item is dropped and the loop goes on; one bad purchase
                            // never fails the whole batch.
                            outerCallback.onSuccess(verifyResult);
                        }
                    });
                }
            }

        });
    }

    @Override
    protected void requestDeveloperPayload(final Activity activity, final String inAppId, final String userPayload,
                                           final PPCallback<IAPRequest> callback) {
        logger.d("Generate Developer Payload");
        // Asks the server for the payload for this item and user payload; successful results pass
        // to the caller unchanged.
        PPPurchaseGoogleApi.requestIapPayloadV3(inAppId, userPayload, new PPCallback<IAPRequest>(callback) {

            @Override
            public void onFail(PPException e) {
                // 타임아웃이거나 네트워크인 경우 표시 할 수 있음
                if (e instanceof PPTimeoutException || e instanceof PPNetworkException) {
                    PPDialogUtil.makeConfirmWithCancelDialog(activity, activity.getString(R.string.pp_network_error),
                            R.string.pp_btn_retry, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        // Retries with mCallback, the caller's callback, so each
                                        // retry adds no wrapper layer.
                                        requestDeveloperPayload(activity, inAppId, userPayload, mCallback);
                                    } else {
                                        // Declining the retry is reported as a user cancel.
                                        mCallback.onFail(new PPCancelException());
                                    }
                                }
                            });
                } else {
                    // Any other error goes to the caller as it is.
                    super.onFail(e);
                }
            }

        });
    }

    /**
     * call inventory and obtain the result
     */
    @Override
    protected void queryInventory(final Context context, PPCallback<List<Purchase>> callback) {
        logger.d("Query Inventory");
        // Each query sets up a fresh helper and disposes it once the query ends.
        setupIap(context, new PPCallbackWrapped<List<Purchase>, IabHelper>(callback) {

            @Override
            public void onSuccess(final IabHelper iabHelper) {
                // Marks the wrapped callback as busy again, since setupIap has already signalled
                // onComplete by the time this runs.
                super.onPrepare();
                try {
                    iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                            // Disposal precedes both outcomes, so the helper is freed whether the
                            // query failed or not.
                            iabHelper.disposeWhenFinished();
                            if (result.isFailure()) {
                                logger.d("Query Inventory Fail : %d", result.getResponse());
                                // No product type or SKU applies to an inventory query, so both
                                // are null; a response of 7 would therefore map to the not-effect
                                // code.
                                PPException e = createPaymentException(result, null, null);
                                onFail(e);
                            } else {
                                logger.d("Query Inventory Success : %s", inv.getAllPurchases());
                                List<Purchase> allPurchases = inv.getAllPurchases();
                                onOriginalSuccess(allPurchases);
                            }
                        }
                    });
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                    // Another async operation was running on the helper; the error carries only
                    // the store and code.
                    onFail(new PPPurchaseException(PPStore.GOOGLEPLAY,
                            GoogleErrorCode.API_ERR_PAY_GOOGLE_ASYNC_IN_PROGRESS.code));
                }
            }

        });
    }

    @Override
    protected void queryInventory(final Context context, final String inAppId, PPCallback<Purchase> callback) {
        // Filters the full inventory for the first purchase whose SKU equals inAppId.
        queryInventory(context, new PPCallbackWrapped<Purchase, List<Purchase>>(callback) {

            @Override
            public void onSuccess(List<Purchase> result) {
                for (final Purchase purchase : result) {
                    if (inAppId.equals(purchase.getSku())) {
                        super.onOriginalSuccess(purchase);
                        return;
                    }
                }
                // No owned purchase for that SKU is a success with null, not a failure.
                super.onOriginalSuccess(null);
            }

        });
    }

    /**
     * open IabHelper
     */
    public void setupIap(Context context, final PPCallback<IabHelper> callback) {
        // onPrepare fires now and onComplete when setup ends, whatever the outcome, so callers can
        // show and hide progress around it.
        callback.onPrepare();
        // A new helper on every call; on success the callback owns it and must dispose it, as both
        // callers do.
        final IabHelper mHelper = new IabHelper(context);
        // Billing debug output follows whether the app logger allows DEBUG.
        mHelper.enableDebugLogging(PPLoggerImpl.isLoggable(Log.DEBUG));
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                callback.onComplete();

                if (!result.isSuccess()) {
                    callback.onFail(createPaymentException(result, null, null));
                } else {
                    callback.onSuccess(mHelper);
                }
            }
        });
    }

    /**
     * Builds {"orders":[{"signedData":...,"signature":...}]} with one object per purchase in list
     * order, so two purchases give an array of two.
     */
    private String convertToGoogleOrder(List<Purchase> purchaseList) {
        String orderData = "";
        try {
            JSONObject obj = new JSONObject();
            JSONArray ordersArray = new JSONArray();
            for (Purchase purchase : purchaseList) {
                JSONObject array = new JSONObject();
                array.put("signedData", purchase.getOriginalJson());
                array.put("signature", purchase.getSignature());
                ordersArray.put(array);
            }
            obj.put("orders", ordersArray);
            orderData = obj.toString();
        } catch (JSONException e1) {
        }
        // If building the JSON throws, the empty string set at the start is returned.
        return orderData;
    }

    /**
     * Maps a billing result to a PP exception; productType and inappId are only copied into it,
     * except for response 7.
     */
    public static PPException createPaymentException(IabResult result, ProductType productType, String inappId) {
        PPException e = null;
        if (result == null) {
            // A missing result counts as an unknown Google error with no message.
            e = new PPPurchaseException(PPStore.GOOGLEPLAY, GoogleErrorCode.API_ERR_PAY_GOOGLE_UNKNOWN.code,
                    productType, inappId, GoogleErrorCode.API_ERR_PAY_GOOGLE_UNKNOWN.name());
        } else {
            switch (result.getResponse()) {
                // user canceled
                case -1005:
                // Both the helper's own cancel code and the billing cancel response become a plain
                // PPCancelException with no product details.
                case 1:
                    e = new PPCancelException();
                    break;
                // billing unavailable
                case 3:
                    e = new PPPurchaseException(PPStore.GOOGLEPLAY, GoogleErrorCode.API_ERR_PAY_GOOGLE_NOT_SUPPORTED.code,
                            productType, inappId, result.getMessage());
                    break;
                // item unavailable
                case 4:
                    e = new PPPurchaseException(PPStore.GOOGLEPLAY, GoogleErrorCode.API_ERR_PAY_GOOGLE_ITEM_UNAVAILABLE.code,
                            productType, inappId, result.getMessage());
                    break;
                // developer error
                case 5:
                    e = new PPPurchaseException(PPStore.GOOGLEPLAY, GoogleErrorCode.API_ERR_PAY_GOOGLE_DEVELOPER.code, productType,
                            inappId, result.getMessage());
                    break;
                // error
                case 6:
                    e = new PPPurchaseException(PPStore.GOOGLEPLAY, GoogleErrorCode.API_ERR_PAY_GOOGLE_ERROR.code, productType, inappId,
                            result.getMessage());
                    break;
                // item already owned
                case 7:
                    // An already-owned consumable means it was never consumed; any other type,
                    // null included, gets the not-effect code. For example, 7 with CONSUMABLE
                    // gives API_ERR_PAY_ITEM_NOT_CONSUME.
                    if (productType == ProductType.CONSUMABLE) {
                        e = new PPPurchaseException(PPStore.GOOGLEPLAY, PayErrorCode.API_ERR_PAY_ITEM_NOT_CONSUME.code,
                                productType, inappId, result.getMessage());
                    } else {
                        e = new PPPurchaseException(PPStore.GOOGLEPLAY, PayErrorCode.API_ERR_PAY_ITEM_NOT_EFFECT.code,
                                productType, inappId, result.getMessage());
                    }
                    break;
                // item not owned
                case 8:
                    e = new PPPurchaseException(PPStore.GOOGLEPLAY, GoogleErrorCode.API_ERR_PAY_GOOGLE_ITEM_NOT_OWNED.code,
                            productType, inappId, result.getMessage());
                    break;
                default:
                    // Any response not listed above becomes an unknown Google error that keeps the
                    // result message.
                    e = new PPPurchaseException(PPStore.GOOGLEPLAY, GoogleErrorCode.API_ERR_PAY_GOOGLE_UNKNOWN.code, productType,
                            inappId, result.getMessage());
                    break;
            }
        }
        return e;
    }

}
