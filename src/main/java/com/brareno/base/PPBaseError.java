/*
 * Turns a PPException into either an immediate failure callback or a confirm dialog whose click
 * reports the failure. The overloads funnel into the String version: the default one uses the
 * pp_base_error text, and the int one resolves a string resource first.
 */
package com.brareno.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.brareno.R;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;
import com.brareno.base.util.PPDialogUtil;

public class PPBaseError {

	public static Dialog showErrorDialog(Context context, PPException e) {
		return showErrorDialog(context, e, null);
	}

	public static Dialog showErrorDialog(Context context, PPException e, PPCallback<?> callback) {
		return makeErrorDialog(context, R.string.pp_base_error, e, callback);
	}

	public static Dialog makeErrorDialog(Context context, int message, PPException e, PPCallback<?> callback) {
		return makeErrorDialog(context, context.getString(message), e, callback);
	}

	public static Dialog makeErrorDialog(Context context, String message, final PPException e, final PPCallback<?> callback) {
		// A cancellation gets no dialog: the callback hears onFail at once and null is returned,
		// so callers must handle a null Dialog.
		boolean check = (e instanceof PPCancelException);
		Dialog dialog = null;
		if (check) {
			if (callback != null)
				callback.onFail(e);
		} else {
			dialog = PPDialogUtil.makeConfirmDialog(context, message, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					if (callback != null)
						callback.onFail(e);
				}
			});
		}
		return dialog;
	}
}
