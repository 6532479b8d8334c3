/*
 * Decides what happens to the logged-in member after an auth-info lookup: it either reports
 * success directly, or opens PPActivity with a transform fragment that lets the user pick, merge
 * or replace an account. requestAuthInfo is the shared entry for both public flows; it keeps
 * sending the user through person certification and re-querying until the server stops asking for
 * adult auth. When a transform screen returns a LoginResult, it is routed through
 * getLoginPostCallback, which runs PPLoginHelper.loginMemberPostFlow before success reaches the
 * caller. A separate cached flag under "validAccount" is read and written through isValidAccount
 * and setValidAccount.
 */
package com.brareno.member.helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.brareno.PPActivity;
import com.brareno.PPLoginCallback;
import com.brareno.R;
import com.brareno.auth.PPAuth;
import com.brareno.auth.internal.PPAuthImpl;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.callback.PPCallbackWrapped;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.manager.PPCallbackManager;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.model.PPArguBundle;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.member.api.PPAuthApi;
import com.brareno.member.api.model.AuthInfo;
import com.brareno.member.fragment.login.PPLoginTransformFragment;
import com.brareno.member.fragment.transform.PPExceedTransformFragment;
import com.brareno.member.fragment.transform.PPMergeTransformFragment;
import com.brareno.member.model.PPAccount;
import com.brareno.network.api.model.YN;

public class PPCiHelper {

    /**
     * Resolves the account state after a person certification and reports either an empty
     * PPAccount or the account chosen on the exceed screen. When ciStatus is not "OK", the number
     * of linked ids is compared with limitCount; for example, with limitCount 2 and two ids, the
     * user sees a confirm dialog, while one id (or a null list) ends in plain success.
     * isCloseButton is only passed on to the exceed fragment's bundle.
     */
    public static void checkAuthInfo(final Activity activity, String eventCode, final boolean isCloseButton,
                                     final PPCallback<PPAccount> callback) {

        requestAuthInfo(activity, "custom", eventCode, new PPCallbackWrapped<PPAccount, AuthInfo>(callback) {
            @Override
            public void onSuccess(AuthInfo result) {
                if ("OK".equals(result.getCiStatus())) {
                    onOriginalSuccess(new PPAccount());
                } else if (result.getPmangids() != null && result.getPmangids().size() >= result.getLimitCount()) { // exceeded
                    DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Any button other than the positive one, including cancel, ends
                                // the flow with a PPCancelException on the caller's callback.
                                if (DialogInterface.BUTTON_POSITIVE != which) {
                                    PPCancelException e = new PPCancelException();
                                    onFail(e);
                                } else {
                                    // move to select pmang id
                                    PPLoginCallback loginCallback = getLoginPostCallback(activity, new PPCallbackWrapped<PPAccount, LoginResult>(callback) {
                                        @Override
                                        public void onSuccess(LoginResult result) {
                                            onOriginalSuccess(new PPAccount(result));
                                        }
                                    });
                                    Intent i = new Intent(activity, PPActivity.class);
                                    i.putExtra("content", PPExceedTransformFragment.class.getName());
                                    // The full AuthInfo travels to the fragment as a Serializable,
                                    // so the screen lists the same ids that were counted here.
                                    i.putExtra("bundle", (new PPArguBundle())
                                                    .putBoolean("isCloseButton", isCloseButton)
                                                    .putSerializable("authInfo", result)
                                                    .getBundle()
                                    );
                                    // The request code comes from
                                    // PPCallbackManager.registerCallback, which ties the activity
                                    // result back to this wrapper. The wrapper casts the untyped
                                    // result to LoginResult, so the exceed screen must return one.
                                    activity.startActivityForResult(i, PPCallbackManager
                                            .registerCallback(new PPCallbackWrapped<LoginResult, Object>(loginCallback){
                                                @Override
                                                public void onSuccess(Object result) {
                                                    super.onOriginalSuccess((LoginResult) result);
                                                }
                                            }));
                                }
                            }
                        };
                    // Anonymous members see the merge wording, and all others see the
                    // another-member wording. Both dialogs share the same listener, so the outcome
                    // is the same.
                    if (PPAuth.Factory.getInstance().getLoginMember().getAnonymousYn() == YN.Y) {
                        PPDialogUtil.makeConfirmWithCancelDialog(activity,
                                activity.getString(R.string.pp_auth_member_exceeded) +
                                        activity.getString(R.string.pp_auth_merge_member),
                                R.string.pp_btn_confirm, onClickListener);
                    } else {
                        PPDialogUtil.makeConfirmWithCancelDialog(activity,
                                activity.getString(R.string.pp_auth_member_exceeded) +
                                        activity.getString(R.string.pp_auth_another_member),
                                R.string.pp_btn_confirm, onClickListener);
                    }

                } else {
                    onOriginalSuccess(new PPAccount());
                }
            }
        });
    }

    /**
     * Picks the transform screen from the number of linked ids and always shows a close button.
     * With no ids, it opens the login transform. With limitCount 3, three ids open the exceed
     * screen and two open the merge screen. Whatever account the screen returns goes through the
     * post-login flow and reaches the caller as a PPAccount.
     */
    public static void checkMerge(final Activity activity, final PPCallback<PPAccount> callback) {
        requestAuthInfo(activity, "pmangid", null, new PPCallbackWrapped<PPAccount, AuthInfo>(callback) {

            @Override
            public void onSuccess(AuthInfo result) {
                Intent i = new Intent(activity, PPActivity.class);
                if (result.getPmangids() == null || result.getPmangids().isEmpty()) {
                    i.putExtra("content", PPLoginTransformFragment.class.getName());
                } else {
                    // The check is >= rather than >, so reaching the limit exactly already counts
                    // as exceeded.
                    if (result.getPmangids().size() >= result.getLimitCount()) {
                        i.putExtra("content", PPExceedTransformFragment.class.getName());
                    } else {
                        i.putExtra("content", PPMergeTransformFragment.class.getName());
                    }
                }
                PPLoginCallback loginCallback = getLoginPostCallback(activity,
                        new PPCallbackWrapped<PPAccount, LoginResult>(callback) {
                            @Override
                            public void onSuccess(LoginResult result) {
                                onOriginalSuccess(new PPAccount(result));
                            }
                        });
                i.putExtra("bundle", (new PPArguBundle())
                                .putBoolean("isCloseButton", true)
                                .putSerializable("authInfo", result)
                                .getBundle()
                );
                activity.startActivityForResult(i, PPCallbackManager.registerCallback(new PPCallbackWrapped<LoginResult, Object>(loginCallback) {
                    @Override
                    public void onSuccess(Object result) {
                        super.onOriginalSuccess((LoginResult) result);
                    }
                }));
            }
        });
    }


    /**
     * Wraps callback in a PPLoginCallback whose onLoginComplete first runs
     * PPLoginHelper.loginMemberPostFlow (policy check and person-cert handling). Only after that
     * flow succeeds does it call onLoginSuccess, so both transform flows share this
     * post-processing.
     */
    private static PPLoginCallback getLoginPostCallback(final Activity activity, final PPCallback<LoginResult> callback) {
        return new PPLoginCallback(activity, callback) {
            @Override
            protected void onLoginComplete(LoginResult result) {
                PPLoginHelper.loginMemberPostFlow(activity, result, new PPCallback<LoginResult>(mCallback) {
                    @Override
                    public void onSuccess(LoginResult result) {
                        onLoginSuccess(result);
                    }
                });
            }
        };
    }

    /**
     * Fetches member auth info and passes it on only once isRequireAdultAuth is false. Otherwise
     * it opens person certification with the given status and eventCode, then calls itself again
     * with the original callback. This repeats for as long as each certification succeeds and the
     * server still requires adult auth.
     */
    private static void requestAuthInfo(final Activity activity, final String status, final String eventCode,
                                        final PPCallback<AuthInfo> callback) {
        PPAuthApi.requestMemberAuthInfo(new PPCallback<AuthInfo>(callback) {
            @Override
            public void onSuccess(final AuthInfo authInfo) {
                if (!authInfo.isRequireAdultAuth()) {
                    super.onSuccess(authInfo);
                } else {

                    ((PPAuthImpl) PPAuth.Factory.getInstance()).openPersonCert(activity, status, null, eventCode, false,
                            new PPCallbackWrapped<AuthInfo, Void>(callback) {
                                @Override
                                public void onSuccess(Void result) {
                                    requestAuthInfo(activity, status, eventCode, mOriginal);
                                }
                            });
                }
            }

        });
    }

    /**
     * Defaults to false when nothing is cached.
     */
    public static boolean isValidAccount() {
        return PPDataCacheManager.getBoolean("validAccount", false);
    }

    /**
     * False removes the key instead of storing false, so isValidAccount falls back to its default
     * of false.
     */
    public static void setValidAccount(boolean isValid) {
        if (isValid) {
            PPDataCacheManager.putBoolean("validAccount", true);
        } else {
            PPDataCacheManager.remove("validAccount");
        }
    }
}
