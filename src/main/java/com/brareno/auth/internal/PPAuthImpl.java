/*
 * Implements the auth API around in-memory login state mirrored into PPDataCacheManager. That
 * state is the login result, access token and member, plus cached certification info and a JSON
 * list of recent login emails. setLoginResult updates all three login fields together, deriving
 * the token and member from the result, and logout clears them through it. openPersonCert launches
 * PPActivity hosting PPPersonCertFragment, which reads the token and certification info from here
 * and writes certification info and login-result changes back on success. request builds an
 * authenticated or app-level HTTPS request and passes the result to the caller's callback as a
 * JSON string.
 */
package com.brareno.auth.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.brareno.PPActivity;
import com.brareno.app.request.PPRequestApp;
import com.brareno.auth.PPAuth;
import com.brareno.auth.fragment.PPPersonCertFragment;
import com.brareno.auth.request.PPRequestAuth;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.callback.PPCallbackWrapped;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.manager.PPCallbackManager;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.base.model.PPArguBundle;
import com.brareno.member.api.model.Member;
import com.brareno.network.PPNetwork;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.api.model.YN;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;
import com.brareno.network.request.PPRequest;
import com.brareno.push.PPPushRemote;
import com.brareno.push.internal.PPPushRemoteImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PPAuthImpl implements PPAuth {

    private static PPLogger logger = PPLoggerFactory.getLogger(PPAuth.class);

    private static final String KEY_AUTH_ACCESS_TOKEN = "pp_token";
    private static final String KEY_AUTH_LAST_LOGIN_ID = "pp_last_login_id";
    private static final String KEY_AUTH_LAST_LOGIN_MEMBER_ID = "pp_last_login_member_id";
    private static final String KEY_AUTH_CERTIFICATION_INFO = "pp_certification_info";

    @Override
    public void openPersonCert(Activity activity, String eventCode, PPCallback<Void> callback) {
        // The public entry uses state "custom", the default first step and non-mandatory mode, so
        // the fragment's back handling takes its "other state" branch.
        openPersonCert(activity, "custom", null, eventCode, false, callback);
    }

    /**
     * NOTE. internal 용 메소드
     *
     * 본인 인증 화면을 여는 함수
     * @param state 유저 액션 ex) cert, reg
     * @param certUrl null 이라면 adult_auth_step0으로 인증
     * @param eventCode (optional) 이벤트 코드
     * @param isMust 앱 종료/강제 동의 여부
     */
    public void openPersonCert(Activity activity, String state, String certUrl, String eventCode,
                               boolean isMust, PPCallback<Void> callback) {
        logger.i("openPersonCert, state : %s, certUrl : %s, eventCode : %s, isMust : %b",
                state, certUrl, eventCode, isMust);
        // The fragment class name and its argument bundle travel as intent extras; appKill sits
        // directly on the intent, where the fragment reads and resets it.
        Intent i = new Intent(activity, PPActivity.class);
        i.putExtra("content", PPPersonCertFragment.class.getName());
        i.putExtra("bundle", new PPArguBundle()
                .putString("state", state)
                .putString("certUrl", certUrl)
                .putString("event_code", eventCode)
                .getBundle());
        i.putExtra("appKill", isMust);
        // The integer returned by registering the wrapped callback is used as the activity request
        // code.
        activity.startActivityForResult(i, PPCallbackManager.registerCallback(new PPCallbackWrapped<Void, Object>(callback)));
    }

    @Override
    public AsyncTask<?, ?, ?> request(String path, String method, Map<String, Object> paramMap, boolean requireAccessToken, PPCallback<String> callback) {
        logger.i("request, path : %s, method : %s, paramMap : %s, requireAccessToken : %b",
                path, method, paramMap, requireAccessToken);
        PPRequest<String> request = null;
        if (requireAccessToken) {
            // The method name is upper-cased to match the HttpMethod constants, so "post" becomes
            // POST; a name with no matching constant makes valueOf throw IllegalArgumentException.
            // requireAccessToken selects PPRequestAuth, otherwise PPRequestApp is used.
            request = new PPRequestAuth<String>(
                    HttpScheme.HTTPS,
                    HttpMethod.valueOf(method.toUpperCase(Locale.getDefault())), path,
                    new TypeToken<JsonResult<Object>>() {
                    });
        } else {
            request = new PPRequestApp<String>(
                    HttpScheme.HTTPS,
                    HttpMethod.valueOf(method.toUpperCase(Locale.getDefault())), path,
                    new TypeToken<JsonResult<Object>>() {
                    });
        }

        // A null paramMap sends the request without parameters.
        if (paramMap != null) {
            for (String key : paramMap.keySet()) {
                request.addParam(key, paramMap.get(key));
            }
        }

        return PPNetwork.requestCallback(request, new PPCallbackWrapped<String, Object>(callback) {
            @Override
            public void onSuccess(Object result) {
                // The parsed result is serialized back to JSON text with the shared Gson, so
                // callers receive a String rather than an object.
                super.onOriginalSuccess(PPGsonManager.getInstance().toJson(result));
            }
        });
    }

    /**
     * Certification info is kept only in the data cache, not in a field; it persists until logout
     * writes null or the fragment stores a new value.
     */
    public String getCertificationInfo() {
        return PPDataCacheManager.getString(KEY_AUTH_CERTIFICATION_INFO, null);
    }

    public void setCertificationInfo(String certificationInfo) {
        PPDataCacheManager.putString(KEY_AUTH_CERTIFICATION_INFO, certificationInfo);
    }

    /**
     * @return access_token, login result, member 가 모두 있는 경우 true
     */
    @Override
    public boolean isLogin() {
        // The accessToken field is read directly here, not through getAccessToken, so a token that
        // exists only in the cache and has not yet been loaded counts as absent.
        return loginResult != null && accessToken != null && member != null;
    }

    private volatile LoginResult loginResult;
    /**
     * Guards accessToken together with its cache entry, so the in-memory value and the stored copy
     * are changed as one step.
     */
    private final Object INSTANCE_LOCK = new Object();

    @Override
    public LoginResult getLoginResult() {
        return loginResult;
    }

    /**
     * @param _loginResult 로그인 또는 회원 가입 성공 시 그 결과 정보를 설정.
     */
    public void setLoginResult(LoginResult _loginResult) {
        // Passing null clears the token in memory and in the cache and clears the member; logout
        // relies on this.
        loginResult = _loginResult;

        synchronized (INSTANCE_LOCK) {
            accessToken = loginResult == null ? null : loginResult.getAccessToken();
            PPDataCacheManager.putString(KEY_AUTH_ACCESS_TOKEN, accessToken);
        }

        setLoginMember(loginResult == null ? null : loginResult.getMember());
    }

    private volatile String accessToken;

    /**
     * @return 현재 엑세스 토큰
     */
    @Override
    public String getAccessToken() {
        synchronized (INSTANCE_LOCK) {
            // The token is loaded lazily from the cache on first read; if the cache also holds
            // null, the field stays null and the load is tried again on the next call.
            if (accessToken == null) {
                accessToken = PPDataCacheManager.getString(KEY_AUTH_ACCESS_TOKEN, null);
            }
            return accessToken;
        }
    }

    private volatile Member member;

    /**
     * @param _member 로그인 성공 시 식별된 member 의 정보를 설정한다.
     */
    public void setLoginMember(Member _member) {
        member = _member;
        // Anonymous members are skipped entirely. Others have their id stored, and their email is
        // recorded only when regPath is empty or "PMANG".
        if (member != null && member.getAnonymousYn() != YN.Y) {
            PPDataCacheManager.putLong(KEY_AUTH_LAST_LOGIN_MEMBER_ID, member.getMemberId());
            if (TextUtils.isEmpty(member.getRegPath()) || member.getRegPath().equals("PMANG")) {
                Gson gson = PPGsonManager.getInstance();
                List<String> lastLoginIds = null;
                try {
                    // The list is a JSON array of emails. An email already present returns early,
                    // so each email appears once. Stored text that fails to parse, or parses to
                    // null, is replaced by a new list, and the earlier entries are lost.
                    lastLoginIds = gson.fromJson(PPDataCacheManager.getString(KEY_AUTH_LAST_LOGIN_ID, "[]"),
                            new TypeToken<ArrayList<String>>() {
                            }.getType());
                    if (lastLoginIds.contains(member.getEmail())) {
                        return;
                    }
                } catch (Exception e) {
                    logger.d("setLastLoginIds", e);
                    lastLoginIds = new ArrayList<String>();
                }
                lastLoginIds.add(member.getEmail());
                PPDataCacheManager.putString(KEY_AUTH_LAST_LOGIN_ID, gson.toJson(lastLoginIds));
            }
        }
    }

    public Long getLastLoginMemberId() {
        // Returns 0 when no member id has been stored.
        return PPDataCacheManager.getLong(KEY_AUTH_LAST_LOGIN_MEMBER_ID, 0L);
    }

    public List<String> getLastLoginIds() {
        List<String> list = null;
        try {
            Gson gson = PPGsonManager.getInstance();
            // Returns null when the stored text is not valid JSON.
            list = gson.fromJson(PPDataCacheManager.getString(KEY_AUTH_LAST_LOGIN_ID, "[]"),
                    new TypeToken<ArrayList<String>>() {
                    }.getType());
        } catch (JsonSyntaxException e) {
            logger.d("getLastLoginIds", e);
        }
        return list;
    }

    /**
     * @return 로그인 성공 후 회원 정보
     */
    @Override
    public Member getLoginMember() {
        return member;
    }

    private volatile boolean isInstanceLogout;

    public boolean isInstanceLogout() {
        return isInstanceLogout;
    }

    public void setInstanceLogout(boolean isInstanceLogout) {
        this.isInstanceLogout = isInstanceLogout;
    }

    public void logout() {
        // Order of steps: the login fields and cached token are cleared first, then the
        // certification info, then the logout flag is set, and finally the push token is deleted.
        setLoginResult(null);
        setCertificationInfo(null);
        setInstanceLogout(true);
        // The next member's login sends the push token for them.
        ((PPPushRemoteImpl) PPPushRemote.Factory.getInstance()).deletePushToken();
    }

}
