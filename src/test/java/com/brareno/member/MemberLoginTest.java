/*
 * Tests PPMember login flows: auto login, guest and email login from the welcome screen, a captcha
 * after failed passwords, and linking an account registered in another app. emailLogin() opens the
 * login screen, picks the email option, submits the shared password and returns the member id.
 * Push token registration, the captcha image and fragment swaps finish asynchronously, so those
 * steps wait with until().
 */
package com.brareno.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brareno.PPActivity;
import com.brareno.R;
import com.brareno.auth.PPAuth;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.dialog.PPConfirmDialog;
import com.brareno.member.fragment.PPMergeConfirmFragment;
import com.brareno.member.fragment.login.PPLoginCaptchaFragment;
import com.brareno.network.api.model.YN;
import com.brareno.network.exception.PPApiException;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.platform.PlatformServer;

public class MemberLoginTest extends MemberTestBase {

    /**
     * The cast throws ClassCastException unless the latest dialog is a PPConfirmDialog.
     */
    private PPConfirmDialog latestDialog() {
        return (PPConfirmDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void autoLoginNeedsAKnownDeviceThenGoesWithoutScreens() throws Exception {
        Recorder<LoginResult> first = new Recorder<>();
        PPMember.Factory.getInstance().autoLogin(host, first);
        // The error is read without await, so an unknown device fails before autoLogin returns.
        assertEquals("110", ((PPApiException) first.error).getResultCode());

        // A device with no account gets a guest through the welcome screen's plain login.
        Recorder<LoginResult> login = new Recorder<>();
        PPMember.Factory.getInstance().login(host, login);
        PPActivity welcome = nextScreen(host);
        // Finishing the welcome screen with RESULT_OK takes the plain path, which gives the device
        // a guest.
        welcome.setResult(android.app.Activity.RESULT_OK);
        welcome.finish();
        finished(host, welcome);
        // The guest has agreed to nothing yet: the terms page comes next.
        PPActivity terms = nextScreen(host);
        android.webkit.WebView web = terms.findViewById(R.id.pp_webView);
        // Agrees with advertising consent but without night consent.
        org.robolectric.Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "brareno://policy?link=agree&ad_terms_agree=Y&isNight=N");
        finished(host, terms);
        assertEquals(YN.Y, await(login).value.getMember().getAnonymousYn());

        Recorder<LoginResult> again = new Recorder<>();
        PPMember.Factory.getInstance().autoLogin(host, again);
        // The device is now known, so auto login returns the same member and stores its token.
        assertEquals(login.value.getMember().getMemberId(), await(again).value.getMember().getMemberId());
        assertEquals(again.value.getAccessToken(), PPAuth.Factory.getInstance().getAccessToken());
    }

    private long emailLogin(String email) throws Exception {
        Recorder<LoginResult> login = new Recorder<>();
        PPMember.Factory.getInstance().login(host, login);
        PPActivity screen = nextScreen(host);
        screen.findViewById(R.id.pp_btn_pmang).performClick();
        logIn(screen, email, "secret123");
        finished(host, screen);
        return await(login).value.getMember().getMemberId();
    }

    @Test
    public void afterAMemberSwitchTheNextMemberGetsThePushTokenAndTheAutoLogin() throws Exception {
        PlatformServer.Member hana = server.addAccount("hana@example.com", "Hana", "secret123");
        PlatformServer.Member omar = server.addAccount("omar@example.com", "Omar", "secret123");
        emailLogin("hana@example.com");
        // The push token is registered to the first member; the next wait requires the SDK's own
        // cache to hold it too.
        until(() -> hana.pushTokens.size() == 1);
        // The registration ends on the SDK's side, when it stores the token the server took.
        until(() -> com.brareno.base.manager.PPDataCacheManager.getString("pp_push_token", null) != null);
        Recorder<Boolean> out = new Recorder<>();
        PPMember.Factory.getInstance().logout(host, out);
        assertTrue(await(out).value);
        emailLogin("omar@example.com");
        // After the switch, the second member receives the same push tokens.
        until(() -> omar.pushTokens.equals(hana.pushTokens));

        // After a restart the auto login answers the member who logged in last.
        resetSingletons();
        com.brareno.base.PPBase.Factory.getInstance().initialize(context);
        Recorder<LoginResult> auto = new Recorder<>();
        PPMember.Factory.getInstance().autoLogin(host, auto);
        assertEquals(omar.memberId, await(auto).value.getMember().getMemberId());
    }

    @Test
    public void emailLoginAsksForACaptchaAfterWrongPasswords() throws Exception {
        server.addAccount("lee+vip@example.com", "Lee", "secret123");
        Recorder<LoginResult> login = new Recorder<>();
        PPMember.Factory.getInstance().login(host, login);
        PPActivity screen = nextScreen(host);
        screen.findViewById(R.id.pp_btn_pmang).performClick();

        // The first two wrong passwords each show the error dialog; the third switches the screen
        // to the captcha fragment.
        for (int i = 1; i <= 2; i++) {
            logIn(screen, "lee+vip@example.com", "wrong" + i);
            until(() -> ShadowDialog.getLatestDialog() instanceof PPConfirmDialog && ShadowDialog.getLatestDialog().isShowing());
            assertEquals("The password is not correct.", latestDialog().tvMessage.getText().toString());
            latestDialog().btnPositive.performClick();
        }
        logIn(screen, "lee+vip@example.com", "wrong3");
        until(() -> screen.getSupportFragmentManager().findFragmentById(R.id.pp_container) instanceof PPLoginCaptchaFragment);
        // The user reads the characters in the picture once it shows.
        until(() -> ((android.widget.ImageView) screen.findViewById(R.id.pp_iv_captchar)).getDrawable() != null);
        // The answer is the captcha the stub server generated for this email.
        type(screen, R.id.pp_edit_captcha, server.captchas.get("lee+vip@example.com"));
        logIn(screen, "lee+vip@example.com", "secret123");
        finished(host, screen);

        LoginResult result = await(login).value;
        assertEquals("lee+vip@example.com", result.getMember().getEmail());
        assertTrue(PPAuth.Factory.getInstance().isLogin());
        assertTrue("the welcome toast", ShadowToast.shownToastCount() > 0);
    }

    @Test
    public void anAccountOfOtherGamesIsLinkedAfterConfirming() throws Exception {
        PlatformServer.Member kim = server.addAccount("kim@example.com", "Kim", "secret123");
        // A second app is registered and the account is made a member of it; the account is not
        // yet in this app, so login stops at the merge confirmation.
        server.addApp(2002, "k2", "s2", "Poker");
        kim.apps.add(2002L);
        Recorder<LoginResult> login = new Recorder<>();
        PPMember.Factory.getInstance().login(host, login);
        PPActivity screen = nextScreen(host);
        screen.findViewById(R.id.pp_btn_pmang).performClick();
        logIn(screen, "kim@example.com", "secret123");
        until(() -> screen.getSupportFragmentManager().findFragmentById(R.id.pp_container) instanceof PPMergeConfirmFragment);
        assertEquals(screen.getString(R.string.pp_merge_confirm_guide1, "Kim"),
                ((android.widget.TextView) screen.findViewById(R.id.pp_tv_merge_confirm1)).getText().toString());
        screen.findViewById(R.id.pp_btn_confirm).performClick();
        finished(host, screen);
        assertEquals(kim.memberId, await(login).value.getMember().getMemberId());
        // Confirming adds this app to the account, and the login completes with no fail event.
        assertTrue(kim.apps.contains(APP_ID));
        assertFalse(login.events.contains("fail"));
    }
}
