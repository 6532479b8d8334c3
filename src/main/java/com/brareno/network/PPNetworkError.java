/*
 * Chooses the error dialog for a failed request. A server error with detail text shows that text.
 * A timeout or network failure shows the generic network error string. Everything else goes to
 * PPBaseError's default handling. The callback, which may be null, is passed on unchanged.
 */
package com.brareno.network;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;

import com.brareno.R;
import com.brareno.base.PPBaseError;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPException;
import com.brareno.base.exception.PPTimeoutException;
import com.brareno.network.exception.PPApiException;
import com.brareno.network.exception.PPNetworkException;

public class PPNetworkError {

    public static Dialog showErrorDialog(Context context, PPException e) {
        return showErrorDialog(context, e, null);
    }

    public static Dialog showErrorDialog(Context context, PPException e, final PPCallback<?> callback) {
        if (e instanceof PPApiException) {
            PPApiException ae = (PPApiException) e;
            // A PPApiException with empty detail is not handled here and falls through to the
            // checks below.
            if (!TextUtils.isEmpty(ae.getErrorMessageDetail())) {
                return PPBaseError.makeErrorDialog(context, ae.getErrorMessageDetail(), e, callback);
            }
        }
        if (e instanceof PPTimeoutException || e instanceof PPNetworkException) {
            return PPBaseError.makeErrorDialog(context, R.string.pp_network_error, e, callback);
        } else {
            return PPBaseError.showErrorDialog(context, e, callback);
        }
    }

}
