/*
 * Variant of PPLoginFragment that changes the title, shows a merge guide text, leaves the ID field
 * unfilled through an empty setLastLoginId, and returns true from isBackPressed.
 */
package com.brareno.member.fragment.login;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brareno.R;

public class PPLoginTransformFragment extends PPLoginFragment {
    @Override
    public String getTitle() {
        return getString(R.string.pp_login_transform);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Unlike the parent's optional links, this guide view is used without a null check.
        TextView tvGuide = (TextView) view.findViewById(R.id.pp_tv_guide);

        tvGuide.setText(R.string.pp_login_welcome_merge_guide);
        tvGuide.setVisibility(View.VISIBLE);

    }

    @Override
    protected void setLastLoginId() {
    }

    @Override
    public boolean isBackPressed() {
        return true;
    }
}
