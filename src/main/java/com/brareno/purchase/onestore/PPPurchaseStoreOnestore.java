/*
 * Carries a store purchase through its steps: a developer payload is fetched from the server,
 * payment runs through the IapPlugin, the result is checked by the server, and the entry is
 * removed on finish. Pending purchases live in a single JSON map in PPDataCacheManager, keyed by
 * pay id. saveTransaction, removeTransaction and getTransactionListMap read and rewrite that whole
 * map. queryInventory answers from this map rather than from the store. payment stores an entry
 * before the payment request is sent. The entry gains its receipt on success and is dropped on
 * cancel, on finishPurchase, or when server verification rejects a non-error result.
 */
package com.brareno.purchase.onestore;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.brareno.R;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.callback.PPCallbackWrapped;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;
import com.brareno.base.exception.PPInitException;
import com.brareno.base.exception.PPTimeoutException;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.network.PPNetwork;
import com.brareno.network.exception.PPNetworkException;
import com.brareno.network.model.PPApiServer;
import com.brareno.purchase.PPPurchaseConfig;
import com.brareno.purchase.api.model.IAPRequest;
import com.brareno.purchase.api.model.IAPResult;
import com.brareno.purchase.exception.PPPurchaseException;
import com.brareno.purchase.exception.model.PayErrorCode;
import com.brareno.purchase.internal.PPPurchaseStore;
import com.brareno.purchase.model.PPStore;
import com.brareno.purchase.onestore.api.PPPurchaseOnestoreApi;
import com.brareno.purchase.onestore.model.OnePurchaseVerify;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.skplanet.dodo.helper.ConverterFactory;
import com.skplanet.dodo.helper.PaymentParams;
import com.skplanet.dodo.pdu.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * Store implementation whose purchase type, OnePurchaseVerify, carries both the original
 * IAPRequest and, after a successful payment, the store's txid and receipt.
 */
public class PPPurchaseStoreOnestore extends PPPurchaseStore<OnePurchaseVerify> {
	private static PPLogger logger = PPLoggerFactory.getLogger(PPPurchaseStoreOnestore.class);

    /**
     * Cache key under which the Gson-serialized TreeMap of pending purchases is stored; every read
     * and write of pending purchases goes through this one entry.
     */
    public static final String KEY_ONESTORE_TRANSACTION = "onestore_transaction";

    public PPPurchaseStoreOnestore() {
        // Registers this store as PPStore.TSTORE, the same store value put into every
        // PPPurchaseException raised here.
        super(PPStore.TSTORE);
    }

    @Override
    protected void payment(final Activity activity, final IAPRequest iapRequest, final PPCallback<OnePurchaseVerify> callback) {
        // setupIap hands the plugin straight to onSuccess, so the payment request is sent on the
        // calling thread.
        setupIap(activity, new PPCallbackWrapped<OnePurchaseVerify, IapPlugin>(callback) {
            @Override
            public void onSuccess(final IapPlugin iapPlugin) {
                super.onPrepare();

                final OnePurchaseVerify purchaseVerify = new OnePurchaseVerify(iapRequest);
                // getApplicationId throws PPInitException when no app id is configured, so nothing
                // is saved or sent in that case.
                PaymentParams.Builder params = new PaymentParams.Builder(getApplicationId(), iapRequest.getInappId());
                // Saved before the request is sent, with no receipt yet. If the process dies
                // mid-payment, the pending entry is still returned by queryInventory.
                saveTransaction(purchaseVerify);

                // The pay id goes to the store as the transaction id and the payload as bp info;
                // the same pay id is the key in the cache map.
                params.addTid(iapRequest.getPayId());
                params.addBpInfo(iapRequest.getPayload()).build();

                // A null or empty request id means the plugin did not accept the request; that
                // case is handled below, because neither callback of this listener runs for it.
                String reqId = iapPlugin.sendPaymentRequest(new IapPlugin.RequestCallback() {
                    @Override
                    public void onResponse(IapResponse iapResponse) {
                        // The plugin is exited before any result is reported, and the same exit
                        // then onComplete order is repeated in onError and in the empty request id
                        // branch.
                        iapPlugin.exit();
                        onComplete();

                        // A missing response or a content length of zero or less fails with code
                        // "-1", and the pending entry is kept.
                        if (iapResponse == null || iapResponse.getContentLength() <= 0) {
                            PPPurchaseException e = new PPPurchaseException(PPStore.TSTORE, "-1",
                                    iapRequest.getUseType(), iapRequest.getInappId(),
                                    "onResponse() data is null");
                            onFail(e);
                            logger.w("onResponse() data is null");

                        } else {
                            // Parses the raw content with the plugin's converter; a null result
                            // means the content could not be turned into a Response.
                            final Response response =
                                    ConverterFactory.getConverter().fromJson(iapResponse.getContentToString());

                            if (response == null) {
                                PPPurchaseException e = new PPPurchaseException(PPStore.TSTORE, "-1",
                                        iapRequest.getUseType(), iapRequest.getInappId(),
                                        "onResponse() invalid response data");
                                onFail(e);
                                logger.w("onResponse() invalid response data");

                            } else {
                                logger.d("onResponse()\nFrom: %s\nTo: %s", iapResponse.getContentToString(), response.toString());

                                // 9100: the user cancelled the payment
                                if(response.result.code.equals("9100")){
                                    PPCancelException e = new PPCancelException();
                                    onFail(e);
                                }else if (!response.result.code.equals("0000")) {
                                    PPPurchaseException e = new PPPurchaseException(PPStore.TSTORE, response.result.code,
                                            iapRequest.getUseType(), iapRequest.getInappId(), response.result.message);
                                    onFail(e);

                                } else {
                                    // Re-saving under the same pay id replaces the receipt-less
                                    // entry stored before the request. A later queryInventory then
                                    // returns the purchase with its txid and receipt.
                                    purchaseVerify.setPurchaseReceipt(response.result.txid, response.result.receipt);
                                    saveTransaction(purchaseVerify);

                                    onOriginalSuccess(purchaseVerify);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(String requestId, String errorCode, String errorMsg) {
                        iapPlugin.exit();
                        onComplete();
                        PPPurchaseException e = new PPPurchaseException(PPStore.TSTORE, errorCode,
                                iapRequest.getUseType(), iapRequest.getInappId(), errorMsg);
                        onFail(e);
                    }
                }, params.build());

                if (TextUtils.isEmpty(reqId)) {
                    logger.w("sendPaymentRequest() request Fail");
                    iapPlugin.exit();

                    onComplete();
                    onFail(new PPPurchaseException(PPStore.TSTORE, "-1",
                            iapRequest.getUseType(), iapRequest.getInappId(),
                            "sendPaymentRequest() request Fail"));
                }
            }

            @Override
            public void onFail(PPException e) {
                // Only a cancel drops the pending entry. Other failures, such as an unreadable
                // response, leave it cached so the purchase can still be found and verified later.
                if (e instanceof PPCancelException) {
                    removeTransaction(iapRequest.getPayId());
                }

                super.onFail(e);
            }
        });
    }

    @Override
    public void finishPurchase(final Context context, final String payId, PPCallback<Boolean> callback) {
        // Finishing removes the stored entry, so queryInventory no longer returns this purchase.
        removeTransaction(payId);
        // Reports true as soon as the cache entry is removed; a pay id that was never stored gives
        // the same result.
        callback.onSuccess(true);
    }

    @Override
    protected void requestVerify(final Context context, final OnePurchaseVerify purchase,
                                 PPCallback<IAPResult> callback) {
        // Sends a one-element list. result.get(0) below therefore needs the API to answer with at
        // least one IAPResult.
        PPPurchaseOnestoreApi.requestVerify(getApplicationId(), Collections.singletonList(purchase),
                new PPCallbackWrapped<IAPResult, List<IAPResult>>(callback) {
                    @Override
                    public void onSuccess(final List<IAPResult> result) {
                        final IAPResult iapResult = result.get(0);
                        // The result reaches the original callback only after this class's verify
                        // succeeds. A verify failure goes to mOriginal through the wrapper.
                        PPPurchaseStoreOnestore.this.verify(context, iapResult, new PPCallbackWrapped<IAPResult, Void>(mOriginal) {
                            @Override
                            public void onSuccess(Void result) {
                                super.onOriginalSuccess(iapResult);
                            }
                        });
                    }

                    @Override
                    public void onFail(PPException e) {
                        // Timeouts and network errors ask the user to retry. Retry calls
                        // requestVerify again with the same purchase and original callback, as
                        // often as the user chooses. Any other button fails with
                        // API_ERR_PAY_VERIFY_TIMEOUT. All other errors pass through unchanged.
                        if (e instanceof PPTimeoutException || e instanceof PPNetworkException) {
                            PPDialogUtil.makeConfirmWithCancelDialog(context, context.getString(R.string.pp_pay_deliver_wait), R.string.pp_btn_retry,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                requestVerify(context, purchase, mOriginal);
                                            }else{
                                                mOriginal.onFail(new PPPurchaseException(PPStore.TSTORE, PayErrorCode.API_ERR_PAY_VERIFY_TIMEOUT.code, purchase.getUseType(),
                                                        purchase.getInappId(), PayErrorCode.API_ERR_PAY_VERIFY_TIMEOUT.name()));
                                            }
                                        }
                                    });
                        } else {
                            super.onFail(e);
                        }
                    }
                });
    }

    @Override
    protected void requestVerify(final Context context, final List<OnePurchaseVerify> purchaseList,
                                 PPCallback<List<IAPResult>> callback) {
        PPPurchaseOnestoreApi.requestVerify(getApplicationId(), purchaseList,
                new PPCallback<List<IAPResult>>(callback) {
                    // Collects results that passed verify; it belongs to this callback instance,
                    // so each batch call starts with an empty list.
                    private List<IAPResult> mVerifyList = new ArrayList<>();

                    @Override
                    public void onSuccess(final List<IAPResult> verifyResult) {
                        // Works as a loop through re-entry. Each pass removes the head of
                        // verifyResult and verifies it, then calls this onSuccess again with the
                        // shorter list. For example, with three results where the second fails
                        // verify, mVerifyList ends with the first and third. The failed one is
                        // left out and the batch still succeeds.
                        if (verifyResult.isEmpty()) {
                            super.onSuccess(mVerifyList);

                        } else {
                            final IAPResult iapResult = verifyResult.remove(0);
                            // verifies the remaining results one by one by re-entering this callback
                            final PPCallback<List<IAPResult>> outerCallback = this;
                            PPPurchaseStoreOnestore.this.verify(context, iapResult, new PPCallback<Void>() {
                                @Override
                                public void onSuccess(Void result) {
                                    mVerifyList.add(iapResult);
                                    outerCallback.onSuccess(verifyResult);
                                }

                                @Override
                                public void onFail(PPException e) {
                                    outerCallback.onSuccess(verifyResult);
                                }
                            });
                        }
                    }
                });
    }

    @Override
    protected final void verify(Context context, final IAPResult iapResult, PPCallback<Void> callback) {
        // Adds cache cleanup to the base verify. When the server rejects the purchase with
        // API_ERR_PAY_VERIFY and the result is not flagged as an error, the pending entry is
        // removed, so queryInventory stops returning it. Other failures keep the entry, and every
        // failure is still passed on.
        super.verify(context, iapResult, new PPCallback<Void>(callback) {
            @Override
            public void onFail(PPException e) {
                if(e instanceof PPPurchaseException){
                    PPPurchaseException pe = (PPPurchaseException) e;
                    if(PayErrorCode.API_ERR_PAY_VERIFY.code.equals(pe.getResultCode())){
                        if( ! iapResult.isError() ) {
                            removeTransaction(iapResult.getPayId());
                        }
                    }
                }

                super.onFail(e);
            }
        });
    }

    @Override
    protected void requestDeveloperPayload(final Activity activity, final String inAppId, final String userPayload,
                                           PPCallback<IAPRequest> callback) {
        logger.d("Generate Developer Payload");

        // The payload request gets the same retry prompt as verification, for timeouts and network
        // errors. Retry repeats the whole request with the same arguments; the other button
        // reports a PPCancelException instead of a purchase error.
        PPPurchaseOnestoreApi.requestIapPayload(inAppId, userPayload, new PPCallback<IAPRequest>(callback) {
            @Override
            public void onFail(PPException e) {
                if (e instanceof PPTimeoutException || e instanceof PPNetworkException) {
                    PPDialogUtil.makeConfirmWithCancelDialog(activity, activity.getString(R.string.pp_network_error), R.string.pp_btn_retry,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        requestDeveloperPayload(activity, inAppId, userPayload, mCallback);
                                    } else {
                                        mCallback.onFail(new PPCancelException());
                                    }
                                }
                            });
                } else {
                    super.onFail(e);
                }
            }
        });
    }

    @Override
    protected void queryInventory(final Context context, PPCallback<List<OnePurchaseVerify>> callback) {
        logger.d("Query Inventory");

        // Returns the cached purchases in TreeMap order, sorted by pay id, as a new list; with
        // nothing cached the list is empty.
        callback.onSuccess(new ArrayList<>(getTransactionListMap().values()));
    }

    @Override
    protected void queryInventory(Context context, final String inAppId, PPCallback<OnePurchaseVerify> callback) {
        // Picks the first cached purchase whose in-app id matches, in pay id order, so one of
        // several pending purchases of the same product is returned. No match yields null through
        // onOriginalSuccess, not a failure.
        queryInventory(context, new PPCallbackWrapped<OnePurchaseVerify, List<OnePurchaseVerify>>(callback) {
            @Override
            public void onSuccess(List<OnePurchaseVerify> result) {
                for (OnePurchaseVerify purchase : result) {
                    if (inAppId.equals(purchase.getInappId())) {
                        super.onOriginalSuccess(purchase);
                        return;
                    }
                }

                super.onOriginalSuccess(null);
            }
        });
    }

    private void setupIap(Context context, PPCallback<IapPlugin> callback) {
        // The plugin mode follows the API server: PPApiServer.REAL uses "release", every other
        // server uses "development".
        callback.onSuccess(IapPlugin.getPlugin(context,
                PPNetwork.getApiServer() == PPApiServer.REAL ? "release" : "development"));
    }

    private String getApplicationId() {
        // Called at payment and verify time rather than at construction, so a missing app id
        // surfaces only when one of those calls runs.
        String onestoreAppId = PPPurchaseConfig.getOnestoreAppId();

        if (TextUtils.isEmpty(onestoreAppId)) {
            throw new PPInitException(String.format("if you want use %s, set %s in the PPConfig",
                    "Onestore", "android_tstore_application_id"));
        }

        return onestoreAppId;
    }

    private void saveTransaction(OnePurchaseVerify purchase) {
        // Read-modify-write of the whole map. A second save with the same pay id overwrites the
        // first, so there is at most one entry per pay id.
        final TreeMap<String, OnePurchaseVerify> transactionMap = getTransactionListMap();
        transactionMap.put(purchase.getPayId(), purchase);
        final String transactionJson = PPGsonManager.getInstance().toJson(transactionMap);
        PPDataCacheManager.putString(KEY_ONESTORE_TRANSACTION, transactionJson);
    }

    private void removeTransaction(String payId) {
        // Removing a pay id that is not present leaves the map unchanged but still rewrites the
        // cached JSON.
        final TreeMap<String, OnePurchaseVerify> transactionMap = getTransactionListMap();
        transactionMap.remove(payId);
        final String transactionJson = PPGsonManager.getInstance().toJson(transactionMap);
        PPDataCacheManager.putString(KEY_ONESTORE_TRANSACTION, transactionJson);
    }

    private TreeMap<String, OnePurchaseVerify> getTransactionListMap() {
        final String transactionJson = PPDataCacheManager.getString(KEY_ONESTORE_TRANSACTION, null);
        // A missing or empty cache value gives a fresh empty map. Otherwise the stored JSON is
        // parsed back into a TreeMap, so callers always get a mutable sorted map.
        return TextUtils.isEmpty(transactionJson) ? new TreeMap<String, OnePurchaseVerify>() :
                PPGsonManager.getInstance().fromJson(transactionJson, new TypeToken<TreeMap<String, OnePurchaseVerify>>(){}.getType());
    }
}
