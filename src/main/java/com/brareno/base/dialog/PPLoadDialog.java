package com.brareno.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.brareno.R;

/**
 * Transparent, untitled spinner shown while a task runs. The back key cancels it (and so the
 * task); a touch outside does not.
 */
public class PPLoadDialog extends Dialog {

    public PPLoadDialog(Context context) {
        super(context, R.style.pp_dialog_trans_notitle);
        setContentView(new ProgressBar(context));
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }
}
