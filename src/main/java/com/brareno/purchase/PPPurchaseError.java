/*
 * Turns purchase failures into user-facing dialogs. showErrorDialog asks getErrorToString for a
 * localized message that matches a PPPurchaseException's result code. If a message exists, the API
 * server is prefixed and PPBaseError builds the dialog. If no message exists but a callback is
 * given, the callback's onFail is called and no dialog is returned. Other exceptions, and unmapped
 * purchase exceptions with no callback, fall through to PPNetworkError.showErrorDialog.
 */
package com.brareno.purchase;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;

import com.brareno.R;
import com.brareno.base.PPBaseError;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPException;
import com.brareno.network.PPNetwork;
import com.brareno.network.PPNetworkError;
import com.brareno.purchase.exception.PPPurchaseException;
import com.brareno.purchase.exception.model.PayErrorCode;
import com.brareno.purchase.google.model.GoogleErrorCode;
import com.brareno.purchase.model.ProductType;

/**
 * Common error dialog maker for the purchase service
 */
public class PPPurchaseError {

	/**
	 * show error dialog depending on PPException, and make callback if needed
	 * 
	 * @return Dialog
	 */
	public static Dialog showErrorDialog(Context context, PPException e, PPCallback<?> callback) {
		if (e instanceof PPPurchaseException) {
			PPPurchaseException purchaseException = (PPPurchaseException)e;
			String error = getErrorToString(context, purchaseException);
			if (!TextUtils.isEmpty(error)) {
				// For example, server S and message M give the text "[S]M", so the user sees which
				// API server reported the error.
				error = "[" + PPNetwork.getApiServer() + "]" + error;
				return PPBaseError.makeErrorDialog(context, error, e, callback);
			} else if (null != callback) {
				callback.onFail(e);
				return null;
			}
		}

		return PPNetworkError.showErrorDialog(context, e, callback);
	}

	/**
	 * get string table for purchase error
	 */
	public static String getErrorToString(Context ctx, PPPurchaseException e) {
		// Each test calls equals on the known code, so a null result code throws nothing and ends
		// at the final null. The first match wins.
		if (PayErrorCode.API_ERR_PAY_NOT_FIRST.code.equals(e.getResultCode())) {
			return ctx.getString(R.string.pp_pay_error_not_first);

		} else if (PayErrorCode.API_ERR_PAY_LIMIT_EXCEED.code.equals(e.getResultCode())) {
			return ctx.getString(R.string.pp_pay_error_limit_exceed);

		} else if (PayErrorCode.API_ERR_PAY_ITEM_ALREADY_OWNED.code.equals(e.getResultCode())) {
			return ctx.getString(R.string.pp_pay_error_google_already_owned);

		} else if (PayErrorCode.API_ERR_PAY_VERIFY_TIMEOUT.code.equals(e.getResultCode())) {
			return ctx.getString(R.string.pp_pay_error_verify_timeout);

		} else if (PayErrorCode.API_ERR_PAY_VERIFY.code.equals(e.getResultCode())) {
			return ctx.getString(R.string.pp_pay_error_verify);

		} else if (PayErrorCode.API_ERR_PAY_WRONG_MEMBER.code.equals(e.getResultCode())) {
			// Any product type other than CONSUMABLE, including null, gets the subscription
			// wording.
			if(ProductType.CONSUMABLE == e.getProductType()) {
				return ctx.getString(R.string.pp_pay_error_wrong_member_consumable);
			} else {
				return ctx.getString(R.string.pp_pay_error_wrong_member_subscription);
			}
		} else if (PayErrorCode.API_ERR_PAY_INVALID_PAY_ID.code.equals(e.getResultCode())) {
			return ctx.getString(R.string.pp_pay_error_invalid_pay_id);

		} else if (PayErrorCode.API_ERR_PAY_INVALID_ACCOUNT.code.equals(e.getResultCode())) {
			return ctx.getString(R.string.pp_pay_error_invalid_account);

		} else if (GoogleErrorCode.API_ERR_PAY_GOOGLE_NOT_SUPPORTED.code.equals(e.getResultCode())) {
			return ctx.getString(R.string.pp_pay_error_google_billing_unavailable);

		} else if (GoogleErrorCode.API_ERR_PAY_GOOGLE_ITEM_UNAVAILABLE.code.equals(e.getResultCode())) {
			return ctx.getString(R.string.pp_pay_error_google_item_unavailable);

		} else if (GoogleErrorCode.API_ERR_PAY_GOOGLE_DEVELOPER.code.equals(e.getResultCode())) {
			return ctx.getString(R.string.pp_pay_error_google_developer_error);

		} else if (GoogleErrorCode.API_ERR_PAY_GOOGLE_ERROR.code.equals(e.getResultCode())) {
			return ctx.getString(R.string.pp_pay_error_google_error);

		} else if (GoogleErrorCode.API_ERR_PAY_GOOGLE_ITEM_NOT_OWNED.code.equals(e.getResultCode())) {
			return ctx.getString(R.string.pp_pay_error_google_item_now_owned);

		} else if (GoogleErrorCode.API_ERR_PAY_GOOGLE_UNKNOWN.code.equals(e.getResultCode())) {
			// UNKNOWN shares the generic message used for GOOGLE_ERROR.
			return ctx.getString(R.string.pp_pay_error_google_error);
		}

		// A null result tells showErrorDialog that there is no purchase-specific text, which sends
		// it to the callback or to the network dialog.
		return null;
	}
}
