/*
 * Tests the PPGlobal login entry points and the PPExternal and PPTracking calls against the stub
 * server. Each call reports through a Recorder. ok() awaits a login and checks that PPAuth now
 * holds the same access token, so every accepted login also proves the session was stored. The
 * tests chain state: the session left by one step is the one the next call acts on. Revoke, logout
 * and unregister each end that session.
 */
package com.brareno.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.brareno.PPActivity;
import com.brareno.analytics.PPTracking;
import com.brareno.auth.PPAuth;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.util.PPSecureUtil;
import com.brareno.device.PPDevice;
import com.brareno.external.PPExternal;
import com.brareno.external.PPExternalConfig;
import com.brareno.member.MemberTestBase;
import com.brareno.network.api.model.YN;
import com.brareno.network.exception.PPApiException;

import org.junit.Test;

import stubs.platform.PlatformServer;

public class PPGlobalTest extends MemberTestBase {

    private PPGlobal global() {
        return PPGlobal.Factory.getInstance();
    }

    /**
     * Awaits the recorder and fails unless the returned access token equals the one PPAuth now
     * holds; the assertion message names this stored-login rule.
     */
    private LoginResult ok(Recorder<LoginResult> login) throws InterruptedException {
        LoginResult result = await(login).value;
        assertEquals("the login is stored", result.getAccessToken(), PPAuth.Factory.getInstance().getAccessToken());
        return result;
    }

    @Test
    public void guestTokenAndChosenMemberLogins() throws Exception {
        // A device with no login history is offered guest login.
        assertTrue(global().isAvailableGuestLogin());
        Recorder<LoginResult> guest = new Recorder<>();
        global().loginByGuest(host, guest);
        LoginResult first = ok(guest);
        assertEquals(YN.Y, first.getMember().getAnonymousYn());
        Recorder<LoginResult> sameGuest = new Recorder<>();
        global().loginByGuest(host, sameGuest);
        // A second guest login on the same device resolves to the same member id instead of
        // creating another guest.
        assertEquals("same device, same guest", first.getMember().getMemberId(), ok(sameGuest).getMember().getMemberId());

        Recorder<LoginResult> kept = new Recorder<>();
        global().loginByAccessToken(host, first.getAccessToken(), kept);
        assertEquals(first.getMember().getMemberId(), ok(kept).getMember().getMemberId());
        Recorder<LoginResult> forged = new Recorder<>();
        // A token the server never issued fails with an API exception carrying result code "120".
        global().loginByAccessToken(host, "not-issued", forged);
        assertEquals("120", ((PPApiException) await(forged).error).getResultCode());

        PlatformServer.Member kim = server.addAccount("kim@example.com", "Kim", "secret123");
        PlatformServer.Member kim2 = server.addAccount("kim2@example.com", "Kim2", "secret123");
        PlatformServer.Member stranger = server.addAccount("x@example.com", "X", "secret123");
        // The first two accounts share one CI value; the third has none, so it is outside that
        // group.
        kim.ci = "CI-K";
        kim2.ci = "CI-K";
        login(kim);
        Recorder<LoginResult> chosen = new Recorder<>();
        // Switching to another account with the same CI needs no password and returns that
        // account.
        global().loginByMemberChoice(host, kim2.memberId, chosen);
        assertEquals(kim2.memberId, ok(chosen).getMember().getMemberId());
        // Once an account has logged in on the device, guest login is no longer offered.
        assertFalse("an account has logged in here", global().isAvailableGuestLogin());
        Recorder<LoginResult> notMine = new Recorder<>();
        global().loginByMemberChoice(host, stranger.memberId, notMine);
        // Choosing a member outside the logged-in member's CI group fails with result code "110".
        assertEquals("110", ((PPApiException) await(notMine).error).getResultCode());
    }

    @Test
    public void snsLoginsAndTheSessionsEnd() throws Exception {
        Recorder<LoginResult> withUi = new Recorder<>();
        // Without a provider token, an SNS login opens a screen that starts the provider login for
        // a result; the test answers it with a user id and token as the provider would.
        global().loginBySns(host, "facebook", withUi);
        PPActivity facebook = nextScreen(host);
        Intent login = shadowOf(facebook).getNextStartedActivityForResult().intent;
        shadowOf(facebook).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("user_id", "fb-1").putExtra("token", "fb-token-1"));
        finished(host, facebook);
        long registered = ok(withUi).getMember().getMemberId();

        Recorder<LoginResult> withToken = new Recorder<>();
        // With the token passed in, no screen opens, and the same provider token resolves to the
        // member registered above.
        global().loginBySns(host, "facebook", "fb-token-1", withToken);
        assertEquals("the provider token finds the same member", registered, ok(withToken).getMember().getMemberId());

        Recorder<Boolean> revoked = new Recorder<>();
        global().revoke(revoked);
        assertTrue(await(revoked).value);
        // Revoke clears the member's provider links on the server and the local access token.
        assertTrue(server.members.get(registered).sns.isEmpty());
        assertNull(PPAuth.Factory.getInstance().getAccessToken());

        // The device's account takes the provider again (SSO).
        Recorder<LoginResult> again = new Recorder<>();
        // After the revoke, the device's account takes the provider link again instead of a new
        // member being made.
        global().loginBySns(host, "facebook", "fb-token-1", again);
        assertEquals(registered, ok(again).getMember().getMemberId());
        assertTrue(server.members.get(registered).sns.containsKey("facebook"));
        Recorder<Boolean> out = new Recorder<>();
        global().logout(host, out);
        // Logout opens a screen that must be finished before its callback completes.
        finished(host, nextScreen(host));
        assertTrue(await(out).value);
        assertFalse(PPAuth.Factory.getInstance().isLogin());
        // Logout also clears the current token held by the Facebook SDK.
        assertNull("signed out of Facebook too", com.facebook.AccessToken.getCurrentAccessToken());
        Recorder<Boolean> notLoggedIn = new Recorder<>();
        global().unregister(notLoggedIn);
        // With no session, unregister fails with result code "120".
        assertEquals("120", ((PPApiException) await(notLoggedIn).error).getResultCode());

        Recorder<LoginResult> auto = new Recorder<>();
        // autoLogin restores the device's member without any screen; the unregister that follows
        // deletes that member on the server.
        global().autoLogin(host, auto);
        long device = ok(auto).getMember().getMemberId();
        Recorder<Boolean> unregistered = new Recorder<>();
        global().unregister(unregistered);
        assertTrue(await(unregistered).value);
        assertFalse(server.members.containsKey(device));
    }

    @Test
    public void externalSessionsAndTracking() throws Exception {
        Recorder<LoginResult> login = new Recorder<>();
        // External login takes a provider key, user id and token; the two nulls are optional
        // arguments this test leaves unset.
        PPExternal.Factory.getInstance().login(host, "band_id", "band-user-5", "band-token", null, null, login);
        LoginResult result = ok(login);
        assertEquals("EXTERN", result.getMember().getRegPath());
        // The device udid becomes the MD5 of provider key, app id and user id joined in that
        // order, so the same external user on the same app always gets the same udid.
        assertEquals(PPSecureUtil.getMd5("band_id" + APP_ID + "band-user-5"), PPDevice.Factory.getInstance().getUdid());

        Recorder<Boolean> out = new Recorder<>();
        // The key here is written differently from the one used at login, and logout still
        // succeeds and clears the external session id.
        PPExternal.Factory.getInstance().logout(host, "BAND", out);
        assertTrue(await(out).value);
        assertNull(PPExternalConfig.getSessionId());

        Recorder<LoginResult> again = new Recorder<>();
        PPExternal.Factory.getInstance().login(host, "BAND", "band-user-5", "band-token", null, null, again);
        // Logging in with this key returns the first login's member id, so it reaches the same
        // platform user.
        assertEquals("the same platform user", result.getMember().getMemberId(), ok(again).getMember().getMemberId());
        Recorder<Boolean> revoked = new Recorder<>();
        PPExternal.Factory.getInstance().revoke("BAND", revoked);
        assertTrue(await(revoked).value);
        // Revoke also leaves no external session id.
        assertNull(PPExternalConfig.getSessionId());
        Recorder<LoginResult> third = new Recorder<>();
        PPExternal.Factory.getInstance().login(host, "kakao", "k-1", "k-token", null, null, third);
        ok(third);
        Recorder<Boolean> unregistered = new Recorder<>();
        PPExternal.Factory.getInstance().unregister(host, "kakao", unregistered);
        assertTrue(await(unregistered).value);
        Recorder<LoginResult> unknown = new Recorder<>();
        PPExternal.Factory.getInstance().login(host, "myspace", "u", "t", null, null, unknown);
        // A provider key the SDK does not support ends in an error.
        assertTrue(unknown.error != null);

        // The event is sent asynchronously; the server records it as category/action together with
        // the device udid.
        PPTracking.Factory.getInstance().logTrackingEvent(host, "table", "bet_banker");
        until(() -> !server.trackingEvents.isEmpty());
        assertEquals("table/bet_banker from " + PPDevice.Factory.getInstance().getUdid(), server.trackingEvents.get(0));
    }
}
