/*
 * Purchase failure that carries the store, a result code and optional details (product type,
 * in-app id, wrong member, pay limit and remaining amount), all under the fixed error code 400
 * given to PPException. The richer constructors chain to the five-argument one and then add either
 * the wrong member or the pay-limit pair. getErrorValue appends each detail that is present to the
 * parent's JSON. PPPurchaseError matches messages on getResultCode.
 */
package com.brareno.purchase.exception;

import com.google.gson.JsonObject;
import com.brareno.base.exception.PPException;
import com.brareno.purchase.model.PPStore;
import com.brareno.purchase.model.ProductType;

import java.io.Serializable;

/**
 * Exception wrapper for IAB, it wraps:
 * <ul>
 * <li>In-App Purchasing Error</li>
 * <li>Network Error</li>
 * <li>Request Error relevant to IAB</li>
 * </ul>
 */
public class PPPurchaseException extends PPException implements Serializable {
	/**
	 * Every instance reports this same code to PPException, and the finer cause is carried in
	 * mResultCode.
	 */
	private static final int PP_ERROR_CODE_PAYMENT = 400;
	private final String mResultCode;
	private PPStore mStore;
	private ProductType mProductType;
	private String mInAppId;
	private String mWrongMember;
	/**
	 * Boxed so that null marks "absent" and getErrorValue omits the key. Only the seven-argument
	 * constructor sets these two fields.
	 */
	private Long mPayLimit;
	private Long mPayRemainingAmount;

	public PPPurchaseException(PPStore store, String resultCode) {
		super(PP_ERROR_CODE_PAYMENT);
		mStore = store;
		mResultCode = resultCode;
	}

	public PPPurchaseException(PPStore store, String resultCode, ProductType productType, String inAppId, String errorMessage) {
		super(PP_ERROR_CODE_PAYMENT, errorMessage);
		mStore = store;
		mResultCode = resultCode;
		mProductType = productType;
		mInAppId = inAppId;
	}

	public PPPurchaseException(PPStore store, String resultCode, ProductType productType, String inAppId, String errorMessage, String wrongMember) {
		// Chaining sets the common fields first, and this constructor then adds only the wrong
		// member.
		this(store, resultCode, productType, inAppId, errorMessage);
		mWrongMember = wrongMember;
	}
	
	public PPPurchaseException(PPStore store, String resultCode, ProductType productType, String inAppId, String errorMessage, long payLimit, long payRemainingAmount) {
		this(store, resultCode, productType, inAppId, errorMessage);
		mPayLimit = payLimit;
		mPayRemainingAmount = payRemainingAmount;
	}
	
	
	@Override
	public JsonObject getErrorValue() {
		// Starts from the parent's error JSON, so the keys added here sit beside the base fields.
		JsonObject errorResult = super.getErrorValue();
		// result_code is always added, while each other key is added only when its field is
		// non-null.
		errorResult.addProperty("result_code", mResultCode);
		if (mStore != null) {
			errorResult.addProperty("store", mStore.name());
		}
		if (mProductType != null) {
			// Product type is written with getName(), while the store uses the enum's name().
			errorResult.addProperty("product_type", mProductType.getName());
		}
		if (mInAppId != null) {
			errorResult.addProperty("inapp_id", mInAppId);
		}
		if (mPayLimit != null) {
			errorResult.addProperty("pay_limit", mPayLimit);
		}
		if (mPayRemainingAmount != null) {
			errorResult.addProperty("pay_remaining_amount", mPayRemainingAmount);
		}
		if (mWrongMember != null) {
			errorResult.addProperty("wrong_member", mWrongMember);
		}
		return errorResult;
	}

	public PPStore getStore() {
		return mStore;
	}
	
	public ProductType getProductType() {
		return mProductType;
	}

	public String getInAppId() {
		return mInAppId;
	}

	public String getResultCode() {
		return mResultCode;
	}
}
