/*
 * Hosts the person-certification web flow inside a web fragment. onCreate picks the start page and
 * builds a POST body from the arguments, the access token and any cached certification info, all
 * read from PPAuthImpl. shouldOverrideUrlLoading then watches each navigation for a close signal.
 * A successful close stores the returned certification info, marks the cached login result as
 * adult-verified and finishes with RESULT_OK; other closes go back or report a failure. The page
 * callbacks set redirectHome or prefill form fields on certain steps, and isBackPressed uses the
 * "state" argument and the "appKill" intent extra to decide what back does.
 */
package com.brareno.auth.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.brareno.R;
import com.brareno.auth.PPAuth;
import com.brareno.auth.internal.PPAuthImpl;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.fragment.PPWebFragment;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.base.util.PPWebUtil;
import com.brareno.device.util.PPDeviceUtil;
import com.brareno.network.api.model.YN;
import com.brareno.network.exception.PPApiException;
import com.brareno.network.exception.model.ErrorCode;
import com.brareno.network.util.PPUriUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class PPPersonCertFragment extends PPWebFragment {

    private static PPLogger logger = PPLoggerFactory.getLogger(PPPersonCertFragment.class);

    /**
     * The cast assumes the factory returns a PPAuthImpl; this object is the source of the token
     * and certification info and is also where success results are written back.
     */
    private final PPAuthImpl auth = (PPAuthImpl) PPAuth.Factory.getInstance();

    @Override
    public String getTitle() {
        return getString(R.string.pp_person_cert);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be present; an empty or missing certUrl falls back to the first
        // adult-auth step.
        String certUrl = getArguments().getString("certUrl");
        if(!TextUtils.isEmpty(certUrl)) {
            address = PPUriUtil.makeApiUrl(certUrl);
        } else {
            address = PPUriUtil.makeApiUrl("/auth/adult_auth_step0");
        }

        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("access_token", auth.getAccessToken());
        // An empty state defaults to "reg"; any other value, for example "custom" from the public
        // openPersonCert, is sent unchanged.
        paramMap.put("when", TextUtils.isEmpty(getArguments().getString("state")) ? "reg" : getArguments().getString("state"));
        paramMap.put("result_scheme_ver", 2);

        // Certification info cached by an earlier successful close is sent as crypt_cert; when
        // none is cached the key is left out.
        String certInfo = auth.getCertificationInfo();
        if(!TextUtils.isEmpty(certInfo)) {
            logger.d("MemberApproveCertInfo : " + certInfo);
            paramMap.put("crypt_cert", certInfo);
        }

        String eventCode = getArguments().getString("event_code");
        if (!TextUtils.isEmpty(eventCode)) {
            paramMap.put("event_code", eventCode);
        }

        try {
            // If UTF-8 encoding throws, postData keeps whatever value it had before.
            postData = PPUriUtil.appendUrlParam(paramMap).getBytes("utf-8");
            // only the parameter names are logged so the access token stays out of the log
            logger.d("url : %s, postData : %s", address, paramMap.keySet());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean result = false;
        // URLs on the external certification host go to PPWebUtil.openUrlView, and the load is
        // reported as handled.
        if(url.startsWith("https://www.kmcert.com/kmcis/")) {
            PPWebUtil.openUrlView(context, url);
            result = true;
        } else if (url.length() > 21) {
            Map<String, String> paramMap = PPUriUtil.parseUrlParams(url);
            logger.d("closeview params : %s", paramMap);
            if(paramMap.containsKey("close")) {
                // Success needs close=true, result=OK and no error key. For example,
                // ?close=true&result=OK&certinfo=abc stores "abc" and finishes, while
                // close=true&result=OK&error=x falls through to the failure branch.
                if ("true".equals(paramMap.get("close"))
                        && "OK".equals(paramMap.get("result"))
                        && !paramMap.containsKey("error")) {
                    String certInfo = paramMap.get("certinfo");
                    if (!TextUtils.isEmpty(certInfo)) {
                        logger.d("certInfo : %s", certInfo);
                        auth.setCertificationInfo(certInfo);
                    }
                    // The cached login result is updated in place, so later getLoginResult callers
                    // see the member as adult-verified without logging in again. getMember and
                    // getPersonCert must be non-null at this point.
                    LoginResult loginResult = auth.getLoginResult();
                    if (loginResult != null) {
                        loginResult.setRequireAdultAuth(false);
                        loginResult.getMember().setAdultAuthYn(YN.Y);
                        loginResult.getPersonCert().setRegYn(YN.N);
                        loginResult.getPersonCert().setCiYn(YN.Y);
                    }
                    onSuccess();
                    result = true;
                } else if ("ERR".equals(paramMap.get("result")) && "dismiss".equals(paramMap.get("error"))) {
                    redirectHome = true;
                    setGoBack();
                    result =  true;
                } else {
                    logger.d("Member Approve Fail");
                    // Every other close, including close=false, is reported as an unknown API
                    // error carrying the error parameter, which may be null.
                    onFail(new PPApiException(ErrorCode.API_ERR_UNKNOWN.code, paramMap.get("error")));
                    result =  true;
                }
            } else {
                result = super.shouldOverrideUrlLoading(view, url);
            }
        } else {
            result = super.shouldOverrideUrlLoading(view, url);
        }


        return result;
    }

    @Override
    protected void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Reaching this page sets the same redirectHome flag that the dismiss close sets.
        if(url.contains("/extern_kcb_adult_auth")) {
            redirectHome = true;
        }
    }

    @Override
    protected void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // On step 3 the page's own script functions are called: automatic SMS is set to N, and the
        // device phone number is prefilled when it can be read.
        if(url.contains("adult_auth_step3")) {
            webView.loadUrl(String.format("javascript:setSmsAuto('%s')", YN.N));

            String phoneNumber = PPDeviceUtil.getMyNumber(context);
            if(!TextUtils.isEmpty(phoneNumber)) {
                webView.loadUrl(String.format("javascript:setPhoneNumber('%s')", phoneNumber));
            }
        }
    }

    private void onSuccess() {

        logger.d("Member Approve Success");

        // appKill is cleared on the host activity's intent before returning RESULT_OK;
        // isBackPressed reads this same extra.
        getActivity().getIntent().putExtra("appKill", false);
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public boolean isBackPressed() {
        boolean result = false;

        // address is set only in onCreate, so this check is true only when the start URL itself is
        // step 6, and then false is returned.
        if(address.contains("adult_auth_step6")) {
            return result;
        }

        // When web history exists the result is true. Otherwise it depends on state: "reg" gives
        // false, "cert" gives false and may show a dialog, and any other state gives true.
        if(canGoBack()) {
            result = true;
        } else {
            String state = getArguments().getString("state");
            if ("reg".equalsIgnoreCase(state)) {
                result = false;
            } else if ("cert".equalsIgnoreCase(state)) {
                // The delay dialog is shown only when appKill is false, that is, when
                // openPersonCert was called with isMust false. Pressing the positive button
                // finishes with RESULT_OK exactly as a successful close does.
                if (!getActivity().getIntent().getBooleanExtra("appKill", false)) {
                    PPDialogUtil.makeConfirmWithCancelDialog(
                            context,
                            getString(R.string.pp_person_cert_delay_approve),
                            R.string.pp_btn_confirm,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (DialogInterface.BUTTON_POSITIVE == which) {
                                        logger.d("Member Approve Delay");
                                        onSuccess();
                                    }
                                }
                            });
                }
            } else {
                result = true;
            }
        }

        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
