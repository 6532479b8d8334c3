/*
 * Serializable record of one purchase outcome, read through getters. Its fields have no setters
 * apart from product type, so only same-package code or reflection can fill them. The product type
 * is stored as a raw string, and the getter and setter translate between ProductType and "subs" or
 * "inapp".
 */
package com.brareno.purchase.api.model;

import com.brareno.purchase.model.ProductType;

import java.io.Serializable;

/**
 * Response model class with brareno server or brareno iab exception
 */
public class IAPResult implements Serializable {
	/**
	 * Package-private fields with no setters, so they must be filled from inside this package or
	 * by reflection.
	 */
	String orderId;
	String productId;
	String productType;
	String payId;
	String developerPayload;
	String userPayload;
	String purchaseToken;
	String googlePurchaseToken;
	long time;
	
	
	boolean result;
	boolean isEffected;
	boolean isCanceled;
	boolean error;
	long wrongMember;
	
	public String getOrderId() {
		return orderId;
	}
	
	public String getProductId() {
		return productId;
	}
	
	public String getPayId() {
		return payId;
	}
	
	public ProductType getProductType() {
		// Any stored value other than "subs", including null or "inapp", reads back as CONSUMABLE.
		return "subs".equals(productType) ? ProductType.SUBSCRIPTION : ProductType.CONSUMABLE;
	}
	
	public void setProductType(ProductType productType) {
		// Anything other than SUBSCRIPTION, including null, is stored as "inapp", so a round trip
		// through the getter yields CONSUMABLE.
		this.productType = productType == ProductType.SUBSCRIPTION ? "subs" : "inapp";
	}
	
	public String getDeveloperPayload() {
		return developerPayload;
	}
	
	public String getUserPayload() {
		return userPayload;
	}
	
	public String getPurchaseToken() {
		return purchaseToken;
	}
	
	public String getGooglePurchaseToken() {
		return googlePurchaseToken;
	}
	
	public long getTime() {
		return time;
	}
	
	public long getWrongMember() {
		return wrongMember;
	}
	
	public boolean getResult() {
		return result;
	}
	
	public boolean getIsEffected() {
		return isEffected;
	}
	
	public boolean isCanceled() {
		return isCanceled;
	}
	
	public boolean isError() {
		return error;
	}

	@Override
	public String toString() {
		// The log text is labelled "GoogleIAPResult" and omits the error and wrongMember fields.
		return "GoogleIAPResult{" +
				"orderId='" + orderId + '\'' +
				", productId='" + productId + '\'' +
				", productType='" + productType + '\'' +
				", payId='" + payId + '\'' +
				", developerPayload='" + developerPayload + '\'' +
				", userPayload='" + userPayload + '\'' +
				", purchaseToken='" + purchaseToken + '\'' +
				", googlePurchaseToken='" + googlePurchaseToken + '\'' +
				", time=" + time +
				", result=" + result +
				", isEffected=" + isEffected +
				", isCanceled=" + isCanceled +
				'}';
	}
}
