/*
 * Entry point for purchases. Each public purchase overload first asks the server for a
 * payment-limit check, either the plain one or one carrying ci and birthDay. When the check
 * passes, it runs the store purchase for the configured store: Onestore for TSTORE, Google for any
 * other value. Failures reach the caller through a wrapper that shows an error dialog on non-REAL
 * servers, and on REAL swaps in localized text for PPPurchaseException messages.
 * retryUnfinishedPurchase and finishPurchase pick the store the same way, and the only state kept
 * is the fallback listener used for retries.
 */
package com.brareno.purchase.internal;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.brareno.R;
import com.brareno.auth.PPAuth;
import com.brareno.auth.internal.PPAuthImpl;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.callback.PPCallbackWrapped;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;
import com.brareno.base.exception.PPTimeoutException;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.network.PPNetwork;
import com.brareno.network.api.model.YN;
import com.brareno.network.exception.PPNetworkException;
import com.brareno.network.exception.model.ErrorCode;
import com.brareno.network.model.PPApiServer;
import com.brareno.purchase.PPPurchase;
import com.brareno.purchase.PPPurchaseConfig;
import com.brareno.purchase.PPPurchaseError;
import com.brareno.purchase.api.PPPurchaseApi;
import com.brareno.purchase.api.model.IAPResult;
import com.brareno.purchase.api.model.PayLimitResult;
import com.brareno.purchase.exception.PPPurchaseException;
import com.brareno.purchase.exception.model.PayErrorCode;
import com.brareno.purchase.google.PPPurchaseStoreGoogle;
import com.brareno.purchase.model.PPStore;
import com.brareno.purchase.model.ProductType;
import com.brareno.purchase.onestore.PPPurchaseStoreOnestore;

import java.util.List;

public class PPPurchaseImpl implements PPPurchase {

    /**
     * Fallback callback for retryUnfinishedPurchase when it is given null; set through
     * setOnRetryPurchaseListener and kept for the life of this instance.
     */
    private PPCallback<List<IAPResult>> retryPurchaseListener;

    @Override
    public void purchase(Activity activity, String storeInAppId, PPCallback<IAPResult> callback) {
        // Defaults to no first-purchase requirement and no user payload.
        purchase(activity, storeInAppId, false, null, callback);
    }

    @Override
    public void purchase(final Activity activity, final String storeInAppId, boolean isFirst, PPCallback<IAPResult> callback) {
        purchase(activity, storeInAppId, isFirst, null, callback);
    }

    @Override
    public void purchase(final Activity activity, final String storeInAppId, boolean isFirst, final String userPayload, PPCallback<IAPResult> callback) {

        // Wraps the caller's callback so that failures reported by the limit check and by the
        // store purchase pass through this onFail before the caller sees them.
        PPCallback<IAPResult> original = new PPCallback<IAPResult>(callback) {

            @Override
            public void onFail(PPException e) {
                // On any server other than REAL, the error goes to a dialog that is given
                // mCallback and is not forwarded here through super.onFail, so what the caller
                // hears depends on that dialog helper.
                if (PPNetwork.getApiServer()!= PPApiServer.REAL) {

                    PPPurchaseError.showErrorDialog(activity, e, mCallback);

                } else {
                    // Only a PPPurchaseException gets its message replaced; other exceptions pass
                    // on unchanged, and an empty localized string keeps the existing message.
                    if (e instanceof PPPurchaseException) {
                        PPPurchaseException pe = (PPPurchaseException) e;
                        String errorMessage = PPPurchaseError.getErrorToString(activity, pe);
                        if (!TextUtils.isEmpty(errorMessage)) {

                            pe.setErrorMsg(errorMessage);

                        }
                    }
                    super.onFail(e);
                }
            }
        };

        // The limit check runs first, and only its success starts the store purchase, using the
        // product type the server returned for this item.
        requestPaymentLimit(activity, storeInAppId, isFirst, new PPCallbackWrapped<IAPResult, PayLimitResult>(original) {
            @Override
            public void onSuccess(PayLimitResult result) {
                // This calls the private overload that takes a ProductType, not this method again;
                // mOriginal is the error-mapping wrapper built above.
                purchase(activity, result.getProductType(), storeInAppId, userPayload, mOriginal);
            }
        });
    }


    @Override
    public void purchase(final Activity activity, final String storeInAppId, boolean isFirst, final String userPayload, String ci, String birthDay, PPCallback<IAPResult> callback) {

        // The error mapping is the same as in the shorter overload.
        PPCallback<IAPResult> original = new PPCallback<IAPResult>(callback) {

            @Override
            public void onFail(PPException e) {
                if (PPNetwork.getApiServer()!= PPApiServer.REAL) {

                    PPPurchaseError.showErrorDialog(activity, e, mCallback);

                } else {
                    if (e instanceof PPPurchaseException) {
                        PPPurchaseException pe = (PPPurchaseException) e;
                        String errorMessage = PPPurchaseError.getErrorToString(activity, pe);
                        if (!TextUtils.isEmpty(errorMessage)) {

                            pe.setErrorMsg(errorMessage);

                        }
                    }
                    super.onFail(e);
                }
            }
        };

        // Uses the ci and birthDay variant of the limit check, which reports a certification
        // requirement as an error instead of opening certification.
        requestPaymentLimitCi(activity, storeInAppId, isFirst, ci, birthDay, new PPCallbackWrapped<IAPResult, PayLimitResult>(original) {
            @Override
            public void onSuccess(PayLimitResult result) {
                purchase(activity, result.getProductType(), storeInAppId, userPayload, mOriginal);
            }
        });

    }

    /**
     * Store choice: PPStore.TSTORE from PPPurchaseConfig selects Onestore, and every other value
     * selects Google. A new store object is created on each call, so nothing carries over between
     * purchases through it.
     */
    private void purchase(final Activity activity, ProductType productType, final String storeInAppId, String userPayload, PPCallback<IAPResult> callback) {
        PPPurchaseStore<?> purchase;
        if (PPStore.TSTORE == PPPurchaseConfig.getStore()) {
            purchase = new PPPurchaseStoreOnestore();
        } else {
            purchase = new PPPurchaseStoreGoogle();
        }
        purchase.purchase(activity, productType, storeInAppId, userPayload, callback);
    }

    @Override
    public void retryUnfinishedPurchase(Context context, PPCallback<List<IAPResult>> callback) {
        // A null callback is replaced by the listener from setOnRetryPurchaseListener; if that was
        // never set, null is passed on to the store.
        if (callback == null) {
            callback = retryPurchaseListener;
        }
        PPPurchaseStore<?> purchase;
        if (PPStore.TSTORE == PPPurchaseConfig.getStore()) {
            purchase = new PPPurchaseStoreOnestore();
        } else {
            purchase = new PPPurchaseStoreGoogle();
        }
        purchase.retryUnfinishedPurchase(context, callback);
    }

    @Override
    public void finishPurchase(Context context, String purchaseId, PPCallback<Boolean> callback) {
        PPPurchaseStore<?> purchase;
        if (PPStore.TSTORE == PPPurchaseConfig.getStore()) {
            purchase = new PPPurchaseStoreOnestore();
        } else {
            purchase = new PPPurchaseStoreGoogle();
        }
        // A null callback is replaced by a plain PPCallback, so the store always receives a
        // non-null callback.
        if (callback == null) {
            callback = new PPCallback<Boolean>();
        }
        purchase.finishPurchase(context, purchaseId, callback);
    }

    /**
     * Asks the server whether this item may be bought. The checks run in a fixed order
     * (certification needed, account error, limit reached, first-pay mismatch), and the first
     * match decides. For example, a result with every flag clear except isFirstPay N fails with
     * API_ERR_PAY_NOT_FIRST only when isFirstPay was passed as true; with false it succeeds.
     */
    private void requestPaymentLimit(final Activity activity, final String storeInAppId, final boolean isFirstPay, PPCallback<PayLimitResult> callback) {
        PPPurchaseApi.requestPaymentLimit(storeInAppId, isFirstPay, new PPCallback<PayLimitResult>(callback) {
            @Override
            public void onSuccess(PayLimitResult result) {
                // When certification is required, the person-certification screen opens with
                // purpose "pay", and its success leads to a fresh limit check rather than to
                // success here.
                if (result.isRequireCert() == YN.Y) {
                    ((PPAuthImpl) PPAuth.Factory.getInstance()).openPersonCert(activity, "pay", null, null, false, new PPCallbackWrapped<PayLimitResult, Void>(mCallback) {
                        @Override
                        public void onSuccess(Void result) {
                            // Repeats the whole check with the same arguments and the callback
                            // this check was given, so the result after certification decides the
                            // outcome.
                            requestPaymentLimit(activity, storeInAppId, isFirstPay, mOriginal);
                        }
                    });
                } else if (result.isAccountError() == YN.Y) {
                    // Account errors and exceeded limits carry the server's limit and remaining
                    // amounts in the exception; the not-first case below carries neither.
                    super.onFail(new PPPurchaseException(
                            PPPurchaseConfig.getStore(),
                            PayErrorCode.API_ERR_PAY_INVALID_ACCOUNT.code,
                            result.getProductType(),
                            storeInAppId,
                            PayErrorCode.API_ERR_PAY_INVALID_ACCOUNT.name(),
                            result.getPayLimitAmount(), result.getRemainingAmount()));
                } else if (result.isPossiblePay() == YN.N) {
                    super.onFail(new PPPurchaseException(
                            PPPurchaseConfig.getStore(),
                            PayErrorCode.API_ERR_PAY_LIMIT_EXCEED.code,
                            result.getProductType(),
                            storeInAppId,
                            PayErrorCode.API_ERR_PAY_LIMIT_EXCEED.name(),
                            result.getPayLimitAmount(), result.getRemainingAmount()));
                } else if (isFirstPay && result.isFirstPay() == YN.N) {
                    super.onFail(new PPPurchaseException(
                            PPPurchaseConfig.getStore(),
                            PayErrorCode.API_ERR_PAY_NOT_FIRST.code,
                            result.getProductType(),
                            storeInAppId,
                            PayErrorCode.API_ERR_PAY_NOT_FIRST.name()));
                } else {
                    super.onSuccess(result);
                }
            }

            @Override
            public void onFail(PPException e) {
                // Only timeouts and network errors offer a retry dialog; any other failure goes
                // straight on.
                if (e instanceof PPTimeoutException || e instanceof PPNetworkException) {
                    PPDialogUtil.makeConfirmWithCancelDialog(activity,
                            activity.getString(R.string.pp_network_error),
                            R.string.pp_btn_retry,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        // Retry starts a new check with the same arguments and the
                                        // outer callback, so a retry can be offered again if it
                                        // also fails on the network.
                                        requestPaymentLimit(activity, storeInAppId, isFirstPay, mCallback);
                                    } else {
                                        // Any button other than the positive one, including
                                        // cancel, ends the flow with a PPCancelException.
                                        mCallback.onFail(new PPCancelException());
                                    }
                                }
                            });
                    // Returning here keeps the network error from reaching the caller, because the
                    // dialog button decides the outcome.
                    return;
                }

                super.onFail(e);
            }
        });
    }

    /**
     * Runs the same checks and retry dialog as requestPaymentLimit, with ci and birthDay sent to
     * the server.
     */
    private void requestPaymentLimitCi(final Activity activity, final String storeInAppId, final boolean isFirstPay, final String ci, final String birthDay, PPCallback<PayLimitResult> callback) {
        PPPurchaseApi.requestPaymentLimitCi(storeInAppId, isFirstPay, ci, birthDay, new PPCallback<PayLimitResult>(callback) {
            @Override
            public void onSuccess(PayLimitResult result) {
                if (result.isRequireCert() == YN.Y) {
                    // Here a certification requirement fails with API_ERR_NEED_PERSON_CERT instead
                    // of opening certification, leaving that step to the caller.
                    super.onFail(new PPPurchaseException(
                            PPPurchaseConfig.getStore(),
                            ErrorCode.API_ERR_NEED_PERSON_CERT.code,
                            result.getProductType(),
                            storeInAppId,
                            ErrorCode.API_ERR_NEED_PERSON_CERT.name()));

                } else if (result.isAccountError() == YN.Y) {
                    super.onFail(new PPPurchaseException(
                            PPPurchaseConfig.getStore(),
                            PayErrorCode.API_ERR_PAY_INVALID_ACCOUNT.code,
                            result.getProductType(),
                            storeInAppId,
                            PayErrorCode.API_ERR_PAY_INVALID_ACCOUNT.name(),
                            result.getPayLimitAmount(), result.getRemainingAmount()));
                } else if (result.isPossiblePay() == YN.N) {
                    super.onFail(new PPPurchaseException(
                            PPPurchaseConfig.getStore(),
                            PayErrorCode.API_ERR_PAY_LIMIT_EXCEED.code,
                            result.getProductType(),
                            storeInAppId,
                            PayErrorCode.API_ERR_PAY_LIMIT_EXCEED.name(),
                            result.getPayLimitAmount(), result.getRemainingAmount()));
                } else if (isFirstPay && result.isFirstPay() == YN.N) {
                    super.onFail(new PPPurchaseException(
                            PPPurchaseConfig.getStore(),
                            PayErrorCode.API_ERR_PAY_NOT_FIRST.code,
                            result.getProductType(),
                            storeInAppId,
                            PayErrorCode.API_ERR_PAY_NOT_FIRST.name()));
                } else {
                    super.onSuccess(result);
                }
            }

            @Override
            public void onFail(PPException e) {
                if (e instanceof PPTimeoutException || e instanceof PPNetworkException) {
                    PPDialogUtil.makeConfirmWithCancelDialog(activity,
                            activity.getString(R.string.pp_network_error),
                            R.string.pp_btn_retry,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        requestPaymentLimitCi(activity, storeInAppId, isFirstPay, ci, birthDay, mCallback);
                                    } else {
                                        mCallback.onFail(new PPCancelException());
                                    }
                                }
                            });
                    return;
                }

                super.onFail(e);
            }
        });
    }

    /**
     * 미처리된 결제건 자동처리를 위한 리스너 설정
     */
    public void setOnRetryPurchaseListener(PPCallback<List<IAPResult>> listener) {
        // Replaces any earlier listener; passing null clears it.
        retryPurchaseListener = listener;
    }
}
