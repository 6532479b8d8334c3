/*
 * Loads the publisher policy page through the inherited web fields and reacts to its link clicks.
 * onCreate fills address, and when logged in also a UTF-8 postData body. shouldOverrideUrlLoading
 * either stores every agreement through PPEulaImpl and finishes with RESULT_OK, or opens the link
 * in an inner web view.
 */
package com.brareno.eula.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.brareno.R;
import com.brareno.app.PPApp;
import com.brareno.auth.PPAuth;
import com.brareno.auth.internal.PPAuthImpl;
import com.brareno.base.fragment.PPWebFragment;
import com.brareno.base.util.PPDateUtil;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.base.util.PPWebUtil;
import com.brareno.device.PPDevice;
import com.brareno.eula.PPEula;
import com.brareno.eula.PPEulaConfig;
import com.brareno.eula.internal.PPEulaImpl;
import com.brareno.network.util.PPUriUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows the publisher policy page. A "brareno:" link with link=agree is the only way to record
 * agreement.
 */
public class PPPublishPolicyFragment extends PPWebFragment {

    private final PPAuthImpl auth = (PPAuthImpl) PPAuth.Factory.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        address = PPUriUtil.makeApiUrl("/eula/9/game");

        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("result_scheme_ver", 2);
        paramMap.put("platform_cd", "ANDROID");
        paramMap.put("use_ad_night", PPEulaConfig.useMarketingNight() ? "Y" : "N");
        try {

            // When logged in, udid and access_token travel in the POST body. When logged out,
            // neither is sent: the app id is appended to the path, and the other parameters become
            // a query string.
            if (auth.isLogin()) {
                paramMap.put("udid", PPDevice.Factory.getInstance().getUdid());
                paramMap.put("access_token", auth.getAccessToken());
                postData = PPUriUtil.appendUrlParam(paramMap).getBytes("utf-8");
                logger.d("publisher policy (game service policy) : %s", address);
            } else {
                address += "/" + PPApp.getAppId();
                address += "?" + PPUriUtil.appendUrlParam(paramMap);
                logger.d("publisher policy (game service policy) : %s", address);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, final String url) {
        final Map<String, String> params = PPUriUtil.parseUrlParams(url);
        if (url.startsWith("brareno:") && "agree".equals(params.get("link"))) {
            final PPEulaImpl eula = (PPEulaImpl) PPEula.Factory.getInstance();
            eula.setAgreeAllPolicy(true);

            // Each advertising flag is true only when its parameter is exactly "Y", so a missing
            // ad_terms_agree or isNight counts as refusal. Today's date from
            // PPDateUtil.getTodayDay is stored as the agreement time.
            eula.setAgreeAdvertise("Y".equals(params.get("ad_terms_agree")),
                    "Y".equals(params.get("isNight")), PPDateUtil.getTodayDay());
            setResult(Activity.RESULT_OK, new Intent().putExtra("value", true));
            finish();

        } else {
            // Any other link opens in an inner web view, which gets a title only when the URL
            // carries a non-empty title parameter.
            final String title = params.get("title");
            if(TextUtils.isEmpty(title))
                PPWebUtil.openUrlInnerView(context, url);
            else
                PPWebUtil.openUrlInnerTitleView(context, title, url);
        }
        // Returning true stops this WebView from loading the clicked URL itself, whichever branch
        // ran.
        return true;
    }

    @Override
    public boolean isBackPressed() {
        // When logged out, back shows an exit confirmation, and only the positive button calls
        // onFail(null). In every case false is returned.
        if (!auth.isLogin()) {
            PPDialogUtil.makeConfirmWithCancelDialog(context, getString(R.string.pp_app_exit_message), R.string.pp_btn_exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (DialogInterface.BUTTON_POSITIVE == which) {
                        onFail(null);
                    }
                }
            });
            return false;
        }
        return false;
    }
}
