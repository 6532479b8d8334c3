/*
 * Shows two selectable rows, male and female. A tap on either row selects it exclusively and saves
 * at once, with no separate confirm. getTask and onSuccess both derive "M" or "F" from the male
 * row's selected state, so the reported value matches what was sent.
 */
package com.brareno.member.dialog;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;

import com.brareno.R;
import com.brareno.base.callback.PPCallback;
import com.brareno.member.api.PPMemberApi;

public class PPProfileGenderDialog extends PPTaskDialog<Boolean> {

    /**
     * Only "M" or "F", in any case, preselects a row; any other value, including null, leaves both
     * rows unselected.
     */
    private final String gender;
    private final PPCallback<String> callback;

    private LinearLayout llMale;
    private LinearLayout llFemale;

    public PPProfileGenderDialog(Context context, String gender, final PPCallback<String> callback) {
        super(context, callback);
        this.gender = gender;
        this.callback = callback;
    }

    @Override
    protected String getTitle() {
        return getContext().getString(R.string.pp_profile_gender);
    }

    @Override
    protected int getContentLayout() {
        return R.layout.pp_dialog_gender;
    }

    @Override
    protected AsyncTask<?, ?, ?> getTask() {
        // Sends "F" whenever the male row is not selected; a row is always selected by onClick
        // before onTaskLoad runs.
        return PPMemberApi.requestGenderUpdate(llMale.isSelected() ? "M" : "F", ppCallback);
    }

    @Override
    protected void onCreateView() {
        llMale = (LinearLayout) findViewById(R.id.pp_ll_male);
        llFemale = (LinearLayout) findViewById(R.id.pp_ll_female);
        // Both rows go through this dialog's onClick, which falls back to the base handler for
        // every other view.
        llMale.setOnClickListener(this);
        llFemale.setOnClickListener(this);

        llMale.setSelected("M".equalsIgnoreCase(gender));
        llFemale.setSelected("F".equalsIgnoreCase(gender));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.pp_ll_male) {
            llMale.setSelected(true);
            llFemale.setSelected(false);
            onTaskLoad();
        } else if (v.getId() == R.id.pp_ll_female) {
            llMale.setSelected(false);
            llFemale.setSelected(true);
            onTaskLoad();
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected void onSuccess(Boolean value) {
        dismiss();
        // Reads the selection again at success time, by the same rule getTask used.
        callback.onSuccess(llMale.isSelected() ? "M" : "F");
    }

}
