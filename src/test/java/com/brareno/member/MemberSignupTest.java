package com.brareno.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brareno.PPActivity;
import com.brareno.R;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.dialog.PPConfirmDialog;
import com.brareno.base.exception.PPCancelException;
import com.brareno.member.fragment.login.PPSignupFragment;
import com.brareno.referrer.PPReferrer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.Map;

public class MemberSignupTest extends MemberTestBase {

    @Test
    public void signupChecksTheFormAndTheNewbieIsTold() throws Exception {
        server.addAccount("taken@example.com", "Taken", "secret123");
        PPReferrer.saveReferrer("invite-9");
        Recorder<Map<String, Object>> newbie = new Recorder<>();
        PPReferrer.setOnNewbieListener(newbie);

        Recorder<LoginResult> login = new Recorder<>();
        PPMember.Factory.getInstance().login(host, login);
        PPActivity screen = nextScreen(host);
        screen.findViewById(R.id.pp_btn_pmang).performClick();
        screen.findViewById(R.id.pp_tv_signup).performClick();
        until(() -> screen.getSupportFragmentManager().findFragmentById(R.id.pp_container) instanceof PPSignupFragment);

        View emailWarn = screen.findViewById(R.id.pp_ll_signup_email_warn);
        type(screen, R.id.pp_edit_id, "taken@example.com");
        until(() -> emailWarn.getVisibility() == View.VISIBLE);
        assertEquals("This e-mail already has an account.", ((TextView) screen.findViewById(R.id.pp_tv_email_warn)).getText().toString());
        type(screen, R.id.pp_edit_id, "park@example.com");
        until(() -> emailWarn.getVisibility() == View.GONE);
        type(screen, R.id.pp_edit_pass, "short");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pp_ll_signup_pass_warn).getVisibility());
        type(screen, R.id.pp_edit_pass, "newpass123");
        assertEquals(View.GONE, screen.findViewById(R.id.pp_ll_signup_pass_warn).getVisibility());

        screen.findViewById(R.id.pp_btn_login).performClick();
        PPConfirmDialog terms = (PPConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.pp_pmang_eula_not_check_msg), terms.tvMessage.getText().toString());
        terms.btnPositive.performClick();
        ((CheckBox) screen.findViewById(R.id.pp_cb_all)).setChecked(true);
        assertTrue(((CheckBox) screen.findViewById(R.id.pp_cb_privacy)).isChecked());
        screen.findViewById(R.id.pp_btn_login).performClick();
        finished(host, screen);

        LoginResult result = await(login).value;
        assertEquals("park@example.com", result.getMember().getEmail());
        assertTrue(result.isNewbie());
        assertEquals("invite-9", await(newbie).value.get("referrer"));
        PPReferrer.setOnNewbieListener(null);
    }

    @Test
    public void googleSignInRegistersThenLogsInTheSameUser() throws Exception {
        String idToken = "eyJhbGciOiJub25lIn0." + java.util.Base64.getUrlEncoder().withoutPadding()
                .encodeToString("{\"sub\":\"g-1\"}".getBytes("UTF-8")) + ".";
        long first = 0;
        for (int round = 0; round < 2; round++) {
            Recorder<LoginResult> login = new Recorder<>();
            if (round == 1) {
                // After a logout the login asks again instead of logging in automatically.
                Recorder<Boolean> out = new Recorder<>();
                PPMember.Factory.getInstance().logout(host, out);
                assertTrue(await(out).value);
            }
            PPMember.Factory.getInstance().login(host, login);
            PPActivity welcome = nextScreen(host);
            welcome.findViewById(R.id.pp_btn_google).performClick();
            PPActivity google = nextScreen(welcome);
            Intent signIn = shadowOf(google).getNextStartedActivityForResult().intent;
            shadowOf(google).receiveResult(signIn, Activity.RESULT_OK,
                    new Intent().putExtra("id", "g-1").putExtra("id_token", idToken).putExtra("server_auth_code", "code" + round));
            finished(welcome, google);
            finished(host, welcome);
            if (round == 0) {
                // A new SNS account has agreed to no terms yet.
                PPActivity termsPage = nextScreen(host);
                WebView web = termsPage.findViewById(R.id.pp_webView);
                shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "brareno://policy?link=agree&ad_terms_agree=N&isNight=N");
                finished(host, termsPage);
                first = await(login).value.getMember().getMemberId();
                assertTrue(login.value.isNewbie());
            } else {
                assertEquals("the same user logs in", first, await(login).value.getMember().getMemberId());
            }
        }
    }

    @Test
    public void leavingTheWelcomeScreenCancelsAndEndsTheGame() throws Exception {
        Recorder<LoginResult> login = new Recorder<>();
        PPMember.Factory.getInstance().login(host, login);
        PPActivity welcome = nextScreen(host);
        welcome.onBackPressed();
        ((PPConfirmDialog) ShadowDialog.getLatestDialog()).btnPositive.performClick();
        finished(host, welcome);
        assertTrue(await(login).error instanceof PPCancelException);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        ShadowProcess.clearKilledProcesses();
    }
}
