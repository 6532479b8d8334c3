/*
 * Parses a store purchase's JSON once, in the constructor, into final fields, and keeps the raw
 * JSON text, the item type and the signature beside them unchanged. Every getter returns a stored
 * value; nothing is recomputed.
 */
package com.brareno.purchase.google.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A Google Play purchase: the store's signed data and what it says.
 */
public class Purchase implements Serializable {
    private final String itemType;
    private final String orderId;
    private final String packageName;
    private final String sku;
    private final long purchaseTime;
    private final int purchaseState;
    private final String developerPayload;
    private final String token;
    private final boolean autoRenewing;
    private final String originalJson;
    private final String signature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        // The only step that can throw: text that isn't a JSON object raises JSONException here,
        // so no Purchase is built from it.
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        // The opt readers don't fail on a missing key: strings become "", numbers 0 and booleans
        // false, so a missing field looks like an empty one.
        orderId = json.optString("orderId");
        packageName = json.optString("packageName");
        sku = json.optString("productId");
        purchaseTime = json.optLong("purchaseTime");
        purchaseState = json.optInt("purchaseState");
        developerPayload = json.optString("developerPayload");
        // Prefers "token"; without it falls back to "purchaseToken", and with neither key the
        // token is "".
        token = json.optString("token", json.optString("purchaseToken"));
        autoRenewing = json.optBoolean("autoRenewing");
    }

    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
