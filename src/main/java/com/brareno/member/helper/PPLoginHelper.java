/*
 * Runs member login from choosing the method through the checks that must pass after login.
 * loginByPmang chooses among external-session login, automatic login and the login screen via
 * loginByMethod and checkLoginMethod. It then runs loginMemberPostFlow, which checks the publisher
 * policy (unless an external session ID is set) and, in loginMemberAuthFlow, the person-cert
 * state. Person certification ends in PPCiHelper.checkAuthInfo, and PPCiHelper in turn calls back
 * into loginMemberPostFlow. Whether this device was used before is cached as a string under
 * "isDeviceUsed" and shared by automatic login and method selection.
 */
package com.brareno.member.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.brareno.PPActivity;
import com.brareno.PPLoginCallback;
import com.brareno.R;
import com.brareno.app.PPApp;
import com.brareno.auth.PPAuth;
import com.brareno.auth.internal.PPAuthImpl;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.auth.request.api.model.PersonCert;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.callback.PPCallbackWrapped;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.manager.PPCallbackManager;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.util.PPDateUtil;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.eula.PPEula;
import com.brareno.eula.internal.PPEulaImpl;
import com.brareno.external.PPExternalConfig;
import com.brareno.member.PPMember;
import com.brareno.member.api.PPLoginApi;
import com.brareno.member.api.model.DeviceUsed;
import com.brareno.member.fragment.login.PPWelcomeFragment;
import com.brareno.member.model.LoginMethod;
import com.brareno.member.model.PPAccount;
import com.brareno.network.PPNetwork;
import com.brareno.network.PPNetworkError;
import com.brareno.network.api.model.YN;
import com.brareno.network.exception.PPApiException;
import com.brareno.network.exception.model.ErrorCode;
import com.brareno.network.model.PPApiServer;

public class PPLoginHelper {
    private static PPLogger logger = PPLoggerFactory.getLogger(PPLoginHelper.class);

    /**
     * Attempts a silent login that never shows UI. It fails with API_ERR_AUTH_MEMBER if any of
     * these hold: the device is not known as used, the instance is logged out, or not all EULAs
     * are agreed. It also fails that way if the auto-login result still needs person registration
     * (regYn Y), so the caller can fall back to an interactive flow.
     */
    public static void autoLoginByPmang(final Activity activity, final PPCallback<LoginResult> callback) {

        if(!isDeviceUsed()) {
            logger.e("autoLogin fail: this is new device!");
            callback.onFail(new PPApiException(ErrorCode.API_ERR_AUTH_MEMBER.code, ErrorCode.API_ERR_AUTH_MEMBER.name()));
        } else if(((PPAuthImpl) PPAuth.Factory.getInstance()).isInstanceLogout()) {
            logger.e("autoLogin fail: this device is logouted!");
            callback.onFail(new PPApiException(ErrorCode.API_ERR_AUTH_MEMBER.code, ErrorCode.API_ERR_AUTH_MEMBER.name()));
        } else if(!((PPEulaImpl) PPEula.Factory.getInstance()).isAgreeAllEula()) {
            logger.e("autoLogin fail: eula is not agreed!");
            callback.onFail(new PPApiException(ErrorCode.API_ERR_AUTH_MEMBER.code, ErrorCode.API_ERR_AUTH_MEMBER.name()));
        } else {
            PPLoginApi.requestAutoLogin(activity, new PPLoginCallback(activity, callback) {
                @Override
                protected void onLoginSuccess(LoginResult result) {
                    if(result.getPersonCert().getRegYn() == YN.Y) {
                        logger.e("autoLogin fail: person cert is needed!");
                        super.onFail(new PPApiException(ErrorCode.API_ERR_AUTH_MEMBER.code, ErrorCode.API_ERR_AUTH_MEMBER.name()));
                    } else {
                        super.onLoginSuccess(result);
                    }
                }
            });
        }
    }

    /**
     * Interactive login. Whichever method succeeds, the result first goes through
     * loginMemberPostFlow, and onLoginSuccess runs only after that flow passes.
     */
    public static void loginByPmang(final Activity activity, final PPCallback<LoginResult> callback) {
        loginByMethod(activity, new PPLoginCallback(activity, callback) {
            @Override
            public void onLoginComplete(LoginResult loginResult) {
                loginMemberPostFlow(activity, loginResult, new PPCallback<LoginResult>(mCallback) {
                    @Override
                    public void onSuccess(LoginResult result) {
                        onLoginSuccess(result);
                    }
                });
            }

            @Override
            public void onFail(PPException e) {
                // Only without an external session, and only for access-token or member auth
                // errors, does a failure open the login screen instead of an error dialog. Passing
                // this reuses the same callback, so a login from that screen still runs the post
                // flow and any further failure lands here again.
                if(TextUtils.isEmpty(PPExternalConfig.getSessionId()) && e instanceof PPApiException == true) {
                    logger.d("Login fail : PPApiException");
                    PPApiException ae = (PPApiException)e;
                    if(ae.getResultCode().equals(ErrorCode.API_ERR_AUTH_ACCESS_TOKEN.code) || ae.getResultCode().equals(ErrorCode.API_ERR_AUTH_MEMBER.code)) {
                        PPLoginHelper.openPmangLogin(activity, this);
                        return;
                    }
                }

                logger.d("Login fail");
                // All other failures, including any in external-session mode, are shown through
                // the network error dialog, which receives the wrapped caller callback.
                PPNetworkError.showErrorDialog(activity, e, mCallback);
            }
        });
    }

    /**
     * Turns the chosen LoginMethod into one request. External auto-login sends the external
     * config's session, token, nickname and profile image URL. Pmang auto-login calls
     * requestAutoLogin, and any other method opens the login screen. In every case the result goes
     * straight to the original callback.
     */
    private static void loginByMethod(final Activity activity, final PPCallback<LoginResult> callback) {
        logger.i("loginByMethod");
        checkLoginMethod(activity, new PPCallbackWrapped<LoginResult, LoginMethod>(callback) {
            @Override
            public void onSuccess(LoginMethod result) {
                logger.d("loginByMethod result : %s", result);
                if (LoginMethod.EXTERN_AUTO_LOGIN == result) {
                    PPLoginApi.requestLoginByExternal(PPExternalConfig.getSessionId(), PPExternalConfig.getAccessToken(),
                            PPExternalConfig.getNickname(), PPExternalConfig.getProfileImgUrl(), mOriginal);
                } else if (LoginMethod.PMANG_AUTO_LOGIN == result) {
                    PPLoginApi.requestAutoLogin(activity, mOriginal);
                } else {
                    openPmangLogin(activity, mOriginal);
                }
            }
        });
    }

    /**
     * Chooses the login method without any UI. A non-empty external session ID always wins.
     * Otherwise the cached device-used flag decides, and the server is asked only when that flag
     * is not "true". Because the server answer is cached through setDeviceUsed, later calls skip
     * the request once the device is marked used.
     */
    private static void checkLoginMethod(final Context context, final PPCallback<LoginMethod> callback) {
        logger.i("checkLoginMethod");
        String externalSessionId = PPExternalConfig.getSessionId();
        if (!TextUtils.isEmpty(externalSessionId)) {
            logger.d("External Login");
            callback.onSuccess(LoginMethod.EXTERN_AUTO_LOGIN);
        } else {
            logger.d("Pmang Login");
            if (isDeviceUsed()) {
                logger.d("Pmang Local deviceUsed");
                //Logout일 경우 AutoLogin Call을 막기 위함.
                if (((PPAuthImpl) PPAuth.Factory.getInstance()).isInstanceLogout()) {
                    callback.onSuccess(LoginMethod.PMANG_MANUAL_LOGIN);
                } else {
                    callback.onSuccess(LoginMethod.PMANG_AUTO_LOGIN);
                }
            } else {
                PPLoginApi.requestDeviceUsed(context,
                        new PPCallbackWrapped<LoginMethod, DeviceUsed>(callback) {
                    @Override
                    public void onSuccess(DeviceUsed result) {
                        PPLoginHelper.setDeviceUsed(result.getUsed() == YN.Y);
                        if (result.getUsed() == YN.Y) {
                            mOriginal.onSuccess(LoginMethod.PMANG_AUTO_LOGIN);
                        } else {
                            mOriginal.onSuccess(LoginMethod.PMANG_MANUAL_LOGIN);
                        }
                    }
                });
            }
        }
    }

    /**
     * Shows the login screen in PPActivity with PPWelcomeFragment. A null activity result triggers
     * an auto-login request for the result. A non-null result is cast to LoginResult and handed to
     * the caller, so the screen must return either null or a LoginResult.
     */
    private static void openPmangLogin(final Activity activity, final PPCallback<LoginResult> callback) {

        logger.i("loginPmang");
        Intent i = new Intent(activity, PPActivity.class);
        i.putExtra("content", PPWelcomeFragment.class.getName());
        activity.startActivityForResult(i, PPCallbackManager
                .registerCallback(new PPCallbackWrapped<LoginResult, Object>(callback) {
                    @Override
                    public void onSuccess(Object result) {
                        if (null == result) {

                            PPLoginApi.requestAutoLogin(activity, mOriginal);

                        } else {
                            super.onOriginalSuccess((LoginResult) result);
                        }
                    }
                }));
    }

    /**
     * Post-login checks. An external session skips the publisher policy, goes straight to the
     * person-cert flow, and never shows the welcome toast. Otherwise the publisher policy must
     * pass first, and after the cert flow succeeds a welcome toast is shown on any server other
     * than REAL.
     */
    public static void loginMemberPostFlow(final Activity activity, final LoginResult loginResult,
                                           final PPCallback<LoginResult> callback) {
        logger.i("loginMemberPostFlow");
        if (!TextUtils.isEmpty(PPExternalConfig.getSessionId())) { // 외부계정으로 로그인할 경우 무조건 넘어감
            loginMemberAuthFlow(activity, loginResult, callback);
        } else {

            PPEula.Factory.getInstance().checkPublisherPolicy(activity,
                    new PPCallbackWrapped<LoginResult, Void>(callback) {
                        @Override
                        public void onSuccess(Void result) {
                            loginMemberAuthFlow(activity, loginResult, new PPCallback<LoginResult>(mOriginal) {
                                @Override
                                public void onSuccess(LoginResult result) {
                                    // Welcome Toast
                                    if (PPNetwork.getApiServer() != PPApiServer.REAL) {
                                        showWelcomeToast(activity);
                                    }
                                    super.onSuccess(result);
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Chooses the person-cert step from the LoginResult's PersonCert. regYn N passes the login
     * through. regNextYn N forces a "reg" cert, and forceYn Y forces a "cert" cert. Otherwise
     * remainDay decides whether the cert is optional for now or required.
     */
    private static void loginMemberAuthFlow(final Activity activity, final LoginResult loginResult,
                                            final PPCallback<LoginResult> callback) {
        logger.i("loginMemberAuthFlow");
        PersonCert pc = loginResult.getPersonCert();
        if (pc.getRegYn() == YN.N) { // 미대상
            logger.d("loginMemberAuthFlow, regYN : N");
            callback.onSuccess(loginResult);
        } else if (pc.getRegNextYn() == YN.N) { // 가대상
            logger.d("loginMemberAuthFlow, regNextYn : N");
            openPersonCert(activity, "reg", true, callback);
        } else {
            if (pc.getForceYn() == YN.Y) {
                openPersonCert(activity, "cert", true, callback);
            } else {
                // Optional case: the message shows the result of PPDateUtil.getNextNDay(remainDay)
                // formatted by getDateKor. Declining the dialog, or cancelling the cert it opens,
                // still completes login with the original loginResult. Other cert failures are
                // passed on.
                if (pc.getRemainDay() > 0) {
                    logger.d("loginMemberAuthFlow, remainDay : %d", pc.getRemainDay());
                    long remainDt = PPDateUtil.getNextNDay(pc.getRemainDay());
                    String remainDtStr = PPDateUtil.getDateKor(remainDt);
                    String message = activity.getString(R.string.pp_person_cert_remain_popup_up_comment, remainDtStr);
                    PPDialogUtil.makeConfirmWithCancelDialog(activity, message,
                            R.string.pp_person_cert_popup_yes, R.string.pp_person_cert_popup_no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (DialogInterface.BUTTON_POSITIVE == which) {
                                        openPersonCert(activity, "cert", false, new PPCallback<LoginResult>(callback) {
                                            @Override
                                            public void onFail(PPException e) {
                                                if (e instanceof PPCancelException) {
                                                    onSuccess(loginResult);
                                                } else {
                                                    super.onFail(e);
                                                }
                                            }
                                        });
                                    } else {
                                        callback.onSuccess(loginResult);
                                    }
                                }
                            });
                } else { // 본대상 계정만
                    // Required case: this dialog cannot be dismissed. The positive button forces
                    // certification, and the other button logs out and restarts loginByPmang with
                    // the same original callback, so the user can sign in with another account.
                    PPDialogUtil.makeConfirmWithCancelDialog(activity,
                            activity.getString(R.string.pp_person_cert_popup_up_comment),
                            R.string.pp_person_cert_popup_yes, R.string.pp_person_cert_popup_another,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (DialogInterface.BUTTON_POSITIVE == which) {
                                        openPersonCert(activity, "cert", true, callback);
                                    } else {
                                        PPMember.Factory.getInstance().logout(
                                                activity, new PPCallbackWrapped<LoginResult, Boolean>(callback) {
                                                    @Override
                                                    public void onSuccess(Boolean result) {
                                                        loginByPmang(activity, mOriginal);
                                                    }
                                                });
                                    }
                                }
                            }).setCancelable(false);
                }

            }
        }
    }

    /**
     * Opens person certification through PPAuthImpl with no extra parameters, and isMust passed
     * through. On success it runs PPCiHelper.checkAuthInfo without an event code or close button.
     * The caller then receives PPAuth's current LoginResult, not the one from before
     * certification, so any account switch made on the exceed screen is reflected.
     */
    private static void openPersonCert(final Activity activity, String status, boolean isMust,
                                       final PPCallback<LoginResult> callback) {
        ((PPAuthImpl) PPAuth.Factory.getInstance()).openPersonCert(activity, status, null, null, isMust, new PPCallbackWrapped<LoginResult, Void>(callback) {
            @Override
            public void onSuccess(Void result) {
                // Cert 후 로그인 후처리 로직
                PPCiHelper.checkAuthInfo(activity, null, false,
                        new PPCallbackWrapped<LoginResult, PPAccount>(mOriginal) {
                            @Override
                            public void onSuccess(PPAccount result) {
                                onOriginalSuccess(PPAuth.Factory.getInstance().getLoginResult());
                            }
                        });
            }
        });
    }

    private static void showWelcomeToast(final Context context) {
        // The message begins with the API server name and app id, then the welcome text with the
        // logged-in member's nickname.
        String message = "[" + PPNetwork.getApiServer().name() + ", " + PPApp.getAppId() + "] ";
        message += "\n" + context.getString(R.string.pp_login_welcome_toast, PPAuth.Factory.getInstance().getLoginMember().getNickname());

        // A custom TextView replaces the default toast view to apply the notification background,
        // black text and padding.
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        TextView textView = new TextView(context);
        textView.setTextColor(Color.BLACK);
        textView.setBackgroundResource(R.drawable.pp_noti_bg);
        textView.setGravity(Gravity.CENTER);
        textView.setText(message);
        textView.setPadding(40, 30, 40, 50);
        toast.setView(textView);
        toast.show();
    }

    /**
     * Stored as the string "true" or "false"; isDeviceUsed compares against "true".
     */
    public static void setDeviceUsed(boolean deviceUsed) {
        PPDataCacheManager.putString("isDeviceUsed", Boolean.toString(deviceUsed));
    }

    /**
     * A missing key reads as "false", so a device counts as used only after setDeviceUsed(true).
     */
    private static boolean isDeviceUsed() {
        return "true".equals(PPDataCacheManager.getString("isDeviceUsed", "false"));
    }
}
