/*
 * Shows the customer-center web page in the inherited web view. onCreate builds the page address
 * from the optional category plus app, device, store and login details sent as query parameters.
 * onActivityCreated then adds a JavaScript bridge. While pages load, policy links open in a
 * separate view, and once the payment inquiry page has loaded it fills a market-user field through
 * JavaScript. The fields address, webView, context and logger come from PPWebFragment.
 */
package com.brareno.customercenter.fragment;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebView;

import com.brareno.app.PPApp;
import com.brareno.auth.PPAuth;
import com.brareno.base.fragment.PPWebFragment;
import com.brareno.base.util.PPWebUtil;
import com.brareno.base.util.PPWebViewUtil;
import com.brareno.customercenter.internal.PPWebViewInterface;
import com.brareno.device.util.PPDeviceUtil;
import com.brareno.external.PPExternalConfig;
import com.brareno.external.model.Platform;
import com.brareno.member.api.model.Member;
import com.brareno.network.util.PPUriUtil;
import com.brareno.purchase.PPPurchaseConfig;
import com.brareno.purchase.model.PPStore;

import java.util.HashMap;
import java.util.Locale;

public class PPCustomerCenterFragment extends PPWebFragment {

	/**
	 * One auth instance is read by onCreate, getUserType and getUserName for login state and the
	 * member.
	 */
	private final PPAuth auth = PPAuth.Factory.getInstance();
	
	@SuppressLint("DefaultLocale")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Base path; a non-empty category is appended as one more path segment.
		address = PPUriUtil.makeWebUrl("/mobile/help/nps");
		
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		// getArguments() must not be null. The category comes from the bundle that
		// PPCustomerCenterImpl stores under "category".
		String category = getArguments().getString("category", null);
		if (!TextUtils.isEmpty(category)) {
			address += "/" + category;
			// With a category, the user name is sent Base64-encoded from the default-charset
			// bytes, and NO_WRAP keeps line breaks out of the URL. Without a category it is sent
			// as plain text.
			paramMap.put("user_name", Base64.encodeToString(getUserName().getBytes(), Base64.NO_WRAP));
		} else {
			paramMap.put("user_name", getUserName());
		}
		paramMap.put("app_id", PPApp.getAppId());
		paramMap.put("app_ver", PPApp.getAppVersionName());
		paramMap.put("os_ver", Build.VERSION.RELEASE);
		// Stored as a Locale object rather than a String, so its text form depends on how
		// appendUrlParam converts values.
		paramMap.put("locale", Locale.getDefault());
		// getStore() must return a store here, or name() throws.
		paramMap.put("store_cd", PPPurchaseConfig.getStore().name());
		paramMap.put("user_type", getUserType());
		paramMap.put("jailbreak_yn", PPDeviceUtil.isRootedDevice() ? "Y" : "N");
		paramMap.put("device_name", Build.MODEL);
        paramMap.put("platform_cd", "ANDROID");
        
        // Both branches set member_id, so the key is always in the query, empty when logged out.
        if (auth.isLogin()) {
            paramMap.put("login_yn","Y");
            paramMap.put("member_id", auth.getLoginMember().getMemberId());
        } else {
            paramMap.put("login_yn","N");
            paramMap.put("member_id", "");
        }
        
		// The query follows any category segment, e.g.
		// ".../help/nps/faq?app_id=...&login_yn=N...".
		address += "?" + PPUriUtil.appendUrlParam(paramMap);
		
		logger.d("customerCenter : %s", address);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This runs here rather than in onCreate because it needs both the activity and the
		// webView from the parent fragment.
		final PPWebViewInterface webViewInterface = new PPWebViewInterface(getActivity(), webView);
		// Page scripts reach the bridge's @JavascriptInterface methods through the global name
		// PPAndroidInterface.
		webView.addJavascriptInterface(webViewInterface, "PPAndroidInterface");
		
		PPWebViewUtil.setKeyboardNotOverlay(getActivity());
	}

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Matching policy URLs open through openUrlView, and returning true stops this web view
		// from loading them. All other URLs follow the parent's handling.
		if (url.contains("/mobile/policies/tosINT") 
			|| url.contains("/mobile/policies/privacyINT")
			|| url.contains("/mobile/policies/tos")
			|| url.contains("/mobile/policies/privacy") 
			|| url.contains("/mobile/policies/operation")) {
			
			PPWebUtil.openUrlView(context, url);
			return true;
		} else {
			return super.shouldOverrideUrlLoading(view, url);
		}
	}
	
	@Override
	protected void onPageFinished(WebView view, String url) {
		// Runs only for the payment inquiry page. Other finished pages are ignored.
		if (url.contains("/help/inquiry/pay")) {
			final String marketId = getMarketId();
			if (!TextUtils.isEmpty(marketId)) {
				// escape for the single-quoted JavaScript string literal
				String escapedMarketId = marketId.replace("\\", "\\\\").replace("'", "\\'");
				// Relies on the page defining jQuery's $ and an element with id market_user_name.
				webView.loadUrl("javascript:$('#market_user_name').val('" + escapedMarketId + "')");
			}
		}
	}

	/**
	 * The first match wins: an external session uses its platform's code; a logged-in member whose
	 * reg path equals "kakao" (any case) uses that platform's code; everything else gets
	 * "BRARENO".
	 */
	private String getUserType() {
		String userType;
		if (!TextUtils.isEmpty(PPExternalConfig.getSessionId())) {
			userType = PPExternalConfig.getPlatform().code;
		} else if (auth.isLogin() && "kakao".equalsIgnoreCase(auth.getLoginMember().getRegPath())) {
			userType = Platform.KAKAO.code;
		} else {
			userType = "BRARENO";
		}
		return userType;
	}
	
	/**
	 * Order of choice: external session id, then member email, then member id plus "_" and reg
	 * path, then "" when logged out. For example, id 123 with reg path "x" and no email gives
	 * "123_x".
	 */
	private String getUserName() {
		String userName = PPExternalConfig.getSessionId();
		if (TextUtils.isEmpty(userName)) {
			if (auth.isLogin()) {
				Member member = auth.getLoginMember();
				if (!TextUtils.isEmpty(member.getEmail())) {
					userName = member.getEmail();
				} else {
					userName = Long.toString(member.getMemberId());
					if (!TextUtils.isEmpty(member.getRegPath())){
						userName += "_" + member.getRegPath();
					}
				}
			} else {
				userName = "";
			}
		}
		return userName;
	}
	
	/**
	 * Only the current store's branch can match: Google Play uses the device email and TSTORE the
	 * phone number. Any other store, or an empty value, gives "".
	 */
	private String getMarketId() {
		PPStore store = PPPurchaseConfig.getStore();
		String marketId;
		if (PPStore.GOOGLEPLAY == store) {
			marketId = PPDeviceUtil.getEmail(context);
			if (!TextUtils.isEmpty(marketId)) {
				return marketId;
			}
		}
		if (PPStore.TSTORE == store) {			
			marketId = PPDeviceUtil.getMyNumber(context);
			if (!TextUtils.isEmpty(marketId)) {
				return marketId;
			}
		}
		return "";
	}
}
