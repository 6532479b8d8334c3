/*
 * Edits the member's nickname. The confirm button checks the length and then calls onTaskLoad. The
 * keyboard's Done action clicks the same button, so the same check applies. getTask sends the
 * current text. onSuccess writes that text into the logged-in member, dismisses the dialog and
 * reports it. onFail shows an error and leaves the dialog open, so the user can retry.
 */
package com.brareno.member.dialog;

import android.content.Context;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.brareno.R;
import com.brareno.auth.PPAuth;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPException;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.member.PPMemberError;
import com.brareno.member.api.PPMemberApi;
import com.brareno.member.widget.PPEditItem;

public class PPProfileNicknameDialog extends PPTaskDialog<Boolean> implements TextView.OnEditorActionListener {

    private final PPCallback<String> callback;

    private PPEditItem editNickname;
    private Button btnConfirm;

    public PPProfileNicknameDialog(Context context, final PPCallback<String> callback) {
        super(context, callback);
        this.callback = callback;
    }

    @Override
    protected String getTitle() {
        return getContext().getString(R.string.pp_profile_nickname);
    }

    @Override
    protected int getContentLayout() {
        return R.layout.pp_dialog_nickname;
    }

    @Override
    protected AsyncTask<?, ?, ?> getTask() {
        // Reads the text at the moment the task is built, not when the dialog opened.
        return PPMemberApi.requestNicknameUpdate(editNickname.getEditValue(), ppCallback);
    }

    @Override
    protected void onCreateView() {
        editNickname = (PPEditItem) findViewById(R.id.pp_edit_nickname);
        // Keeps the keyboard from opening its full-screen extract editor, so the dialog stays
        // visible in landscape.
        editNickname.getEdit().setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editNickname.getEdit().setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        editNickname.getEdit().setOnEditorActionListener(this);

        btnConfirm = (Button) findViewById(R.id.pp_btn_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs before any request, so a rejected value never reaches the
                // server.
                if(checkEditTextField())
                    onTaskLoad();
            }
        });
    }

    @Override
    protected void onSuccess(Boolean value) {
        // Updates the cached login member before dismissing, reading the field again; editing the
        // text while the request runs would make the saved and reported values differ from what
        // was sent.
        PPAuth.Factory.getInstance().getLoginMember().setNickname(editNickname.getEditValue());
        dismiss();
        callback.onSuccess(editNickname.getEditValue());
    }

    @Override
    protected void onFail(PPException e) {
        PPMemberError.showErrorDialog(getContext(), e);
    }

    /*
	 * Checks the nickname length (2 to 12 characters).
	 */
    private boolean checkEditTextField() {
        // Length counts UTF-16 chars: "a" (1) gets the minimum error, "ab" and any 12-char value
        // pass, and 13 chars get the maximum error.
        if (editNickname.getEditValue().length() < 2) {
            PPDialogUtil.makeConfirmDialog(getContext(), getContext().getString(R.string.pp_profile_nickname_error_min));
            return false;
        }
        if (editNickname.getEditValue().length() > 12) {
            PPDialogUtil.makeConfirmDialog(getContext(), getContext().getString(R.string.pp_profile_nickname_error_max));
            return false;
        }

        return true;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Goes through the button click so Done gets the same validation instead of starting
            // the task directly.
            btnConfirm.performClick();
            return true;
        }
        return false;
    }

}
