/*
 * Holds one purchase for PPPurchaseOnestoreApi.requestVerify to send: the constructor copies the
 * payment fields from an IAPRequest, and the store transaction id and receipt are added later
 * through setPurchaseReceipt.
 */
package com.brareno.purchase.onestore.model;

import com.brareno.purchase.api.model.IAPRequest;
import com.brareno.purchase.model.ProductType;

public class OnePurchaseVerify {

    private String payId;
	private String inappId;
	private String payload;
	private ProductType useType;
	private String payDt;
	private String txId;
	private String receipt;

	/**
	 * txId and receipt stay null here until setPurchaseReceipt is called.
	 */
	public OnePurchaseVerify(IAPRequest iapRequest) {
        this.payId = iapRequest.getPayId();
        this.inappId = iapRequest.getInappId();
        this.payload = iapRequest.getPayload();
        this.useType = iapRequest.getUseType();
        this.payDt = iapRequest.getPayDt();
	}

	// set purchase/subscribe receipt
	public void setPurchaseReceipt(String txId, String receipt) {
        // Each call replaces both values; null or empty values are then omitted from the verify
        // request.
        this.txId = txId;
        this.receipt = receipt;
	}

	public String getPayId() {
		return payId;
	}

	public String getInappId() {
		return inappId;
	}

	public String getPayload() {
		return payload;
	}

	public ProductType getUseType() {
		return useType;
	}

	public String getPayDt() {
		return payDt;
	}

	public String getTxId() {
		return txId;
	}

	public String getReceipt() {
		return receipt;
	}
}
