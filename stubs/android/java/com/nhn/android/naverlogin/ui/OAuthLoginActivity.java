/*
 * Stand-in for the Naver login SDK's login screen (not served): the user types a Naver id and
 * signs in (button1), which issues a token for it, or cancels (button2 or back). Signing in with
 * no id fails.
 */
package com.nhn.android.naverlogin.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.nhn.android.naverlogin.OAuthLogin;

import java.util.UUID;

/**
 * Unlike the Naver SDK's login, no Naver app or web page is involved. The token is a random UUID
 * with its dashes removed, issued without any server, and any finish that comes before an answer
 * reports a cancel.
 */
public class OAuthLoginActivity extends Activity {
    private boolean answered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText id = new EditText(this);
        id.setId(android.R.id.edit);
        id.setHint("Naver ID");
        Button signIn = new Button(this);
        signIn.setId(android.R.id.button1);
        signIn.setText("Sign in");
        Button cancel = new Button(this);
        cancel.setId(android.R.id.button2);
        cancel.setText("Cancel");
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.addView(id);
        form.addView(signIn);
        form.addView(cancel);
        setContentView(form);

        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String user = id.getText().toString().trim();
                answer(!TextUtils.isEmpty(user), user, TextUtils.isEmpty(user) ? "no Naver id entered" : null);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void answer(boolean success, String user, String error) {
        answered = true;
        OAuthLogin.getInstance().onLoginScreenFinished(success, user,
                success ? UUID.randomUUID().toString().replace("-", "") : null, error);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        if (!answered) {
            answered = true;
            OAuthLogin.getInstance().onLoginScreenFinished(false, null, null, null);
        }
    }
}
