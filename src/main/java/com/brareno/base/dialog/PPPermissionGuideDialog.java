/*
 * Full-screen guide listing denied permissions, which the user can leave only through the allow
 * button. onCreate sets the layout, blocks the back key and outside touches, then fills the text
 * and reveals rows; tapping allow dismisses the dialog and calls onComplete on the callback.
 */
package com.brareno.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brareno.R;
import com.brareno.app.PPApp;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.manager.PPPermissionManager;
import com.brareno.base.util.PPDialogUtil;

import java.util.List;

public class PPPermissionGuideDialog extends Dialog {

    private Context context;
    private final List<String> deniedPermissions;
    private final PPCallback<Void> callback;

    public PPPermissionGuideDialog(Context context, List<String> deniedPermissions, PPCallback<Void> callback) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.context = context;
        this.deniedPermissions = deniedPermissions;
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pp_dialog_permission_guide);
        PPDialogUtil.disableBackKey(this);
        setCanceledOnTouchOutside(false);

        onInitUI();
        onInitListener();
    }

    private void onInitUI() {
        // The app name fills the placeholder in both the title and bottom detail strings.
        String title = PPApp.getAppName();
        ((TextView) findViewById(R.id.pp_tv_title_detail)).setText(context.getString(R.string.pp_permission_guide_title_detail, title));
        ((TextView) findViewById(R.id.pp_tv_bottom_detail)).setText(context.getString(R.string.pp_permission_guide_bottom_detail, title));
        // Denied permissions are turned into one group-name string; each row is shown when that
        // string contains the matching localized group label, and unmatched rows keep their layout
        // visibility.
        String permissionStr = PPPermissionManager.converterGroup(getContext(), deniedPermissions.toArray(new String[0]));
        if (permissionStr.contains(context.getString(R.string.pp_permission_contacts))) {
            findViewById(R.id.pp_contact).setVisibility(View.VISIBLE);
        }

        if (permissionStr.contains(context.getString(R.string.pp_permission_phone))) {
            findViewById(R.id.pp_call).setVisibility(View.VISIBLE);
        }

        if (permissionStr.contains(context.getString(R.string.pp_permission_storage))) {
            findViewById(R.id.pp_storage).setVisibility(View.VISIBLE);
        }
    }

    private void onInitListener() {
        findViewById(R.id.pp_btn_allow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onComplete();
            }
        });
    }

    /**
     * Dismisses first, then calls onComplete; a null callback would throw here after the dialog
     * closes. This dialog never calls onFail or onSuccess.
     */
    private void onComplete() {
        dismiss();
        callback.onComplete();
    }
}
