/*
 * Runs the purchase flow for one store as a fixed sequence of steps that subclasses fill in, with
 * IAP_RESULT as the store's own purchase record. A purchase first checks the inventory for a
 * pending copy of the item and verifies it if one is found. It then requests a payload, runs the
 * store payment, and verifies the result with the server. Retrying unfinished purchases queries
 * all pending records and verifies them as one batch. The verify helper turns a server IAPResult
 * into success or a specific failure for subclasses.
 */
package com.brareno.purchase.internal;

import android.app.Activity;
import android.content.Context;

import com.brareno.base.callback.PPCallback;
import com.brareno.base.callback.PPCallbackWrapped;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.purchase.api.model.IAPRequest;
import com.brareno.purchase.api.model.IAPResult;
import com.brareno.purchase.exception.PPPurchaseException;
import com.brareno.purchase.exception.model.PayErrorCode;
import com.brareno.purchase.model.PPStore;
import com.brareno.purchase.model.ProductType;

import java.util.ArrayList;
import java.util.List;

public abstract class PPPurchaseStore<IAP_RESULT> {

    private static PPLogger logger = PPLoggerFactory.getLogger(PPPurchaseStore.class);

    /**
     * The store recorded in every PPPurchaseException this class builds.
     */
    private final PPStore mStore;

    public PPPurchaseStore(PPStore store) {
        mStore = store;
    }

    /**
     * Declared final so subclasses cannot change the order of steps; each step runs only after the
     * previous one succeeds.
     */
    public final void purchase(final Activity activity, final ProductType productType, final String storeInAppId, final String userPayload, final PPCallback<IAPResult> callback) {
        logger.d("Purchase - storeInAppId : %s, productType : %s, userPayload : %s", storeInAppId, productType, userPayload);

        checkDuplicate(activity, storeInAppId, new PPCallback<IAPResult>(callback) {
            @Override
            public void onSuccess(IAPResult result) {

                // A non-null result means a pending purchase of this item was found and verified,
                // so the new purchase is refused with a code that depends on whether the item is
                // consumable.
                if (result != null) {
                    if (productType == ProductType.CONSUMABLE) {
                        super.onFail(new PPPurchaseException(mStore,
                                PayErrorCode.API_ERR_PAY_ITEM_NOT_CONSUME.code,
                                productType, storeInAppId,
                                PayErrorCode.API_ERR_PAY_ITEM_NOT_CONSUME.name()));
                    } else {
                        super.onFail(new PPPurchaseException(mStore,
                                PayErrorCode.API_ERR_PAY_ITEM_NOT_EFFECT.code,
                                productType, storeInAppId,
                                PayErrorCode.API_ERR_PAY_ITEM_NOT_EFFECT.name()));
                    }
                } else {
                    // Payload, then payment, then verification; each wrapper passes failures on to
                    // the original callback.
                    requestDeveloperPayload(activity, storeInAppId, userPayload, new PPCallbackWrapped<IAPResult, IAPRequest>(mCallback) {
                        @Override
                        public void onSuccess(IAPRequest result) {
                            payment(activity, result, new PPCallbackWrapped<IAPResult, IAP_RESULT>(mOriginal) {
                                @Override
                                public void onSuccess(IAP_RESULT result) {
                                    requestVerify(activity, result, mOriginal);
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    public final void retryUnfinishedPurchase(final Context context, final PPCallback<List<IAPResult>> callback) {
        queryInventory(context, new PPCallbackWrapped<List<IAPResult>, List<IAP_RESULT>>(callback) {
            @Override
            public void onSuccess(List<IAP_RESULT> result) {
                // An empty inventory completes with an empty list and sends nothing to the server.
                if (result.isEmpty()) {
                    super.onOriginalSuccess(new ArrayList<IAPResult>());
                } else {
                    requestVerify(context, result, mOriginal);
                }
            }
        });
    }

    public abstract void finishPurchase(Context context, String purchaseId, PPCallback<Boolean> callback);

    ////////////////////////////////////////////////////////////////////////////////
    // protected methods
    ////////////////////////////////////////////////////////////////////////////////

    private void checkDuplicate(final Activity activity, String storeInAppId, PPCallback<IAPResult> callback) {
        queryInventory(activity, storeInAppId, new PPCallbackWrapped<IAPResult, IAP_RESULT>(callback) {
            @Override
            public void onSuccess(IAP_RESULT result) {
                // A null record means nothing is pending for this item, reported as null so the
                // purchase can continue.
                if (result == null) {
                    super.onSuccess(null);
                } else {
                    requestVerify(activity, result, new PPCallback<IAPResult>(mOriginal) {
                        @Override
                        public void onFail(PPException e) {
                            // A PPCancelException from verifying the pending copy (for example, a
                            // cancelled consumable in verify) counts as no duplicate, so the new
                            // purchase may go on.
                            if (e instanceof PPCancelException) {
                                super.onSuccess(null);
                            } else {
                                super.onFail(e);
                            }
                        }
                    });
                }
            }
        });
    }

    protected abstract void requestDeveloperPayload(Activity activity, String storeInAppId, String userPayload, PPCallback<IAPRequest> callback);

    protected abstract void payment(Activity activity, IAPRequest request, PPCallback<IAP_RESULT> callback);

    protected abstract void queryInventory(Context context, String storeInAppId, PPCallback<IAP_RESULT> callback);

    protected abstract void queryInventory(Context context, PPCallback<List<IAP_RESULT>> callback);

    protected abstract void requestVerify(Context context, IAP_RESULT data, PPCallback<IAPResult> callback);

    protected abstract void requestVerify(Context context, List<IAP_RESULT> data, PPCallback<List<IAPResult>> callback);

    /**
     * Turns a server verification result into an outcome. The checks run in order: cancelled
     * consumable, failed result, active subscription. Anything else succeeds with null.
     */
    protected void verify(final Context context, IAPResult result, final PPCallback<Void> callback) {
        if (ProductType.CONSUMABLE == result.getProductType() && result.isCanceled()) {
            logger.d("registerMarketV3 result: already item cancel, product_id : %s", result.getProductId());

            // The cancelled consumable is finished with the server first, and both outcomes of
            // that call report PPCancelException, so an error while finishing is not passed on.
            finishPurchase(context, result.getPayId(), new PPCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean value) {
                    callback.onFail(new PPCancelException("Payment cancel"));
                }

                @Override
                public void onFail(PPException e) {
                    callback.onFail(new PPCancelException("Payment cancel"));
                }
            });

        } else if (!result.getResult()) {
            logger.d("registerMarketV3 result error : %s", result.toString());

            callback.onComplete();
            // A nonzero wrong-member value selects API_ERR_PAY_WRONG_MEMBER and is passed as text
            // (for example, 5 becomes "5"); zero falls back to API_ERR_PAY_VERIFY.
            if (result.getWrongMember() != 0) {
                callback.onFail(new PPPurchaseException(mStore,
                        PayErrorCode.API_ERR_PAY_WRONG_MEMBER.code,
                        result.getProductType(),
                        result.getProductId(),
                        PayErrorCode.API_ERR_PAY_WRONG_MEMBER.name(), Long.toString(result.getWrongMember())));
            } else {
                callback.onFail(new PPPurchaseException(mStore,
                        PayErrorCode.API_ERR_PAY_VERIFY.code,
                        result.getProductType(),
                        result.getProductId(),
                        PayErrorCode.API_ERR_PAY_VERIFY.name()));
            }

        }
        // 구독형의 경우 현재 유효한 구독권이 존재하여 이중 결제를 막기 위해 에러처리
        else if (ProductType.SUBSCRIPTION == result.getProductType() && result.getIsEffected()) {
            logger.d("registerMarketV3 result: already item effectuate, product_id : %s", result.getProductId());

            callback.onComplete();
            callback.onFail(new PPPurchaseException(mStore,
                    PayErrorCode.API_ERR_PAY_ITEM_ALREADY_OWNED.code,
                    result.getProductType(),
                    result.getProductId(),
                    PayErrorCode.API_ERR_PAY_ITEM_ALREADY_OWNED.name()));
        } else {
            callback.onSuccess(null);
        }
    }
}
