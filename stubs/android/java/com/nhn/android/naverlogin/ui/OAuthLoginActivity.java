/*
 * Stand-in for the Naver login SDK's login screen (not served). The user answers it with its
 * result and finishes it: RESULT_OK with the extras "id" and "access_token" signs in; an "error"
 * extra fails with that text; anything else is a cancel.
 */
package com.nhn.android.naverlogin.ui;

import android.app.Activity;
import android.content.Intent;

import com.nhn.android.naverlogin.OAuthLogin;

import java.lang.reflect.Field;

public class OAuthLoginActivity extends Activity {

    @Override
    public void finish() {
        int resultCode = RESULT_CANCELED;
        Intent data = null;
        try {
            // Activity keeps the result that setResult set in these fields until it finishes.
            Field code = Activity.class.getDeclaredField("mResultCode");
            Field result = Activity.class.getDeclaredField("mResultData");
            code.setAccessible(true);
            result.setAccessible(true);
            resultCode = code.getInt(this);
            data = (Intent) result.get(this);
        } catch (ReflectiveOperationException e) {
            // no result: a cancel
        }
        super.finish();
        OAuthLogin.getInstance().onLoginScreenFinished(this, resultCode, data);
    }
}
