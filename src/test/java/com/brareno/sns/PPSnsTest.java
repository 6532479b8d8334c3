/*
 * Tests SNS login and logout for Google, Facebook and Naver as a game would start them from its
 * PluginMainActivity host. loginSns launches a PPActivity, the test builds that screen from the
 * started intent, answers the provider screen it opened, and ScreensTest.deliver hands the
 * finished screen's result to the host and the recorder. Provider names are passed in mixed case
 * ("Google", "google", "FACEBOOK") and all are accepted. The Facebook current token is cleared
 * before each test, since a valid one makes the login answer without any screen.
 */
package com.brareno.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.brareno.PPActivity;
import com.brareno.ScreensTest;
import com.brareno.SdkTest;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.sns.exception.PPSnsException;
import com.brareno.sns.model.SnsLoginInfo;
import com.brareno.sns.model.SnsProvider;
import com.facebook.AccessToken;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.ui.OAuthLoginActivity;
import com.tortara.games.casino.plugins.activity.PluginMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class PPSnsTest extends SdkTest {

    private PluginMainActivity host;

    @Before
    public void startHost() {
        host = Robolectric.buildActivity(PluginMainActivity.class).setup().get();
        // A token left by an earlier test would make the Facebook login finish at once.
        AccessToken.setCurrentAccessToken(null);
    }

    /** Opens the provider's screen and returns it with the provider's own screen it started. */
    private PPActivity open(String provider, Recorder<Object> callback) {
        PPSns.loginSns(host, provider, (Recorder) callback);
        // The screen is built from the intent loginSns started, so it runs with that intent's
        // extras.
        return Robolectric.buildActivity(PPActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    @Test
    public void googleSignInAnswersTheAccountAndSignsOut() throws Exception {
        Recorder<Object> signedIn = new Recorder<>();
        PPActivity screen = open("Google", signedIn);
        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        // The sign-in request carries the server client id, which comes back as the provider id
        // below.
        assertEquals("1001-baccarat.apps.googleusercontent.com", signIn.intent.getStringExtra("server_client_id"));
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("id", "g-42").putExtra("id_token", "id-token-42").putExtra("server_auth_code", "code-42"));
        SnsLoginInfo info = (SnsLoginInfo) ScreensTest.deliver(host, screen, signedIn).value;
        assertEquals(SnsProvider.GOOGLE, info.getProvider());
        assertEquals("1001-baccarat.apps.googleusercontent.com", info.getProviderId());
        assertEquals("g-42", info.getId());
        assertEquals("id-token-42", info.getAccessToken());
        assertEquals("code-42", info.getAuthCode());
        // The provider is cached under its lowercase name whatever case was requested.
        assertEquals("google", PPDataCacheManager.getString(PPSns.KEY_SNS_OAUTH_PROVIDER, null));

        Recorder<Void> signedOut = new Recorder<>();
        PPSns.logoutSns(host, (Recorder) signedOut);
        PPActivity logout = Robolectric.buildActivity(PPActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // Logout reports no error and clears the cached provider access token.
        assertNull(ScreensTest.deliver(host, logout, (Recorder) signedOut).error);
        assertNull(PPDataCacheManager.getString(PPSns.KEY_SNS_OAUTH_PROVIDER_ACCESS_TOKEN, null));

        Recorder<Object> cancelled = new Recorder<>();
        screen = open("google", cancelled);
        // A cancelled result with no data ends as a PPCancelException.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(ScreensTest.deliver(host, screen, cancelled).error instanceof PPCancelException);
    }

    @Test
    public void facebookAndNaverSignInsAnswerTheirUser() throws Exception {
        Recorder<Object> facebook = new Recorder<>();
        PPActivity screen = open("facebook", facebook);
        ShadowActivity.IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
        // The Facebook login request carries the application id.
        assertEquals("100100100", login.intent.getStringExtra("application_id"));
        shadowOf(screen).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("user_id", "fb-7").putExtra("token", "fb-token"));
        SnsLoginInfo info = (SnsLoginInfo) ScreensTest.deliver(host, screen, facebook).value;
        assertEquals("fb-7", info.getId());
        assertEquals("fb-token", info.getAccessToken());

        Recorder<Object> failed = new Recorder<>();
        screen = open("FACEBOOK", failed);
        // The first login left a current token, so this screen finishes without a login and
        // answers that token's user, fb-7.
        assertTrue("the current token is reused", screen.isFinishing());
        ScreensTest.deliver(host, screen, failed);
        assertEquals("fb-7", ((SnsLoginInfo) failed.value).getId());
        // A token that expired one second ago is not reused, so a new login screen is started.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-old", "100100100", "fb-7", new java.util.Date(System.currentTimeMillis() - 1000)));
        screen = open("facebook", new Recorder<>());
        assertFalse("an expired token asks for a new login", screen.isFinishing());
        assertNotNull(shadowOf(screen).getNextStartedActivityForResult());

        Recorder<Object> naver = new Recorder<>();
        screen = open("naver", naver);
        OAuthLoginActivity naverScreen = Robolectric.buildActivity(OAuthLoginActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        ((EditText) naverScreen.findViewById(android.R.id.edit)).setText("nv-9");
        naverScreen.findViewById(android.R.id.button1).performClick();
        // Up to 200 rounds of looper work and 10 ms sleeps, until the screen finishes with the
        // Naver answer.
        for (int i = 0; i < 200 && !screen.isFinishing(); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        info = (SnsLoginInfo) ScreensTest.deliver(host, screen, naver).value;
        assertEquals("nv-9", info.getId());
        // The access token handed back is the one the Naver OAuthLogin instance holds.
        assertEquals(OAuthLogin.getInstance().getAccessToken(context), info.getAccessToken());

        Recorder<Object> refused = new Recorder<>();
        screen = open("naver", refused);
        naverScreen = Robolectric.buildActivity(OAuthLoginActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        // Submitting with no id typed fails with a PPSnsException naming the missing id.
        naverScreen.findViewById(android.R.id.button1).performClick();
        PPSnsException error = (PPSnsException) ScreensTest.deliver(host, screen, refused).error;
        assertTrue(error.getMessage(), error.getMessage().contains("no Naver id entered"));
    }
}
