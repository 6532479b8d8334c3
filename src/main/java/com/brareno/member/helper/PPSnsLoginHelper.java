/*
 * Takes a user from a social-provider sign-in to an account login result. loginBySns first gets
 * SnsLoginInfo from the provider, then sends its ids and tokens to the authorize endpoint. The
 * mode that comes back chooses register, login, duplicate-email or SSO handling. Each branch calls
 * a member API with a PPSnsLoginCallback, which reports to the caller's callback. Failures show
 * error dialogs, but an account-merge error code opens a merge confirmation screen instead. The
 * only shared state is the activity, which every dialog, string lookup and fragment here is built
 * on.
 */
package com.brareno.member.helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.brareno.PPActivity;
import com.brareno.R;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.PPBaseError;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.callback.PPCallbackWrapped;
import com.brareno.base.dialog.PPCallbackDialog;
import com.brareno.base.exception.PPException;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.member.PPMemberError;
import com.brareno.member.api.PPLoginSnsApi;
import com.brareno.member.api.model.OAuthAuthorizeResult;
import com.brareno.member.fragment.PPMergeConfirmFragment;
import com.brareno.member.fragment.login.PPLoginSnsDupFragment;
import com.brareno.network.api.model.YN;
import com.brareno.network.exception.PPApiException;
import com.brareno.network.exception.model.ErrorCode;
import com.brareno.sns.PPSns;
import com.brareno.sns.model.SnsLoginInfo;

import java.util.Locale;
import java.util.Map;

public class PPSnsLoginHelper {

	/**
	 * Host for every dialog, string lookup and fragment this helper creates; fragments are added
	 * only when it is a PPActivity.
	 */
	private final Activity activity;

	private static PPLogger logger = PPLoggerFactory.getLogger(PPSnsLoginHelper.class);

	public PPSnsLoginHelper(final Activity activity) {
		this.activity = activity;
	}

	public void loginBySns(final String provider, PPCallback<LoginResult> callback) {
		// Only onSuccess is overridden, so any other outcome of the provider login is handled by
		// PPCallbackWrapped on the caller's callback.
		PPSns.loginSns(activity, provider, new PPCallbackWrapped<LoginResult, SnsLoginInfo>(callback) {
			@Override
			public void onSuccess(final SnsLoginInfo snsLoginInfo) {
				// The authorize request is started first and its task is then given to
				// callbackDialog through setTask, so the dialog wrapper holds the running request.
				PPCallbackDialog<LoginResult> callbackDialog = new PPCallbackDialog<LoginResult>(activity, mOriginal);
				PPCallbackWrapped<LoginResult, OAuthAuthorizeResult> callbackWrapped = new PPCallbackWrapped<LoginResult, OAuthAuthorizeResult>(callbackDialog) {
					@Override
					public void onSuccess(OAuthAuthorizeResult result) {
						// After a successful authorize, the mode handlers report to mOriginal, the
						// caller's callback, not to callbackDialog.
						loginByOAuthMode(snsLoginInfo, result, mOriginal);
					}
				};
				callbackDialog.setTask(authorizeGPMOauth(snsLoginInfo, callbackWrapped));
			}
		});
	}

	public AsyncTask<?, ?, ?> authorizeGPMOauth(SnsLoginInfo snsLoginInfo, PPCallback<OAuthAuthorizeResult> callback) {
		// Provider names are lowercased with Locale.ENGLISH so the result does not depend on the
		// device locale; for example, under a Turkish locale "I" would otherwise become a dotless
		// i. The two trailing arguments are always the literals "" and "true".
		return PPLoginSnsApi.requestAuthorizeByGPMOauth(snsLoginInfo.getProvider().name().toLowerCase(Locale.ENGLISH),
				snsLoginInfo.getProviderId(), snsLoginInfo.getAuthCode(), snsLoginInfo.getAccessToken(),
				"", "true", new PPCallback<OAuthAuthorizeResult>(callback) {
					@Override
					public void onFail(PPException e) {
						// A non-empty gpm_error_msg in the API error params is shown as the dialog
						// text. The return stops the generic member error dialog from also
						// appearing. Any other failure, including a missing or empty message,
						// falls through to PPMemberError.
						if (e instanceof PPApiException) {
							Map<?, ?> errorParams = ((PPApiException) e).getErrorParams();
							if (errorParams != null && errorParams.containsKey("gpm_error_msg")) {
								String message = (String)errorParams.get("gpm_error_msg");
								if (!TextUtils.isEmpty(message)) {
									PPBaseError.makeErrorDialog(activity, message, e, mCallback);
									return;
								}
							}
						}
						PPMemberError.showErrorDialog(activity, e, mCallback);
					}
				});
	}


	/**
	 * Dispatches by OAuth mode: register, login, dupemail, setsso.
	 * @param snsLoginInfo
	 * @param oAuthResult
	 * @param callback
	 */
	public void loginByOAuthMode(SnsLoginInfo snsLoginInfo, OAuthAuthorizeResult oAuthResult, PPCallback<LoginResult> callback) {
		// Each mode is compared by calling equals on the literal, so a null mode matches no branch
		// without throwing. A null or unknown mode calls no handler, and the callback then
		// receives nothing.
		if ("register".equals(oAuthResult.getMode())) {
			onRegister(snsLoginInfo.getProvider().name().toLowerCase(Locale.ENGLISH), snsLoginInfo.getProviderId(), oAuthResult,
					callback);
		} else if ("login".equals(oAuthResult.getMode())) {
			onLogin(oAuthResult, callback);
		} else if ("dupemail".equals(oAuthResult.getMode())) {
			onDupEmail(snsLoginInfo.getProvider().name().toLowerCase(Locale.ENGLISH), snsLoginInfo.getProviderId(), oAuthResult,
					callback);
		} else if ("setsso".equals(oAuthResult.getMode())) {
			onSso(snsLoginInfo.getProvider().name().toLowerCase(Locale.ENGLISH), snsLoginInfo.getProviderId(), oAuthResult,
					callback);
		}
	}

	/**
	 * if is not registration, call the PPLoginSnsApi.requestRegister().
	 * @param provider
	 * @param providerClientId
	 * @param oAuthResult
	 * @param callback
	 */
	private void onRegister(String provider, String providerClientId, OAuthAuthorizeResult oAuthResult, PPCallback<LoginResult> callback) {
		logger.d("SNS Register, Provider : %s, ProviderId %s", provider, providerClientId);

		// When there is no provider access token, the method returns without touching the
		// callback.
		if (oAuthResult == null || TextUtils.isEmpty(oAuthResult.getProviderAccessToken())) {
			return;
		}

		// The false flag is the only argument that differs from the register call made from the
		// duplicate-email dialog, which passes true.
		PPLoginSnsApi.requestRegister(provider, providerClientId, oAuthResult.getProviderAccessToken(),
				oAuthResult.getProviderRefreshToken(), oAuthResult.getOffline(), false, new PPSnsLoginCallback(oAuthResult, callback));
	}

	/**
	 * SNS 정보로 로그인 가능할 경우, PPLoginSnsApi.requestLoginByAuthCode() 를 이용하여 로그인 한다.
	 * if is registration,  call the PPLoginSnsApi.requestLoginByAuthCode().
	 * @param oAuthResult
	 * @param callback
	 */
	private void onLogin(OAuthAuthorizeResult oAuthResult, PPCallback<LoginResult> callback) {
		logger.d("SNS Login");

		// Login needs the account serial. The authorize result's code is sent as the auth code,
		// with YN.N as the first argument.
		if (oAuthResult == null || TextUtils.isEmpty(oAuthResult.getAccountSrl())) {
			return;
		}

		PPLoginSnsApi.requestLoginByAuthCode(YN.N, oAuthResult.getCode(), oAuthResult.getAccountSrl(), new PPSnsLoginCallback(
				oAuthResult, callback));
	}

	/**
	 * 사용자에게 이메일 계정과의 연동 여부를 묻는다.
	 * On login, opens PPLoginSnsDupFragment; otherwise registers via PPLoginSnsApi.requestRegister().
	 * @param provider
	 * @param providerId
	 * @param oAuthResult
	 * @param callback
	 */
	private void onDupEmail(final String provider, final String providerId, final OAuthAuthorizeResult oAuthResult, final PPCallback<LoginResult> callback) {
		logger.d("SNS DupEamil, Provider : %s, ProviderId %s", provider, providerId);

		if (oAuthResult == null) {
			return;
		}

		// The positive button, labelled login, opens the duplicate-account screen. Every other
		// button value goes to the default branch, which registers.
		PPDialogUtil.makeConfirmWithCancelDialog(activity,
				activity.getString(R.string.pp_login_sns_register_duplication), R.string.pp_member_login, R.string.pp_member_register,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Bundle bundle = new Bundle();
								bundle.putString("provider", provider);
								bundle.putString("providerClientId", providerId);
								// The provider tokens and account identifiers are passed to
								// PPLoginSnsDupFragment under these keys. If the activity is not a
								// PPActivity, nothing is shown and the callback is never called.
								bundle.putString("accountSrl", oAuthResult.getAccountSrl());
								bundle.putString("userId", oAuthResult.getUserid());
								bundle.putString("accessToken", oAuthResult.getProviderAccessToken());
								bundle.putString("refreshToken", oAuthResult.getProviderRefreshToken());
								bundle.putString("offline", oAuthResult.getOffline());
								if (activity instanceof PPActivity) {
									((PPActivity) activity).addContent(Fragment.instantiate(activity, PPLoginSnsDupFragment.class.getName(), bundle));
								}
								break;
							default:
								// This register call passes true where onRegister passes false.
								PPLoginSnsApi.requestRegister(provider, providerId,
										oAuthResult.getProviderAccessToken(), oAuthResult.getProviderRefreshToken(),
										oAuthResult.getOffline(), true, new PPSnsLoginCallback(oAuthResult, callback));
						}
					}
				});
	}

	/**
	 * sso 연동기능
	 * when SSO setting,
	 * @param provider
	 * @param providerId
	 * @param oAuthResult
	 * @param callback
	 */
	private void onSso(String provider, String providerId, OAuthAuthorizeResult oAuthResult, PPCallback<LoginResult> callback) {
		logger.d("SNS Sso, Provider : %s, ProviderId %s", provider, providerId);
		
		// This is the same guard as onRegister: without a provider access token, nothing happens
		// and the callback is not called.
		if (oAuthResult == null || TextUtils.isEmpty(oAuthResult.getProviderAccessToken())) {
			return;
		}

		PPLoginSnsApi.requestRegisterBySSO(provider, providerId, oAuthResult.getProviderAccessToken(),
				oAuthResult.getProviderRefreshToken(), oAuthResult.getOffline(), new PPSnsLoginCallback(oAuthResult, callback));
	}

	/**
	 * Keeps the authorize result so that a merge-required failure can fill the merge screen. Only
	 * onFail is overridden.
	 */
	private class PPSnsLoginCallback extends PPCallback<LoginResult> {
		private final OAuthAuthorizeResult oAuthResult;

		private PPSnsLoginCallback(OAuthAuthorizeResult oAuthResult, PPCallback<LoginResult> callback) {
			super(callback);
			this.oAuthResult = oAuthResult;
		}

		@Override
		public void onFail(PPException e) {
			if (e instanceof PPApiException) {
				PPApiException ae = (PPApiException) e;
				// For the merge-required code, the bundle takes accountSrl and authCode from the
				// authorize result, and nickname and apps from the server's error params. snsMerge
				// is set to "login".
				if (ae.getResultCode().equals(ErrorCode.API_ERR_AUTH_ACCOUNT_MERGE_REQUIRE.code)) {
					// 계정연동이 필요한 경우
					Bundle bundle = new Bundle();
					bundle.putString("snsMerge", "login");
					bundle.putString("accountSrl", oAuthResult.getAccountSrl());
					bundle.putString("nickname", (String) ae.getErrorParams().get("nickname"));
					bundle.putString("authCode", oAuthResult.getCode());
					bundle.putString("mergeApps", (String) ae.getErrorParams().get("apps"));
					if (activity instanceof PPActivity) {
						((PPActivity) activity).addContent(Fragment.instantiate(activity, PPMergeConfirmFragment.class.getName(), bundle));
					}
					// The merge case returns without calling the callback, so the caller is not
					// told that this path failed.
					return;
				}
			}
			// Every other failure, whether API or not, shows the member error dialog with the
			// wrapped callback.
			PPMemberError.showErrorDialog(activity, e, mCallback);
		}
	}

}
