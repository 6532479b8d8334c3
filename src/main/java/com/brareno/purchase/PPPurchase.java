package com.brareno.purchase;

import android.app.Activity;
import android.content.Context;

import com.brareno.base.callback.PPCallback;
import com.brareno.purchase.api.model.IAPResult;
import com.brareno.purchase.internal.PPPurchaseImpl;

import java.util.List;

/**
 * In-app purchases through the configured store (Google Play or OneStore), checked and verified by
 * the platform.
 */
public interface PPPurchase {

    class Factory {
        private volatile static PPPurchase instance = null;

        public static PPPurchase getInstance() {
            if (instance == null) {
                synchronized (PPPurchase.class) {
                    if (instance == null)
                        instance = new PPPurchaseImpl();
                }
            }

            return instance;
        }
    }

    void purchase(Activity activity, String storeInAppId, PPCallback<IAPResult> callback);

    /** @param isFirst the item may only be bought as the member's first payment */
    void purchase(Activity activity, String storeInAppId, boolean isFirst, PPCallback<IAPResult> callback);

    /** @param userPayload the game's own text, handed back with the result */
    void purchase(Activity activity, String storeInAppId, boolean isFirst, String userPayload, PPCallback<IAPResult> callback);

    /**
     * The payment limit is checked for the certified identity ci (issued on birthDay); a needed
     * certification fails instead of opening the certification screen.
     */
    void purchase(Activity activity, String storeInAppId, boolean isFirst, String userPayload, String ci, String birthDay,
                  PPCallback<IAPResult> callback);

    /** Verifies the purchases that were paid but not finished, and answers those that passed. */
    void retryUnfinishedPurchase(Context context, PPCallback<List<IAPResult>> callback);

    /** Finishes (consumes) the purchase once the game has given the item. */
    void finishPurchase(Context context, String purchaseId, PPCallback<Boolean> callback);
}
