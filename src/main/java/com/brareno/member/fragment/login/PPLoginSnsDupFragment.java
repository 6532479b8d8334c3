/*
 * Reuses the login layout as a password step for a social sign-in. The ID field is filled from the
 * userId argument and locked, and most links and the social-button area are hidden. getTask sends
 * the typed password together with the SSO values from the fragment arguments through
 * PPLoginSnsApi.requestLoginBySSO. When the server answers with the account-merge-required code,
 * onFail adds the password, nickname and apps to those same arguments and opens
 * PPMergeConfirmFragment; any other failure goes to the superclass onFail.
 */
package com.brareno.member.fragment.login;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.brareno.R;
import com.brareno.base.exception.PPException;
import com.brareno.base.util.PPWebUtil;
import com.brareno.member.api.PPLoginSnsApi;
import com.brareno.member.fragment.PPMergeConfirmFragment;
import com.brareno.network.api.model.YN;
import com.brareno.network.exception.PPApiException;
import com.brareno.network.exception.model.ErrorCode;

import java.util.Locale;

public class PPLoginSnsDupFragment extends PPLoginBaseFragment {

    @Override
    public String getTitle() {
        return getString(R.string.pp_login_pmang);
    }

    @Override
    protected int getContentLayout() {
        return R.layout.pp_frag_login;
    }

    @Override
    protected AsyncTask<?, ?, ?> getTask() {
        // Every SSO value comes from getArguments(), so the fragment must be created with a bundle
        // holding these keys; a missing key passes null for that parameter.
        return PPLoginSnsApi.requestLoginBySSO(YN.N,
                getArguments().getString("accountSrl"),
                editPw.getEditValue(),
                getArguments().getString("provider"),
                getArguments().getString("providerClientId"),
                getArguments().getString("accessToken"),
                getArguments().getString("refreshToken"),
                getArguments().getString("offline"),
                ppCallback);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // SNS Dup Guide Message
        view.findViewById(R.id.pp_tv_guide).setVisibility(View.VISIBLE);

        // Don't use
        view.findViewById(R.id.pp_tv_find_id).setVisibility(View.INVISIBLE);

        // Only the find-password link stays active here; it is used without a null check, so this
        // layout must contain it.
        view.findViewById(R.id.pp_tv_find_pw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                PPWebUtil.openUrlView(context, getString(R.string.pp_find_pw_url) + "?from=ppsdk"
                        + "&lang=" + Locale.getDefault().toString());
            }
        });
        view.findViewById(R.id.pp_tv_signup).setVisibility(View.INVISIBLE);

        // Don't use Select SNS Login
        view.findViewById(R.id.pp_view_sns).setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onFail(final PPException ex) {
        if (ex instanceof PPApiException) {
            final PPApiException ae = (PPApiException) ex;
            // The merge case is recognised by comparing the result code string with the
            // merge-required code; getResultCode must not return null here.
            if (ae.getResultCode().equals(ErrorCode.API_ERR_AUTH_ACCOUNT_MERGE_REQUIRE.code)) {
                // Writes into this fragment's own arguments, so the SSO values already there
                // travel on to the merge screen alongside the new keys.
                final Bundle bundle = getArguments();
                bundle.putString("snsMerge", "dupemail");
                bundle.putString("password", editPw.getEditValue());
                // The casts expect string values under nickname and apps in the error parameters;
                // a missing key puts null in the bundle.
                bundle.putString("nickname", (String) ae.getErrorParams().get("nickname"));
                bundle.putString("mergeApps", (String) ae.getErrorParams().get("apps"));
                addContent(Fragment.instantiate(context, PPMergeConfirmFragment.class.getName(), bundle));
                return;
            }
        }

        super.onFail(ex);
    }

    /**
     * Fills the ID field from the userId argument and disables it, so the user can only type the
     * password.
     */
    @Override
    protected void setLastLoginId() {
        final Bundle bundle = getArguments();
        editId.getAutoCompleteTextView().setText(bundle.getString("userId"));
        editId.getAutoCompleteTextView().setEnabled(false);
    }
}
