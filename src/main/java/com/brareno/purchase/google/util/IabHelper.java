/*
 * Drives Google Play's In-app Billing v3 service. startSetup binds the service and records whether
 * it supports subscriptions; after that, purchases, inventory queries and consumption can run.
 * mAsyncOperation lets only one operation run at a time: flagStartAsync claims it or throws, and
 * flagEndAsync releases it and carries out any dispose that was deferred. A purchase finishes only
 * when the caller forwards its activity result to handleActivityResult. Inventory queries and
 * consumption run on worker threads and post their listeners to the main looper.
 */
package com.brareno.purchase.google.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Talks to Google Play's billing service (In-app Billing v3): binds it, buys, lists owned
 * purchases and consumes them. One asynchronous operation runs at a time; listeners are called on
 * the main thread.
 */
public class IabHelper {
    /**
     * These are Play's own billing response codes, passed through unchanged in IabResult.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    /**
     * The helper's own result codes are negative so they cannot clash with Play's non-negative
     * responses.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    /**
     * These item-type strings are sent to the service as is and stored on each Purchase.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Every service call requests billing API version 3.
     */
    private static final int API_VERSION = 3;
    private static final String TAG = "IabHelper";

    /**
     * The application context is kept so the binding does not hold on to an activity.
     */
    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * This is set during setup and checked before buying subscriptions or listing them.
     */
    private boolean mSubscriptionsSupported;
    /**
     * It holds the name of the running operation, or null when the helper is idle.
     */
    private String mAsyncOperation;
    /**
     * This is set when disposal is requested during an operation, and acted on by flagEndAsync.
     */
    private boolean mDisposeAfterAsync;
    /**
     * These three fields describe the pending purchase; launchPurchaseFlow sets them and
     * handleActivityResult consumes them.
     */
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /** Binds the billing service and checks that it sells items (and, if it can, subscriptions). */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // asInterface can give null, which setup reports as billing being unavailable.
                mService = IInAppBillingService.Stub.asInterface(binder);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                    return;
                }
                try {
                    String packageName = mContext.getPackageName();
                    // In-app item support is required; any non-OK response ends setup with that
                    // code.
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // Subscription support is optional: a non-OK answer only clears the flag and
                    // does not fail setup.
                    mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect, mService is null until the service is connected again.
                mService = null;
            }
        };
        // The intent names Play's package explicitly because newer Android versions refuse to bind
        // a service from an implicit intent.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        boolean bound = false;
        try {
            // A SecurityException is treated the same as a failed bind.
            bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            logDebug("bindService refused: " + e);
        }
        // When binding fails, the listener is called right away, and the connection is cleared so
        // dispose does not try to unbind it.
        if (!bound) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Starts the Play purchase screen for sku; its result must be handed to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        // This throws if another operation is running; every early return below releases the flag
        // again.
        flagStartAsync("launchPurchaseFlow");
        if (ITEM_TYPE_SUBS.equals(itemType) && !mSubscriptionsSupported) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Subscriptions are not available."), null);
            return;
        }
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
            // A bundle without RESPONSE_CODE counts as OK.
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // The request code, listener and item type are stored before the Play screen starts,
            // so handleActivityResult can match the result and build the Purchase.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = itemType;
            // The async flag stays set until handleActivityResult receives this screen's result.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /** Reads the Play purchase screen's result; false when requestCode is not the purchase's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The listener is cleared once the result is handled, so a repeated result with the same
        // code also returns false.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener and flag are cleared before the listener runs, so it can start another
        // operation or dispose the helper.
        mPurchaseListener = null;
        flagEndAsync();
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        int responseCode = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Success needs RESULT_OK from the activity and an OK response code from Play.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || signature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            try {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(mPurchasingItemType, purchaseData, signature));
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else {
            // Any result other than RESULT_OK is reported as a user cancel.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        }
        return true;
    }

    /** Lists what the user owns (items and subscriptions) off the main thread. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("refresh inventory");
        // The service's getPurchases is a blocking call, so the query runs off the caller's
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                int response = queryPurchases(inventory, ITEM_TYPE_INAPP);
                // Subscriptions are queried only if the in-app query succeeded and setup found
                // them supported.
                if (response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported) {
                    response = queryPurchases(inventory, ITEM_TYPE_SUBS);
                }
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    result = new IabResult(response, "Error refreshing inventory (querying owned items).");
                }
                final IabResult finalResult = result;
                // The flag is released on the worker thread before the listener is posted, so a
                // deferred dispose happens here.
                flagEndAsync();
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On failure, the listener receives a null inventory.
                        listener.onQueryInventoryFinished(finalResult, finalResult.isSuccess() ? inventory : null);
                    }
                });
            }
        }).start();
    }

    /** Uses up an owned item so it can be bought again; subscriptions cannot be consumed. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                // Only in-app items can be consumed, and any other type fails with
                // INVALID_CONSUMPTION.
                if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
                    result = new IabResult(IABHELPER_INVALID_CONSUMPTION, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
                } else if (purchase.getToken() == null || purchase.getToken().isEmpty()) {
                    result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
                } else {
                    try {
                        // The purchase token identifies what to consume; Play's response code is
                        // returned as the result.
                        int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku()
                                : "Error consuming sku " + purchase.getSku());
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
                    }
                }
                final IabResult finalResult = result;
                flagEndAsync();
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /** Unbinds the service now, or when the running operation ends. */
    public synchronized void disposeWhenFinished() {
        // While an operation runs, disposal waits until flagEndAsync runs.
        if (mAsyncOperation != null) {
            mDisposeAfterAsync = true;
        } else {
            dispose();
        }
    }

    private synchronized void dispose() {
        if (mServiceConn != null) {
            try {
                // unbindService throws IllegalArgumentException for a connection that is not
                // bound, which is ignored here.
                mContext.unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {
                logDebug("already unbound");
            }
            mServiceConn = null;
        }
        mService = null;
        // Clearing the listener makes any later purchase result return false from
        // handleActivityResult.
        mPurchaseListener = null;
    }

    private int queryPurchases(Inventory inventory, String itemType) {
        String continuationToken = null;
        // Play returns owned purchases in pages, and each page's continuation token asks for the
        // next one until the token is null or empty.
        do {
            try {
                Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continuationToken);
                int response = getResponseCode(owned);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return response;
                }
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                if (data == null || signatures == null) {
                    return IABHELPER_BAD_RESPONSE;
                }
                for (int i = 0; i < data.size(); i++) {
                    // Each purchase's data is paired with the signature at the same index of the
                    // second list.
                    inventory.addPurchase(new Purchase(itemType, data.get(i), signatures.get(i)));
                }
                continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } catch (RemoteException e) {
                return IABHELPER_REMOTE_EXCEPTION;
            } catch (JSONException e) {
                return IABHELPER_BAD_RESPONSE;
            }
        } while (continuationToken != null && !continuationToken.isEmpty());
        return BILLING_RESPONSE_RESULT_OK;
    }

    private static int getResponseCode(Bundle bundle) {
        // A missing bundle or a missing code is treated as OK, and the code may be stored as
        // either an Integer or a Long: Long 6 gives 6.
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        return code instanceof Long ? (int) ((Long) code).longValue() : (Integer) code;
    }

    /**
     * Checking and claiming the flag happen under the same lock, so two threads cannot both start
     * an operation.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
    }

    private synchronized void flagEndAsync() {
        mAsyncOperation = null;
        if (mDisposeAfterAsync) {
            mDisposeAfterAsync = false;
            dispose();
        }
    }

    private void logDebug(String message) {
        if (mDebugLog) {
            Log.d(TAG, message);
        }
    }

    /** A readable name for a billing response. */
    public static String getResponseDesc(int code) {
        // Codes with no case, such as 2 or the helper's own -1005, come back as "<code>:Unknown
        // IAB Helper Error".
        switch (code) {
            case 0: return "0:OK";
            case 1: return "1:User Canceled";
            case 3: return "3:Billing Unavailable";
            case 4: return "4:Item unavailable";
            case 5: return "5:Developer Error";
            case 6: return "6:Error";
            case 7: return "7:Item Already Owned";
            case 8: return "8:Item not owned";
            default: return code + ":Unknown IAB Helper Error";
        }
    }
}
