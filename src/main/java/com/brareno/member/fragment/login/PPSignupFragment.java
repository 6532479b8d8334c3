/*
 * Runs the sign-up form. As the user types, watchers check the email, including a server duplicate
 * check, and the password, showing warning rows when they fail. A set of agreement checkboxes is
 * kept in sync with an all checkbox. checkEditTextField rejects the form while a warning row is
 * visible, when the email is malformed or holds a space, when the password is malformed, or when a
 * required agreement is unchecked. On success the agreements are stored in the PPEula instance,
 * and then either the superclass success path runs or, if the result lists apps,
 * PPMergeConfirmFragment is shown. Views are found in onViewCreated and listeners attached in
 * onActivityCreated, which relies on that order.
 */
package com.brareno.member.fragment.login;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brareno.R;
import com.brareno.app.PPApp;
import com.brareno.app.request.api.model.App;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.exception.PPException;
import com.brareno.base.exception.PPTimeoutException;
import com.brareno.base.fragment.PPWebFragment;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.base.model.PPArguBundle;
import com.brareno.base.util.PPDateUtil;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.eula.PPEula;
import com.brareno.eula.PPEulaConfig;
import com.brareno.eula.internal.PPEulaImpl;
import com.brareno.member.api.PPLoginApi;
import com.brareno.member.api.model.MemberAttributeDupCheckResult;
import com.brareno.member.api.model.MemberAttribute;
import com.brareno.member.fragment.PPMergeConfirmFragment;
import com.brareno.member.util.PPValidatorUtil;
import com.brareno.network.PPNetwork;
import com.brareno.network.exception.PPApiException;
import com.brareno.network.exception.PPNetworkException;

import java.util.List;

public class PPSignupFragment extends PPLoginBaseFragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Warning rows and their texts; checkEditTextField treats a visible row as a blocking error,
     * so the watchers' visibility changes decide whether the form can pass.
     */
    private LinearLayout llEmailWarn;
    private LinearLayout llPassWarn;
    private TextView tvEmailWarn;
    private TextView tvPassWarn;

    /**
     * Visibility of this row, set in setEulaHyperLink from PPEulaConfig.useMarketingNight, also
     * decides whether the night checkbox counts toward the all checkbox.
     */
    private LinearLayout llEulaMarketingNight;

    /**
     * cbEulaAll mirrors the other five, which map one-to-one onto the agreement flags sent by
     * requestSignup and stored in onSuccess.
     */
    private CheckBox cbEulaAll;
    private CheckBox cbEulaMobileService;
    private CheckBox cbEulaPmang;
    private CheckBox cbEulaPrivacy;
    private CheckBox cbEulaAdvertiseNight;
    private CheckBox cbEulaAdvertise;

    @Override
    public String getTitle() {
        return getString(R.string.pp_signup);
    }

    @Override
    protected int getContentLayout() {
        return R.layout.pp_frag_signup;
    }

    @Override
    protected AsyncTask<?, ?, ?> getTask() {
        // Argument order matters: mobile service, cbEulaPmang, privacy, advertise, then night
        // advertise, each read from its checkbox when the task is built.
        return PPLoginApi.requestSignup(context, editId.getEditValue(), editPw.getEditValue()
                , cbEulaMobileService.isChecked()
                , cbEulaPmang.isChecked()
                , cbEulaPrivacy.isChecked()
                , cbEulaAdvertise.isChecked()
                , cbEulaAdvertiseNight.isChecked()
                , ppCallback);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        llEmailWarn = (LinearLayout) view.findViewById(R.id.pp_ll_signup_email_warn);
        llPassWarn = (LinearLayout) view.findViewById(R.id.pp_ll_signup_pass_warn);
        tvEmailWarn = (TextView) view.findViewById(R.id.pp_tv_email_warn);
        tvPassWarn = (TextView) view.findViewById(R.id.pp_tv_pass_warn);

        llEulaMarketingNight = (LinearLayout) view.findViewById(R.id.pp_ll_marketing_night);

        cbEulaAll = (CheckBox) view.findViewById(R.id.pp_cb_all);
        cbEulaMobileService = (CheckBox) view.findViewById(R.id.pp_cb_mobile_service);
        cbEulaPmang = (CheckBox) view.findViewById(R.id.pp_cb_pmang);
        cbEulaPrivacy = (CheckBox) view.findViewById(R.id.pp_cb_privacy);
        cbEulaAdvertiseNight = (CheckBox) view.findViewById(R.id.pp_cb_marketing_night);
        cbEulaAdvertise = (CheckBox) view.findViewById(R.id.pp_cb_advertise);

        // Must come after llEulaMarketingNight is assigned, because setEulaHyperLink sets its
        // visibility.
        setEulaHyperLink(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The email watcher fires on every edit, so each change that forms a valid address sends
        // its own duplicate-check request.
        editId.getAutoCompleteTextView().addTextChangedListener(new EmailTextWatcher());
        editId.selectedNextFocus(editPw);

        // One object serves as both text watcher and editor-action listener for the password
        // field.
        PasswordListener passwdListener = new PasswordListener();
        editPw.getEdit().addTextChangedListener(passwdListener);
        editPw.getEdit().setOnEditorActionListener(passwdListener);

        // Both warnings start hidden so that an untouched form is not blocked by
        // checkEditTextField.
        llEmailWarn.setVisibility(View.GONE);
        llPassWarn.setVisibility(View.GONE);

        // All six boxes share onCheckedChanged, which tells them apart by view id.
        cbEulaAll.setOnCheckedChangeListener(this);
        cbEulaMobileService.setOnCheckedChangeListener(this);
        cbEulaPmang.setOnCheckedChangeListener(this);
        cbEulaPrivacy.setOnCheckedChangeListener(this);
        cbEulaAdvertise.setOnCheckedChangeListener(this);
        cbEulaAdvertiseNight.setOnCheckedChangeListener(this);
    }

    private void setEulaHyperLink(final View view) {

        TextView tvEulaMobileService = (TextView) view.findViewById(R.id.pp_tv_mobile_service);
        TextView tvEulaPmang = (TextView) view.findViewById(R.id.pp_tv_pmang);
        TextView tvEulaPrivacy = (TextView) view.findViewById(R.id.pp_tv_privacy);
        TextView tvEulaAdvertiseNight = (TextView) view.findViewById(R.id.pp_tv_advertise_night);

        // Each term label is wrapped in an HTML u tag to look like a link; a click opens
        // PPWebFragment titled with the same label.
        tvEulaPmang.setText(Html.fromHtml(String.format("<u>%s</u>", getString(R.string.pp_eula_pmang))));
        tvEulaPmang.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The URL resource takes the API server address as its format argument, and the
                // app id is then appended as a query.
                String url = getString(R.string.pp_eula_pmang_url, PPNetwork.getApiServer().getAddress()) + "?app_id=" + PPApp.getAppId();
                addContent(Fragment.instantiate(context, PPWebFragment.class.getName(),
                        new PPArguBundle().putString("title", getString(R.string.pp_eula_pmang))
                                .putString("address", url).getBundle()));
            }
        });
        tvEulaPrivacy.setText(Html.fromHtml(String.format("<u>%s</u>", getString(R.string.pp_eula_privacy))));
        tvEulaPrivacy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String url = getString(R.string.pp_eula_privacy_url, PPNetwork.getApiServer().getAddress()) + "?app_id=" + PPApp.getAppId();
                addContent(Fragment.instantiate(context, PPWebFragment.class.getName(),
                        new PPArguBundle().putString("title", getString(R.string.pp_eula_privacy))
                                .putString("address", url).getBundle()));
            }
        });
        tvEulaMobileService.setText(Html.fromHtml(String.format("<u>%s</u>", getString(R.string.pp_eula_mobile_service))));
        tvEulaMobileService.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String url = getString(R.string.pp_eula_mobile_service_url, PPNetwork.getApiServer().getAddress()) + "?app_id=" + PPApp.getAppId();
                addContent(Fragment.instantiate(context, PPWebFragment.class.getName(),
                        new PPArguBundle().putString("title", getString(R.string.pp_eula_mobile_service))
                                .putString("address", url).getBundle()));
            }
        });

        // When night marketing is off the row is GONE, and onCheckedChanged then leaves that
        // checkbox out of the all logic.
        if (PPEulaConfig.useMarketingNight()) {
            llEulaMarketingNight.setVisibility(View.VISIBLE);

            tvEulaAdvertiseNight.setText(Html.fromHtml(String.format("<u>%s</u>",
                    getString(R.string.pp_eula_advertise_night))));

            tvEulaAdvertiseNight.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    // This label opens a description dialog instead of a web page.
                    PPDialogUtil.makeConfirmDialog(context, getString(R.string.pp_eula_advertise_night_desc));
                }
            });
        } else {
            llEulaMarketingNight.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSuccess(final LoginResult loginResult) {
        // The three required terms are recorded only when checked, so an unchecked box leaves the
        // stored value untouched. Both advertising choices are written with today's date either
        // way; the cast assumes the factory returns a PPEulaImpl.
        final PPEula eula = PPEula.Factory.getInstance();

        if (cbEulaMobileService.isChecked()) {
            eula.setMobileServicePolicy(true);
        }
        if (cbEulaPmang.isChecked()) {
            eula.setPublisherPolicy(true);
        }
        if (cbEulaPrivacy.isChecked()) {
            eula.setPrivacyPolicy(true);
        }
        ((PPEulaImpl) eula).setAgreeAdvertise(cbEulaAdvertise.isChecked(),
                cbEulaAdvertiseNight.isChecked(), PPDateUtil.getTodayDay());

        List<App> appList = loginResult.getApps();

        // A null or empty app list means nothing to merge, so the superclass success path runs.
        // Otherwise the result is set as RESULT_OK under the "value" extra before the merge screen
        // replaces this one.
        if (appList == null || appList.isEmpty()) {
            super.onSuccess(loginResult);
        } else {
            setResult(Activity.RESULT_OK, new Intent().putExtra("value", loginResult));
            Bundle bundle = new Bundle();
            bundle.putBoolean("signupMergeOK", true);
            // The app list is serialised to JSON for the bundle, and the typed email is passed as
            // the nickname.
            bundle.putString("mergeApps", PPGsonManager.getInstance().toJson(appList));
            bundle.putString("nickname", editId.getEditValue());

            setContent(Fragment.instantiate(context, PPMergeConfirmFragment.class.getName(), bundle));
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // The all box pushes its state to each box, and every setChecked that changes a box
        // re-enters this method through the else branch. Example, checking all from empty: after
        // the first box the else branch unchecks cbEulaAll, but the loop keeps using the isChecked
        // argument, and after the last box the recompute sets it checked again.
        if (buttonView.getId() == R.id.pp_cb_all) {
            cbEulaMobileService.setChecked(isChecked);
            cbEulaPmang.setChecked(isChecked);
            cbEulaPrivacy.setChecked(isChecked);
            cbEulaAdvertise.setChecked(isChecked);
            // The night box is toggled only when its row is visible, matching the else branch,
            // which counts it only then.
            if (llEulaMarketingNight.getVisibility() == View.VISIBLE)
                cbEulaAdvertiseNight.setChecked(isChecked);
        } else {
            // Detaching the listener stops cbEulaAll.setChecked from re-entering the first branch;
            // without it, unchecking one box would uncheck every box.
            cbEulaAll.setOnCheckedChangeListener(null);
            boolean allCheck = cbEulaMobileService.isChecked() && cbEulaPmang.isChecked() && cbEulaPrivacy.isChecked()
                    && cbEulaAdvertise.isChecked();
            if (llEulaMarketingNight.getVisibility() == View.VISIBLE)
                allCheck = allCheck && cbEulaAdvertiseNight.isChecked();
            cbEulaAll.setChecked(allCheck);
            cbEulaAll.setOnCheckedChangeListener(this);
        }
    }

    @Override
    protected boolean checkEditTextField() {
        // A visible warning row fails at once, so a duplicate message from the server also blocks
        // submission.
        if (super.checkEditTextField() == false || llEmailWarn.getVisibility() == View.VISIBLE
                || llPassWarn.getVisibility() == View.VISIBLE)
            return false;
        // A space is rejected even if the format check alone would accept it.
        if (editId.getEditValue().contains(" ")
                || !PPValidatorUtil.isValidMemberAttrFormat(MemberAttribute.EMAIL, editId.getEditValue())) {
            tvEmailWarn.setText(R.string.pp_signup_email_wrong);
            llEmailWarn.setVisibility(View.VISIBLE);
            return false;
        } else if (!PPValidatorUtil.isValidMemberAttrFormat(MemberAttribute.PASSWORD, editPw.getEditValue())) {
            tvPassWarn.setText(R.string.pp_signup_pass_wrong_detail);
            llPassWarn.setVisibility(View.VISIBLE);
            return false;
        } else if (!cbEulaMobileService.isChecked() || !cbEulaPmang.isChecked() || !cbEulaPrivacy.isChecked()) {
            PPDialogUtil.makeConfirmDialog(context, getString(R.string.pp_pmang_eula_not_check_msg));
            return false;
        }

        return true;
    }

    /**
     * 이메일 중복체크
     */
    private class EmailTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable editable) {
            // Only a well-formed address goes to the server; the warning is hidden first and shown
            // again only if the callback reports a problem.
            if (PPValidatorUtil.isValidMemberAttrFormat(MemberAttribute.EMAIL, editable.toString())) {
                llEmailWarn.setVisibility(View.GONE);
                checkDuplicate(editable.toString());
            } else {
                llEmailWarn.setVisibility(View.VISIBLE);
                tvEmailWarn.setText(R.string.pp_signup_email_wrong);
            }
        }

        private void checkDuplicate(String email) {
            PPLoginApi.checkEmailDuplicate(context, email, new PPCallback<MemberAttributeDupCheckResult>() {

                @Override
                public void onSuccess(MemberAttributeDupCheckResult result) {
                    // Any result other than AVAILABLE leaves the row as afterTextChanged left it,
                    // hidden.
                    if (result == MemberAttributeDupCheckResult.AVAILABLE) {
                        llEmailWarn.setVisibility(View.GONE);

                    }
                }

                @Override
                public void onFail(final PPException ex) {
                    // API errors show the server's detail text when there is one, and network or
                    // timeout errors hide the warning so a connection problem does not block
                    // sign-up. Any other failure shows the row with whatever text it last held.
                    if (ex instanceof PPApiException) {
                        final PPApiException ae = (PPApiException) ex;
                        final String errorMessageDetail = ae.getErrorMessageDetail();
                        if (!TextUtils.isEmpty(errorMessageDetail)) {
                            tvEmailWarn.setText(errorMessageDetail);
                            llEmailWarn.setVisibility(View.VISIBLE);
                        } else {
                            llEmailWarn.setVisibility(View.GONE);
                        }
                    } else if (ex instanceof PPNetworkException || ex instanceof PPTimeoutException) {
                        llEmailWarn.setVisibility(View.GONE);
                    } else {
                        llEmailWarn.setVisibility(View.VISIBLE);
                    }
                }

            });
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * 비밀번호
     */
    private class PasswordListener implements TextWatcher, TextView.OnEditorActionListener {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Re-evaluated on every change with no server call, so the warning tracks the current
            // password text.
            if (PPValidatorUtil.isValidMemberAttrFormat(MemberAttribute.PASSWORD, editable.toString())) {
                llPassWarn.setVisibility(View.GONE);
            } else {

                llPassWarn.setVisibility(View.VISIBLE);
                tvPassWarn.setText(R.string.pp_signup_pass_wrong_detail);
            }
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // The keyboard's Done action or an Enter key submits by clicking btnLogin; returning
            // false lets the default editor handling still run.
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                btnLogin.performClick();
            }
            return false;
        }
    }

}
