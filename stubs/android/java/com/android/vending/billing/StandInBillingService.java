/*
 * Stand-in for Google Play's billing service (not served). It answers unpaid: nothing is owned and
 * every buy is cancelled by the user (response 1). Only a test's own call changes that:
 * payNextBuy makes the next buy succeed (its result comes from buyResult, as the Play screen
 * would give it), own adds an owned purchase, setConsumeResponse sets what consuming answers.
 * Purchase data is signed with the store's key: the base64 SHA-256 of data + key.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StandInBillingService extends IInAppBillingService.Stub {
    public static final String SIGNING_KEY = "stand-in-play-key";

    private final Context context;
    /** Owned purchases: token to {type, data json}. */
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private boolean payNext;
    private Intent pendingResult;
    private Integer consumeResponse;

    public StandInBillingService(Context context) {
        this.context = context;
    }

    /** The next buy is paid. */
    public void payNextBuy() {
        payNext = true;
    }

    /** What the Play purchase screen returns for the last paid buy. */
    public Intent buyResult() {
        return pendingResult;
    }

    /** An item the user already owns. */
    public String own(String type, String sku, String developerPayload) {
        String token = UUID.randomUUID().toString();
        owned.put(token, new String[]{type, data(sku, token, developerPayload)});
        return token;
    }

    public void setConsumeResponse(int response) {
        consumeResponse = response;
    }

    public boolean owns(String token) {
        return owned.containsKey(token);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        // Real Play billing returns a buy intent here and reports a user cancel (response 1) only
        // in the purchase screen's result; this stub answers 1 straight from getBuyIntent unless
        // payNextBuy was called.
        if (!payNext) {
            answer.putInt("RESPONSE_CODE", 1);
            return answer;
        }
        payNext = false;
        // The already-owned check (response 7) runs only on a paid buy, and the item is recorded
        // as owned before any screen is shown, unlike Play, which checks ownership first and
        // records a purchase only once the user completes it.
        for (String[] purchase : owned.values()) {
            if (purchase[1].contains("\"productId\":\"" + sku + "\"")) {
                answer.putInt("RESPONSE_CODE", 7);
                return answer;
            }
        }
        String token = UUID.randomUUID().toString();
        String data = data(sku, token, developerPayload);
        owned.put(token, new String[]{type, data});
        pendingResult = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", sign(data));
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            if (purchase[0].equals(type)) {
                try {
                    skus.add(new JSONObject(purchase[1]).getString("productId"));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                data.add(purchase[1]);
                signatures.add(sign(purchase[1]));
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        if (consumeResponse != null) {
            return consumeResponse;
        }
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    private String data(String sku, String token, String developerPayload) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "GPA." + Math.abs(token.hashCode()));
            json.put("packageName", context.getPackageName());
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("developerPayload", developerPayload);
            json.put("purchaseToken", token);
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String sign(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((data + SIGNING_KEY).getBytes("UTF-8"));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
