/* Stand-in for the Naver login SDK (not served): why the last login did not sign in. */
package com.nhn.android.naverlogin.data;

public enum OAuthErrorCode {
    NONE("none"),
    USER_CANCEL("user_cancel"),
    ERROR_NO_CATAGORIZED("error_no_catagorized");

    private final String code;

    OAuthErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
