/*
 * Builds and shows confirmation dialogs. Every overload funnels into the six-argument
 * makeConfirmWithCancelDialog, passing 0 for any missing title or button id, which that method
 * treats as "not given". A positive id of 0 produces a single-button dialog, and any other value
 * adds a negative button. If the context is a finishing or destroyed Activity, nothing is shown
 * and the listener is called directly.
 */
package com.brareno.base.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.os.Build;

import com.brareno.R;
import com.brareno.base.dialog.PPConfirmDialog;

public class PPDialogUtil {

    public static void disableBackKey(Dialog dialog) {
        dialog.setCancelable(false);
    }

    public static PPConfirmDialog makeConfirmDialog(Context context, String iMessage) {
        return makeConfirmDialog(context, iMessage, null);
    }

    public static PPConfirmDialog makeConfirmDialog(Context context, int iTitle, String iMessage) {
        return makeConfirmDialog(context, iTitle, iMessage, null);
    }

    public static PPConfirmDialog makeConfirmDialog(Context context, String iMessage, final OnClickListener listener) {
        return makeConfirmDialog(context, 0, iMessage, listener);
    }

    public static PPConfirmDialog makeConfirmDialog(Context context, int iTitle, String iMessage,
            final OnClickListener listener) {
        // Passing 0 as the positive id selects the single-button layout.
        return makeConfirmWithCancelDialog(context, iTitle, iMessage, 0, listener);
    }

    public static PPConfirmDialog makeConfirmWithCancelDialog(Context context, String iMessage, int positiveButtonText,
            final OnClickListener listener) {
        return makeConfirmWithCancelDialog(context, 0, iMessage, positiveButtonText, listener);
    }

    public static PPConfirmDialog makeConfirmWithCancelDialog(Context context, int titleTextId, String msgText,
            int positiveButtonTextId, final OnClickListener clickListener) {
        return makeConfirmWithCancelDialog(context, titleTextId, msgText, positiveButtonTextId, 0, clickListener);
    }
    
    public static PPConfirmDialog makeConfirmWithCancelDialog(Context context, String msgText,
            int positiveButtonTextId, int negativeButtonTextId, final OnClickListener clickListener) {
        return makeConfirmWithCancelDialog(context, 0, msgText, positiveButtonTextId, negativeButtonTextId, clickListener);
    }

    public static PPConfirmDialog makeConfirmWithCancelDialog(Context context, int titleTextId, String msgText,
            int positiveButtonTextId, int negativeButtonTextId, final OnClickListener clickListener) {
        PPConfirmDialog confirmDialog = new PPConfirmDialog(context);
        confirmDialog.setTitle(titleTextId);
        confirmDialog.setMessage(msgText);
        // With no positive id, only the positive button is set, labelled with the negative id if
        // one is given, else the default confirm text; for example, (0, 0) gives one confirm
        // button.
        if (positiveButtonTextId == 0) {
            confirmDialog.setPositiveButtonText(negativeButtonTextId == 0 ? R.string.pp_btn_confirm : negativeButtonTextId);
        } else {
            confirmDialog.setPositiveButtonText(positiveButtonTextId);
            confirmDialog.setNegativeButtonText(negativeButtonTextId == 0 ? R.string.pp_btn_cancel : negativeButtonTextId);
        }
        confirmDialog.setOnClickListener(clickListener);
        // A cancel is reported as a click, BUTTON_POSITIVE for the single-button dialog and
        // BUTTON_NEGATIVE for the two-button one, so callers handle one callback.
        confirmDialog.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (clickListener != null) {
                    clickListener.onClick(dialog,  positiveButtonTextId == 0 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
                }
            }
        });
        // Showing a dialog on a finishing or destroyed Activity can fail, so the listener instead
        // receives the same button code as a cancel, with a null dialog. The version check is
        // needed because isDestroyed exists only from API 17. The unshown dialog is still
        // returned.
        if (context != null && context instanceof Activity && 
                (((Activity) context).isFinishing() ||
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ((Activity) context).isDestroyed()))) {
            if (clickListener != null) {
                clickListener.onClick(null,  positiveButtonTextId == 0 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
            }
        } else {
            confirmDialog.show();
        }
        
        return confirmDialog;
    }
}
