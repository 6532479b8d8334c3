/*
 * Builds a confirm dialog that names the still-denied permissions and turns the user's response
 * into one callback outcome. The constructor only sets the message, the button labels and the
 * listeners; the caller receives the result through the callback.
 */
package com.brareno.base.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.brareno.R;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPPermissionException;
import com.brareno.base.manager.PPPermissionManager;

/**
 * Tells which permission groups are still denied and offers the app's settings screen: the
 * settings button succeeds, anything else fails with PPPermissionException.
 */
public class PPPermissionSettingDialog extends PPConfirmDialog {

    public PPPermissionSettingDialog(Context context, final String[] deniedPermissions, final PPCallback<Void> callback) {
        super(context);
        // converterGroup turns the permission names into group text, which fills the format
        // argument of the message.
        setMessage(context.getString(R.string.pp_permission_setting_message,
                PPPermissionManager.converterGroup(context, deniedPermissions)));
        setPositiveButtonText(R.string.pp_btn_setting);
        setNegativeButtonText(R.string.pp_btn_cancel);
        setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any button other than positive, such as the cancel button, reports failure
                // carrying the same denied list.
                if (which == BUTTON_POSITIVE) {
                    callback.onSuccess(null);
                } else {
                    callback.onFail(new PPPermissionException(deniedPermissions));
                }
            }
        });
        // The back key or any other cancel also fails, so the callback still gets an outcome when
        // no button is pressed.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onFail(new PPPermissionException(deniedPermissions));
            }
        });
    }
}
