/*
 * Implements the agreement flow on PPDataCacheManager, where each agreement is a "true"/"false"
 * string under its own key, read back with "false" as the default. checkPublisherPolicy chooses
 * between an immediate success, a server status request through PPEulaApi, and launching
 * PPPublishPolicyFragment inside PPActivity with a callback registered in PPCallbackManager. The
 * setters write the same keys the getters read, so a flag stored by the fragment or by the status
 * response is what the next check sees. Advertising consent is stored separately with its date and
 * announced by a custom toast.
 */
package com.brareno.eula.internal;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.brareno.PPActivity;
import com.brareno.R;
import com.brareno.app.PPApp;
import com.brareno.auth.PPAuth;
import com.brareno.base.PPBase;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.callback.PPCallbackWrapped;
import com.brareno.base.dialog.PPConfirmDialog;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;
import com.brareno.base.fragment.PPWebFragment;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.manager.PPCallbackManager;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.model.PPArguBundle;
import com.brareno.base.util.PPDateUtil;
import com.brareno.eula.PPEula;
import com.brareno.eula.PPEulaConfig;
import com.brareno.eula.api.PPEulaApi;
import com.brareno.eula.api.model.PolicyStatus;
import com.brareno.eula.fragment.PPPublishPolicyFragment;
import com.brareno.network.api.model.YN;
import com.brareno.network.util.PPUriUtil;

import java.util.Locale;

public class PPEulaImpl implements PPEula {
	private static PPLogger logger = PPLoggerFactory.getLogger(PPEula.class);

	private static final String KEY_EULA_MOBILE_SERVICE_POLICY = "isAgreeMobileServicePolicy";
	private static final String KEY_EULA_PUBLISHER_POLICY = "isAgreePublisherPolicy";
	private static final String KEY_EULA_PRIVACY_POLICY = "isAgreePrivacyPolicy";
	private static final String KEY_EULA_IMEI = "isAgreeImeiPolicy";
	private static final String KEY_EULA_ADVERTISE = "isAgreeAdvertisePolicy";
	private static final String KEY_EULA_ADVERTISE_NIGHT = "isAgreeAdvertiseNightPolicy";
	private static final String KEY_EULA_ADVERTISE_DATE = "agreeAdvertisePolicyDt";

	/**
	 * Holds the SDK version in force when the cached flags were last cleared; a mismatch while
	 * logged in wipes them.
	 */
	private static final String KEY_EULA_VERSION = "pp_eula_version";

	@Override
	public void checkPublisherPolicy(final Activity activity, final PPCallback<Void> callback) {
		logger.i("checkPublisherPolicy");

		boolean isLogin = PPAuth.Factory.getInstance().isLogin();
		String sdkVersion = PPBase.Factory.getInstance().getSdkVersion();

		// The reset runs only when logged in and the stored version differs from the current one,
		// including the first run, when the stored value is null. Flags are cleared and then the
		// new version is saved, so the reset happens once per version.
		if (isLogin && !(sdkVersion.equals(PPDataCacheManager.getString(KEY_EULA_VERSION, null)))) {
			clearAllPolicy();
			PPDataCacheManager.putString(KEY_EULA_VERSION, sdkVersion);
		}

		// Cached mobile service and privacy agreement skips the network entirely, and a logged-out
		// user without them goes straight to the policy screen.
		if (isAgreeAllEula()){
			callback.onSuccess(null);
		}else if(!isLogin){
			openPublishPolicy(activity, callback);
		}else{
			logger.i("requestEulaState");

			PPEulaApi.requestEulaState(new PPCallbackWrapped<Void, PolicyStatus>(callback) {
				@Override
				public void onSuccess(PolicyStatus result) {
					// A null or N for either required term sends the user to the policy screen
					// without storing anything from this response.
					if (result.getMobileServiceEulaYn() == null || result.getMobileServiceEulaYn() == YN.N
							|| result.getPrivacyEulaYn() == null || result.getPrivacyEulaYn() == YN.N) {
						logger.d("necessary terms disagree");
						openPublishPolicy(activity, mOriginal);
						return;
					}

					// Otherwise the cache is overwritten from the server, and a missing ad
					// agreement date removes the stored date instead of keeping an older one.
					setPublisherPolicy(result.getPmangEulaYn() == YN.Y);
					setPrivacyPolicy(result.getPrivacyEulaYn() == YN.Y);
					setMobileServicePolicy(result.getMobileServiceEulaYn() == YN.Y);
					setAgreeAdvertise(result.getAdTermsAgreeYn() == YN.Y, result.getAdNightAgreeYn() == YN.Y,
							result.getAdTermsAgreeDt() == null ? null : result.getAdTermsAgreeDt().getTime());

					mOriginal.onSuccess(null);
				}
				@Override
				public void onFail(PPException e) {
					logger.w("requestEulaState fail");
					// A failed status request falls back to the policy screen rather than failing
					// the caller.
					openPublishPolicy(activity, mOriginal);
				}
			});

		}
	}

	private void openPublishPolicy(Activity activity, PPCallback<Void> callback) {
		logger.i("openPublishPolicy");

		Intent intent = new Intent(activity, PPActivity.class);
		intent.putExtra("content", PPPublishPolicyFragment.class.getName());
		// The callback is registered first, and the value returned by registerCallback is used as
		// the startActivityForResult request code.
		activity.startActivityForResult(intent, PPCallbackManager.registerCallback(new PPCallbackWrapped<Void, Object>(callback)));
	}

	public boolean isAgreeAllEula(){
		logger.i("isAgreeAllEula");

		// Publisher agreement plays no part here: only mobile service and privacy decide, so
		// setPublisherPolicy(false) on its own leaves this true.
		if (isMobileServicePolicy() && isPrivacyPolicy())
			return true;
		logger.d("necessary terms disagree");
		return false;
	}

    @Override
    public boolean isMobileServicePolicy() {
        return "true".equals(PPDataCacheManager.getString(KEY_EULA_MOBILE_SERVICE_POLICY, "false"));
    }

    @Override
    public void setMobileServicePolicy(boolean isMobileServicePolicy) {
        PPDataCacheManager.putString(KEY_EULA_MOBILE_SERVICE_POLICY,Boolean.toString(isMobileServicePolicy));
    }

    @Override
    public boolean isPublisherPolicy() {
        return "true".equals(PPDataCacheManager.getString(KEY_EULA_PUBLISHER_POLICY, "false"));
    }

    @Override
    public void setPublisherPolicy(boolean isGameServicePolicy) {
        PPDataCacheManager.putString(KEY_EULA_PUBLISHER_POLICY, Boolean.toString(isGameServicePolicy));
    }

    @Override
    public boolean isPrivacyPolicy() {
        return "true".equals(PPDataCacheManager.getString(KEY_EULA_PRIVACY_POLICY, "false"));
    }

    @Override
    public void setPrivacyPolicy(boolean isGameServicePolicy) {
        PPDataCacheManager.putString(KEY_EULA_PRIVACY_POLICY, Boolean.toString(isGameServicePolicy));
    }

	/**
	 * Removes all six policy and advertising keys but leaves the IMEI flag and the stored version
	 * in place; the removed flags then read as false.
	 */
	public void clearAllPolicy() {
		logger.i("clearAllPolicy");

		PPDataCacheManager.remove(KEY_EULA_PUBLISHER_POLICY);
		PPDataCacheManager.remove(KEY_EULA_PRIVACY_POLICY);
        PPDataCacheManager.remove(KEY_EULA_MOBILE_SERVICE_POLICY);
        PPDataCacheManager.remove(KEY_EULA_ADVERTISE);
        PPDataCacheManager.remove(KEY_EULA_ADVERTISE_NIGHT);
        PPDataCacheManager.remove(KEY_EULA_ADVERTISE_DATE);
	}

    private boolean isImeiPolicy() {
        return "true".equals(PPDataCacheManager.getString(KEY_EULA_IMEI, "false"));
    }

    public void setImeiPolicy(boolean isImeiPolicy) {
        PPDataCacheManager.putString(KEY_EULA_IMEI, Boolean.toString(isImeiPolicy));
    }

	@Override
	public void checkImeiTerms(final Context context, final PPCallback<Void> callback) {
		// Once IMEI consent is stored as true, later calls succeed at once without fetching the
		// text.
		if (isImeiPolicy()) {
			callback.onSuccess(null);
		} else {
			PPEulaApi.requestImeiText(new PPCallbackWrapped<Void, String>(callback) {
				@Override
				public void onSuccess(String result) {
					// The fetched text is shown in a confirm dialog. Cancelling it or pressing the
					// negative button fails with PPCancelException, and only the positive button
					// stores consent and reports success.
					PPConfirmDialog confirmDialog= new PPConfirmDialog(context);
					confirmDialog.setMessage(result);
					confirmDialog.setPositiveButtonText(R.string.pp_btn_allow);
					confirmDialog.setPositiveButtonBackground(R.drawable.pp_white_btn_blue);
					confirmDialog.setNegativeButtonText(R.string.pp_btn_exit);
					confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							PPCancelException e = new PPCancelException("do not agree with the imei terms.");
							onFail(e);
						}
					});
					confirmDialog.setOnClickListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (DialogInterface.BUTTON_NEGATIVE == which) {
								PPCancelException e = new PPCancelException("do not agree with the imei terms.");
								onFail(e);
							} else {
								setImeiPolicy(true);
								onOriginalSuccess(null);
							}
						}
					});
					confirmDialog.show();
				}
			});
		}
	}

	@Override
	public void openTermsAndPolicy(final Activity activity, final PPCallback<Void> callback) {
		logger.i("openTermsAndPolicy");

		// The app id is formatted with %d under Locale.ENGLISH, so its digits stay ASCII whatever
		// the device locale.
		String address = PPUriUtil
				.makeApiUrl(String.format(Locale.ENGLISH, "/mobile/policies/terms?app_id=%d", PPApp.getAppId()));

		Intent intent = new Intent(activity, PPActivity.class);
		intent.putExtra("content", PPWebFragment.class.getName());
		intent.putExtra("bundle", new PPArguBundle().putString("address", address).getBundle());
		// A failure from the terms screen is turned into success, so closing it that way still
		// reports success to the caller.
		activity.startActivityForResult(intent, PPCallbackManager.registerCallback(new PPCallbackWrapped<Void, Object>(callback) {
			@Override
			public void onFail(PPException e) {
				super.onOriginalSuccess(null);
			}
		}));
	}

    @Override
    public void setAgreeAllPolicy(boolean agree) {
        logger.i("setAgreeAllPolicy, agree : %b", agree);
        // Sets exactly the three keys that isAgreeAllEula and checkPublisherPolicy read, leaving
        // the advertising and IMEI flags unchanged.
        PPDataCacheManager.putString(KEY_EULA_PUBLISHER_POLICY, Boolean.toString(agree));
        PPDataCacheManager.putString(KEY_EULA_PRIVACY_POLICY, Boolean.toString(agree));
        PPDataCacheManager.putString(KEY_EULA_MOBILE_SERVICE_POLICY, Boolean.toString(agree));
    }

    @Override
    public void updateAdvertiseAgree(final boolean adTermsAgree, final boolean adNightAgree) {
        logger.i("updateAdvertiseAgree, adTerms : %b, adNightTerms : %b", adTermsAgree, adNightAgree);
        // When logged in, the local flags are written only in the server request's onSuccess. When
        // logged out, they are stored at once with today's date.
        if (PPAuth.Factory.getInstance().isLogin()) {
            PPEulaApi.registerAdvertisePolicy(adTermsAgree,  adNightAgree, new PPCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    setAgreeAdvertise(adTermsAgree, adNightAgree, PPDateUtil.getTodayDay());
                }
            });
        } else {
            setAgreeAdvertise(adTermsAgree, adNightAgree, PPDateUtil.getTodayDay());
        }
    }

    public void setAgreeAdvertise(boolean adTermsAgree, boolean adNightAgree, Long agreeTime) {
        logger.i("setAgreeAdvertise, adTerms: %b, adNight: %b, agreeTime: %d", adTermsAgree, adNightAgree, agreeTime);
        PPDataCacheManager.putString(KEY_EULA_ADVERTISE, Boolean.toString(adTermsAgree));
        // The night flag is written only when PPEulaConfig.useMarketingNight() is true; otherwise
        // isAdvertiseNightTerm keeps its previous value, or false.
        if (PPEulaConfig.useMarketingNight()) {
            PPDataCacheManager.putString(KEY_EULA_ADVERTISE_NIGHT, Boolean.toString(adNightAgree));
        }
        if (agreeTime == null)
            PPDataCacheManager.remove(KEY_EULA_ADVERTISE_DATE);
        else
            PPDataCacheManager.putLong(KEY_EULA_ADVERTISE_DATE, agreeTime);

        // Every call shows the toast, including when checkPublisherPolicy stores the server's
        // values.
        showEulaConfirmToast(PPBase.Factory.getInstance().getAppContext(), adTermsAgree, adNightAgree);
    }

    @Override
    public boolean isAdvertiseTerm() {
        return "true".equals(PPDataCacheManager.getString(KEY_EULA_ADVERTISE, "false"));
    }

    @Override
    public boolean isAdvertiseNightTerm() {
        return "true".equals(PPDataCacheManager.getString(KEY_EULA_ADVERTISE_NIGHT, "false"));
    }

    private void showEulaConfirmToast(Context context, boolean adTermsAgree, boolean adNightAgree) {
        // The message starts with today's date from PPDateUtil.getTodayKor, then adds one choice
        // string per flag: two when useMarketingNight is on, otherwise one.
        String message = PPDateUtil.getTodayKor();
        if (PPEulaConfig.useMarketingNight())
        {
            message += " " + context.getString(R.string.pp_eula_advertise_night_confirm,
                    context.getString(adTermsAgree ? R.string.pp_eula_advertise_allow : R.string.pp_eula_advertise_refuse),
                    context.getString(adNightAgree ? R.string.pp_eula_advertise_allow : R.string.pp_eula_advertise_refuse));
        }else{
            message += " " + context.getString(R.string.pp_eula_advertise_confirm, context.getString(adTermsAgree ? R.string.pp_eula_advertise_agree : R.string.pp_eula_advertise_refuse));
        }


        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);

        TextView textView = new TextView(context);
        textView.setTextColor(Color.BLACK);
        textView.setBackgroundResource(R.drawable.pp_noti_bg);
        textView.setGravity(Gravity.CENTER);
        textView.setText(message);
        // setPadding takes pixels, and this TextView replaces the default toast layout through
        // setView.
        textView.setPadding(40, 30, 40, 50);

        toast.setView(textView);

        toast.show();
    }

}
