/*
 * Picks the dialog to show for a member-module failure. An API exception whose result code is the
 * access-token authentication error gets the member-auth message through
 * PPBaseError.makeErrorDialog. Every other case, including exceptions that are not API exceptions
 * and any other result code, goes to PPNetworkError's dialog. Both paths receive the optional
 * callback.
 */
package com.brareno.member;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;

import com.brareno.R;
import com.brareno.base.PPBaseError;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPException;
import com.brareno.network.PPNetworkError;
import com.brareno.network.exception.PPApiException;
import com.brareno.network.exception.model.ErrorCode;

public class PPMemberError {
    public static Dialog showErrorDialog(Context context, PPException exception) {
        // Same dialog as the three-argument form, with a null callback.
        return showErrorDialog(context, exception, null);
    }

    public static Dialog showErrorDialog(Context context, PPException exception, PPCallback<?> callback) {
        if (exception instanceof PPApiException) {
            PPApiException apiException = (PPApiException) exception;
            String errorToString = getErrorToString(context, apiException);
            // getErrorToString returns null for every code except one, and that null lands here
            // and falls through to the generic network dialog.
            if (!TextUtils.isEmpty(errorToString)) {
                return PPBaseError.makeErrorDialog(context, errorToString, exception, callback);
            }
        }
        return PPNetworkError.showErrorDialog(context, exception, callback);
    }

    /**
     * 액세스 토큰 인증 오류일 때의 에러 메시지를 돌려주고, 그 외에는 null을 돌려준다.
     */
    private static String getErrorToString(Context context, PPApiException exception) {
        // Only this single result code has a member-specific message.
        if (exception.getResultCode().equals(ErrorCode.API_ERR_AUTH_ACCESS_TOKEN.code)) {
            return context.getString(R.string.pp_auth_error_auth_member);
        }
        return null;
    }
}
