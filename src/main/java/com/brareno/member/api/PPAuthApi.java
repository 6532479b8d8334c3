/*
 * Holds the member authentication calls: reading auth info, resetting an email account's password,
 * and requesting and confirming a phone verification code. Each method builds a PPRequestAuth from
 * a scheme, an HTTP method, a path and a Gson TypeToken. The TypeToken names the JsonResult
 * payload the response is parsed into. The method then adds its parameters and passes the request
 * to PPNetwork.requestCallback, returning that AsyncTask.
 */
package com.brareno.member.api;

import android.os.AsyncTask;

import com.google.gson.reflect.TypeToken;
import com.brareno.auth.request.PPRequestAuth;
import com.brareno.base.callback.PPCallback;
import com.brareno.member.api.model.AuthInfo;
import com.brareno.network.PPNetwork;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;

public class PPAuthApi {
    /**
     * 회원 인증 정보 조회
     */
    public static AsyncTask<?, ?, ?> requestMemberAuthInfo(final PPCallback<AuthInfo> callback) {
        // A POST with no parameters; the response is parsed as a JsonResult holding AuthInfo.
        PPRequestAuth<AuthInfo> request = new PPRequestAuth<AuthInfo>(HttpScheme.HTTPS, HttpMethod.POST, "/members/pmang/authids/v2",
                new TypeToken<JsonResult<AuthInfo>>() {}
        );
        return PPNetwork.requestCallback(request, callback);
    }

    /**
     * PP멤버 이메일 계정 비밀번호 reset api
     */
    public static AsyncTask<?, ?, ?> requestPasswordReset(final String token, final String email, final String passwd, final PPCallback<Boolean> callback) {
        PPRequestAuth<Boolean> request = new PPRequestAuth<Boolean>(HttpScheme.HTTPS, HttpMethod.POST, "/accounts/reset_password",
                new TypeToken<JsonResult<Boolean>>() {}
        );
        // The reset token, email and new password all go in one request.
        request.addParam("token", token);
        request.addParam("email", email);
        request.addParam("passwd", passwd);
        return PPNetwork.requestCallback(request, callback);
    }

    /**
     * PP멤버 휴대전화 인증번호 요청
     */
    public static AsyncTask<?, ?, ?> requestPhoneAuthCode(final String phoneNumber, final PPCallback<Boolean> callback) {
        // A GET carrying only the phone number; the server's yes/no answer comes back as a
        // Boolean.
        PPRequestAuth<Boolean> request = new PPRequestAuth<Boolean>(HttpScheme.HTTPS, HttpMethod.GET, "/contact/phone/auth_code",
                new TypeToken<JsonResult<Boolean>>() {}
        );
        request.addParam("phone_number", phoneNumber);
        return PPNetwork.requestCallback(request, callback);
    }

    /**
     * PP멤버 휴대전화 인증번호 요청 확인
     */
    public static AsyncTask<?, ?, ?> requestPhoneAuthCodeConfirm(final String code, final PPCallback<Integer> callback) {
        // Unlike the request step, the confirm step parses an Integer result.
        PPRequestAuth<Integer> request = new PPRequestAuth<Integer>(HttpScheme.HTTPS, HttpMethod.POST, "/contact/phone/verify_auth_code",
                new TypeToken<JsonResult<Integer>>() {}
        );
        request.addParam("code", code);
        return PPNetwork.requestCallback(request, callback);
    }
}
