/*
 * Stand-in for OneStore's IAP library and store app (not served). It answers unpaid: every
 * payment is cancelled by the user (code 9100). Only a test's own call to payNext makes the next
 * payment succeed; its receipt is the base64 SHA-256 of txid, product id, tid and the store's key.
 */
package com.skplanet.dodo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.skplanet.dodo.helper.PaymentParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.UUID;

public class IapPlugin {
    public static final String SIGNING_KEY = "stand-in-onestore-key";

    private static boolean payNext;

    private final String mode;

    public interface RequestCallback {
        void onResponse(IapResponse response);

        void onError(String reqId, String errCode, String errMsg);
    }

    private IapPlugin(String mode) {
        this.mode = mode;
    }

    public static IapPlugin getPlugin(Context context, String mode) {
        return new IapPlugin(mode);
    }

    /** The next payment is paid. */
    public static void payNext() {
        payNext = true;
    }

    public String sendPaymentRequest(final RequestCallback callback, PaymentParams params) {
        final String requestId = UUID.randomUUID().toString();
        final JSONObject result = new JSONObject();
        try {
            if (payNext) {
                payNext = false;
                String txid = "TX" + Math.abs(requestId.hashCode());
                result.put("code", "0000").put("message", "success").put("txid", txid)
                        .put("receipt", receipt(txid, params.productId, params.tid));
            } else {
                result.put("code", "9100").put("message", "The user cancelled the payment.");
            }
            final String content = new JSONObject().put("result", result).toString();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResponse(new IapResponse(content));
                }
            });
        } catch (JSONException e) {
            return "";
        }
        return requestId;
    }

    public void exit() {
    }

    public String getMode() {
        return mode;
    }

    public static String receipt(String txid, String productId, String tid) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((txid + productId + tid + SIGNING_KEY).getBytes("UTF-8"));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
