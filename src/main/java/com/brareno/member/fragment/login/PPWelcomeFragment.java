/*
 * Presents the first login choices: the app's own account login or SNS login through a helper. A
 * successful SNS login returns the LoginResult to the host with RESULT_OK under the "value" extra
 * and finishes. Pressing back asks whether to exit. If the user confirms, an "appKill" flag is put
 * on the activity's intent and failure is reported.
 */
package com.brareno.member.fragment.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.brareno.R;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.fragment.PPFragment;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.member.helper.PPSnsLoginHelper;

public class PPWelcomeFragment extends PPFragment {

    @Override
    public String getTitle() {
        return getString(R.string.pp_welcome_pmang);
    }

    @Override
    public int getContentLayout() {
        return R.layout.pp_frag_welcome;
    }

    /**
     * Built in onCreate with the hosting activity, so it exists before any button created in
     * onViewCreated can be clicked.
     */
    private PPSnsLoginHelper snsLoginHelper;
    /**
     * One callback is shared by the three SNS buttons, and only success is overridden here; other
     * outcomes use PPCallback's own handling.
     */
    private PPCallback<LoginResult> snsLoginCallback = new PPCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            // The caller gets the login result under the key "value" together with RESULT_OK.
            setResult(Activity.RESULT_OK, new Intent().putExtra("value", loginResult));
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.snsLoginHelper = new PPSnsLoginHelper(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView tvGuide = (TextView) view.findViewById(R.id.pp_tv_login_guide);
        tvGuide.setText(R.string.pp_login_welcome_guide);

        view.findViewById(R.id.pp_btn_pmang).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the account login screen as new content instead of finishing this one.
                addContent(Fragment.instantiate(context, PPLoginFragment.class.getName()));
            }
        });

        view.findViewById(R.id.pp_btn_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The provider is passed as a lower-case name string; google and naver below
                // follow the same pattern.
                snsLoginHelper.loginBySns("facebook", snsLoginCallback);
            }
        });

        view.findViewById(R.id.pp_btn_google).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snsLoginHelper.loginBySns("google", snsLoginCallback);
            }
        });

        view.findViewById(R.id.pp_btn_naver).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snsLoginHelper.loginBySns("naver", snsLoginCallback);
            }
        });
    }

    @Override
    public boolean isBackPressed() {
        PPDialogUtil.makeConfirmWithCancelDialog(context, getString(R.string.pp_app_exit_message), R.string.pp_btn_exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    // The flag goes on the activity's intent before onFail(null), so code that
                    // handles the failure can read "appKill".
                    getActivity().getIntent().putExtra("appKill", true);
                    onFail(null);
                }
            }
        });
        // Returns false whatever the user answers; the dialog alone decides what happens next.
        return false;
    }
}
