/*
 * Shows the transform screen for merging accounts. It keeps the base title "pp_login_transform"
 * and fills the guide with the number of linked accounts and the account limit from authInfo.
 */
package com.brareno.member.fragment.transform;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brareno.R;

/**
 * 계정전환에서 계정을 합치는 경우
 */
public class PPMergeTransformFragment extends PPTransformAbstractFragment {

    @Override
    public String getTitle() {
        return getString(R.string.pp_login_transform);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Leaves the screen when no authInfo was passed in the arguments.
        if (authInfo == null) {
            onBackPressed();
            return;
        }

        TextView tvGuide = (TextView) view.findViewById(R.id.pp_tv_approve_exceeded_guide);
        // A null list counts as 0; for example, 3 linked ids and a limit of 3 fill the two
        // placeholders with 3 and 3.
        tvGuide.setText(getString(R.string.pp_login_approve_exceeded_count_guide, authInfo.getPmangids() == null ? 0 : authInfo.getPmangids().size(), authInfo.getLimitCount()));
    }
}
