/*
 * Covers the login welcome screen: signing up with e-mail and a form, Google and Naver sign-ins,
 * and backing out of the screen. Each flow starts with login on the host, takes the welcome screen
 * with nextScreen, acts on it, and hands its result back with finished before the login recorder
 * is awaited. snsLogin shares the SNS steps: it logs out first if needed, answers the provider's
 * screen, and accepts the terms page when one appears. Some recorded state is shared across tests,
 * so the newbie listener and the killed-process record are reset at the end.
 */
package com.brareno.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.brareno.PPActivity;
import com.brareno.R;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.dialog.PPConfirmDialog;
import com.brareno.base.exception.PPCancelException;
import com.brareno.member.fragment.login.PPSignupFragment;
import com.brareno.referrer.PPReferrer;
import com.nhn.android.naverlogin.ui.OAuthLoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.Map;

public class MemberSignupTest extends MemberTestBase {

    @Test
    public void signupChecksTheFormAndTheNewbieIsTold() throws Exception {
        // An existing account, so typing its e-mail must bring up the duplicate warning.
        server.addAccount("taken@example.com", "Taken", "secret123");
        // The saved referrer is handed to the newbie listener when a new account is made.
        PPReferrer.saveReferrer("invite-9");
        Recorder<Map<String, Object>> newbie = new Recorder<>();
        PPReferrer.setOnNewbieListener(newbie);

        Recorder<LoginResult> login = new Recorder<>();
        PPMember.Factory.getInstance().login(host, login);
        PPActivity screen = nextScreen(host);
        // The e-mail login button leads to the login form, and its signup link replaces the form
        // with the signup fragment.
        screen.findViewById(R.id.pp_btn_pmang).performClick();
        screen.findViewById(R.id.pp_tv_signup).performClick();
        until(() -> screen.getSupportFragmentManager().findFragmentById(R.id.pp_container) instanceof PPSignupFragment);

        View emailWarn = screen.findViewById(R.id.pp_ll_signup_email_warn);
        type(screen, R.id.pp_edit_id, "taken@example.com");
        // The e-mail check waits for a server answer, so the test polls; the password check below
        // runs locally, so it is asserted at once.
        until(() -> emailWarn.getVisibility() == View.VISIBLE);
        assertEquals("This e-mail already has an account.", ((TextView) screen.findViewById(R.id.pp_tv_email_warn)).getText().toString());
        type(screen, R.id.pp_edit_id, "park@example.com");
        until(() -> emailWarn.getVisibility() == View.GONE);
        type(screen, R.id.pp_edit_pass, "short");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pp_ll_signup_pass_warn).getVisibility());
        type(screen, R.id.pp_edit_pass, "newpass123");
        assertEquals(View.GONE, screen.findViewById(R.id.pp_ll_signup_pass_warn).getVisibility());

        // Submitting with the terms unchecked is refused with a confirm dialog.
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
        // Completing a new account reports it as newbie and gives the listener the referrer saved
        // earlier.
        assertEquals("invite-9", await(newbie).value.get("referrer"));
        // Clears the listener so that it does not record newbies from later tests.
        PPReferrer.setOnNewbieListener(null);
    }

    /**
     * Logs in with an SNS button of the welcome screen, the provider's screen answered by signIn,
     * and agrees to the terms if asked. After a logout the login asks again instead of logging in
     * automatically.
     */
    private long snsLogin(int button, boolean newAccount, java.util.function.Consumer<PPActivity> signIn) throws Exception {
        // Logging out first makes every round go through the provider's screen, since a session
        // still logged in would skip it.
        if (com.brareno.auth.PPAuth.Factory.getInstance().isLogin()) {
            Recorder<Boolean> out = new Recorder<>();
            PPMember.Factory.getInstance().logout(host, out);
            assertTrue(await(out).value);
        }
        Recorder<LoginResult> login = new Recorder<>();
        PPMember.Factory.getInstance().login(host, login);
        PPActivity welcome = nextScreen(host);
        welcome.findViewById(button).performClick();
        PPActivity provider = nextScreen(welcome);
        signIn.accept(provider);
        finished(welcome, provider);
        finished(host, welcome);
        // The device's first account has agreed to no terms yet.
        until(() -> login.done() || shadowOf(host).peekNextStartedActivityForResult() != null);
        if (!login.done()) {
            PPActivity termsPage = nextScreen(host);
            WebView web = termsPage.findViewById(R.id.pp_webView);
            // The terms page is accepted by sending its web client the agree link, as the page
            // itself would when the user agrees.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "brareno://policy?link=agree&ad_terms_agree=N&isNight=N");
            finished(host, termsPage);
        }
        assertEquals(newAccount, await(login).value.isNewbie());
        // The member id lets callers compare whether two sign-ins reached the same account.
        return login.value.getMember().getMemberId();
    }

    @Test
    public void googleSignInRegistersThenLogsInTheSameUser() throws Exception {
        long[] ids = new long[2];
        for (int round = 0; round < 2; round++) {
            // Each sign-in brings a new id token for the same user.
            String idToken = "eyJhbGciOiJub25lIn0." + java.util.Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(("{\"sub\":\"g-1\",\"iat\":" + round + "}").getBytes("UTF-8")) + ".";
            String code = "code" + round;
            // Only round 0 should make a new account; round 1 logs the same user back in.
            ids[round] = snsLogin(R.id.pp_btn_google, round == 0, google -> shadowOf(google).receiveResult(
                    shadowOf(google).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra("id", "g-1").putExtra("id_token", idToken).putExtra("server_auth_code", code)));
        }
        assertEquals("the same user logs in", ids[0], ids[1]);
    }

    @Test
    public void naverUsersComeBackToTheirOwnAccounts() throws Exception {
        // nv-1 signs in twice and then nv-2; so a new account is expected in rounds 0 and 2, not
        // in round 1.
        String[] users = {"nv-1", "nv-1", "nv-2"};
        long[] ids = new long[users.length];
        for (int i = 0; i < users.length; i++) {
            String user = users[i];
            ids[i] = snsLogin(R.id.pp_btn_naver, i != 1, naver -> {
                Intent screen = shadowOf(naver).getNextStartedActivityForResult().intent;
                // The intent started by the SDK builds the provider's login activity, whose edit
                // field and button1 stand for typing the user and signing in.
                OAuthLoginActivity login = Robolectric.buildActivity(OAuthLoginActivity.class, screen).setup().get();
                ((EditText) login.findViewById(android.R.id.edit)).setText(user);
                login.findViewById(android.R.id.button1).performClick();
            });
        }
        assertEquals("the same user logs in", ids[0], ids[1]);
        assertNotEquals("another user has another account", ids[0], ids[2]);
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
        // The killed-process record is cleared so that it does not carry over into other tests.
        ShadowProcess.clearKilledProcesses();
    }
}
