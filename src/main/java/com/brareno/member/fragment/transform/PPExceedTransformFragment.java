/*
 * Handles the account-transform case where the account limit is reached, reusing the shared
 * transform login layout. The guide text depends on whether the current member is anonymous, and
 * sign-up is hidden. Only the SNS buttons for providers found in authInfo are shown. An SNS login
 * first signs in with the provider and then authorizes over OAuth. It goes on only when the mode
 * is "login" and the returned account serial is one already in authInfo. Otherwise it shows an
 * error, logs out of SNS and reports a cancel.
 */
package com.brareno.member.fragment.transform;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.brareno.R;
import com.brareno.auth.PPAuth;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.callback.PPCallbackWrapped;
import com.brareno.base.dialog.PPCallbackDialog;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.member.api.model.AuthId;
import com.brareno.member.api.model.AuthInfo;
import com.brareno.member.api.model.OAuthAuthorizeResult;
import com.brareno.network.api.model.YN;
import com.brareno.sns.PPSns;
import com.brareno.sns.model.SnsLoginInfo;

/**
 * 계정전환에서 계정 개수 초과인 경우
 */
public class PPExceedTransformFragment extends PPTransformAbstractFragment {

    /**
     * Kept as fields because onViewCreated finds and filters them, and onActivityCreated attaches
     * their listeners later.
     */
    private View btnFacebook;
    private View btnGoogle;
    private View btnNaver;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // authInfo comes from the fragment arguments in the base onCreate; without it the screen
        // goes back at once.
        if (authInfo == null) {
            onBackPressed();
            return;
        }

        TextView tvGuide1 = (TextView) view.findViewById(R.id.pp_tv_approve_exceeded_guide);
        // Anonymous members get the merge message, and all other members get the login message.
        if (PPAuth.Factory.getInstance().getLoginMember().getAnonymousYn() == YN.Y) {
            // 게스트인 경우 merge 안내
            tvGuide1.setText(R.string.pp_login_approve_exceeded_merge);
        } else {
            tvGuide1.setText(R.string.pp_login_approve_exceeded_login);
        }
        view.findViewById(R.id.pp_tv_approve_exceeded_guide2).setVisibility(View.GONE);

        // 회원가입 숨김
        view.findViewById(R.id.pp_tv_signup).setVisibility(View.GONE);
        view.findViewById(R.id.pp_tv_div).setVisibility(View.GONE);

        // 연결된 SNS 계정의 버튼만 노출
        btnFacebook = view.findViewById(R.id.pp_btn_facebook);
        btnGoogle = view.findViewById(R.id.pp_btn_google);
        btnNaver = view.findViewById(R.id.pp_btn_naver);

        // All three are hidden first so that only providers present in the list become visible;
        // unknown codes are ignored and repeated codes are harmless.
        btnFacebook.setVisibility(View.GONE);
        btnGoogle.setVisibility(View.GONE);
        btnNaver.setVisibility(View.GONE);

        // For example, a list with "FB" and "PMANG" entries shows only the Facebook button, since
        // "PMANG" matches no SNS button here.
        for (AuthId authId : authInfo.getPmangids()) {
            if ("FB".equals(authId.getSnsCd())) {
                btnFacebook.setVisibility(View.VISIBLE);
            } else if ("GOOGLE".equals(authId.getSnsCd())) {
                btnGoogle.setVisibility(View.VISIBLE);
            } else if ("NAVER".equals(authId.getSnsCd())) {
                btnNaver.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without auth info onViewCreated went back and found no buttons.
        if (authInfo == null) {
            return;
        }

        // Each button passes its provider name, the screen's authInfo and the inherited
        // snsLoginCallback.
        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWithGpmOAuthBySns("facebook", authInfo, snsLoginCallback);
            }
        });

        btnGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWithGpmOAuthBySns("google", authInfo, snsLoginCallback);
            }
        });

        btnNaver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWithGpmOAuthBySns("naver", authInfo, snsLoginCallback);
            }
        });
    }

    /**
     * Runs in two stages: an SNS provider login, then an OAuth authorize task shown through a
     * callback dialog. Every result ends at the given callback.
     */
    private void loginWithGpmOAuthBySns(String provider, final AuthInfo authInfo, final PPCallback<LoginResult> callback) {
        PPSns.loginSns(getActivity(), provider, new PPCallbackWrapped<LoginResult, SnsLoginInfo>(callback) {
            @Override
            public void onSuccess(final SnsLoginInfo snsLoginInfo) {
                // mOriginal is the callback handed to the outer wrapper, so the dialog and the
                // later steps all report to the caller's callback.
                final PPCallbackDialog<LoginResult> callbackDialog = new PPCallbackDialog<LoginResult>(getActivity(), mOriginal);
                callbackDialog.setTask(snsLoginHelper.authorizeGPMOauth(snsLoginInfo, new PPCallbackWrapped<LoginResult, OAuthAuthorizeResult>(callbackDialog) {
                    @Override
                    public void onSuccess(OAuthAuthorizeResult oAuthAuthorizeResult) {
                        // 목록에 있는 계정으로 로그인한 경우에만 진행
                        if ("login".equals(oAuthAuthorizeResult.getMode())) {
                            for (AuthId id : authInfo.getPmangids()) {
                                // The serial arrives as a string and is parsed for each entry; a
                                // non-numeric value throws NumberFormatException here.
                                if (id.getAccountSrl() == Long.parseLong(oAuthAuthorizeResult.getAccountSrl())) {
                                    snsLoginHelper.loginByOAuthMode(snsLoginInfo, oAuthAuthorizeResult, mOriginal);
                                    return;
                                }
                            }
                        }

                        // Reached when the mode is not "login" or no listed account matches the
                        // serial.
                        PPDialogUtil.makeConfirmDialog(getActivity(), getString(R.string.pp_login_error_inconsistency_account), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // After the user acknowledges, the SNS session is logged out, and
                                // only on a successful logout is a cancel reported to the original
                                // callback.
                                PPSns.logoutSns(getActivity(), new PPCallbackWrapped<LoginResult, Void>(mOriginal) {
                                    @Override
                                    public void onSuccess(Void result) {
                                        onFail(new PPCancelException());
                                    }
                                });
                            }
                        });
                    }
                }));
            }
        });
    }

    @Override
    protected boolean checkEditTextField() {
        // The ID field is disabled on this screen, so an empty value means nothing was picked from
        // the dropdown; the OK button reopens that dropdown.
        if (TextUtils.isEmpty(editId.getEditValue())) {
            // ID를 선택하지 않은 경우 에러 처리
            editId.requestFocus();
            PPDialogUtil.makeConfirmDialog(context, getString(R.string.pp_login_select_email), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    editId.getAutoCompleteTextView().showDropDown();
                }
            });
            return false;
        }

        // Once an ID is chosen, the remaining checks are left to the login fragment.
        return super.checkEditTextField();
    }

    @Override
    protected void setLastLoginId() {
        // 계정전환에서 ID 입력을 막음
        editId.setEnabled(false);
        // Disabled before the base call, which fills the dropdown with the listed accounts.
        super.setLastLoginId();
    }
}
