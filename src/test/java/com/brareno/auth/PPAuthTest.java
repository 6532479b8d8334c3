/*
 * Exercises PPAuthImpl against the platform server. It covers logging in and what survives a reset
 * of the SDK singletons, a rejected token clearing the session, the generic request call with any
 * path and HTTP method, and identity certification through a web screen. certify plays the
 * browser: it fetches the page the screen would load, submits the page's form with typed fields
 * plus hidden ones, and hands the redirect it gets back to the screen's WebViewClient.
 * Certification screens are started from a host activity, and their results come back through
 * ScreensTest.deliver.
 */
package com.brareno.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.brareno.PPActivity;
import com.brareno.R;
import com.brareno.ScreensTest;
import com.brareno.SdkTest;
import com.brareno.auth.internal.PPAuthImpl;
import com.brareno.auth.request.api.model.LoginResult;
import com.brareno.base.PPBase;
import com.brareno.base.dialog.PPConfirmDialog;
import com.brareno.network.api.model.YN;
import com.brareno.network.exception.PPApiException;
import com.tortara.games.casino.plugins.activity.PluginMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.platform.PlatformServer;

public class PPAuthTest extends SdkTest {

    /**
     * Casts the factory's instance to the implementation to reach PPAuthImpl's own methods.
     */
    private PPAuthImpl auth() {
        return (PPAuthImpl) PPAuth.Factory.getInstance();
    }

    /**
     * Calls the SDK's generic request and awaits the recorder until it is answered; token chooses
     * whether the access token goes with the call, as the echo check below shows.
     */
    private Recorder<String> request(String path, String method, Map<String, Object> params, boolean token) throws Exception {
        Recorder<String> got = new Recorder<>();
        PPAuth.Factory.getInstance().request(path, method, params, token, got);
        return await(got);
    }

    @Test
    public void theLoginIsKeptAndARejectedTokenLogsOut() throws Exception {
        PlatformServer.Member lee = server.addMember("lee@example.com", "Lee");
        LoginResult result = login(lee);
        assertTrue(auth().isLogin());
        assertEquals(result.getAccessToken(), auth().getAccessToken());
        assertEquals("Lee", auth().getLoginMember().getNickname());

        // A reset followed by initialize acts like a restart. The login result held in memory is
        // gone, but the token, the last login ids and the member id survive, so they are kept
        // outside the cleared singletons.
        resetSingletons();
        PPBase.Factory.getInstance().initialize(context);
        assertFalse("the login itself lives in memory", auth().isLogin());
        assertEquals(result.getAccessToken(), auth().getAccessToken());
        assertEquals(Collections.singletonList("lee@example.com"), auth().getLastLoginIds());
        assertEquals(lee.memberId, (long) auth().getLastLoginMemberId());

        // The echo path answers with what it received, so finding the token in the reply shows
        // that it was sent.
        String echoed = request("/echo", "GET", null, true).value;
        assertTrue(echoed, echoed.contains("\"access_token\":\"" + result.getAccessToken() + "\""));

        // Clearing the server's sessions invalidates the stored token. The next authorized call
        // fails with result code "120", after which the SDK drops the token and marks the instance
        // as logged out.
        server.sessions.clear();
        Map<String, Object> params = new HashMap<>();
        params.put("referrer", "r");
        assertEquals("120", ((PPApiException) request("/contact/invitations/incoming", "POST", params, true).error).getResultCode());
        assertNull(auth().getAccessToken());
        assertTrue(auth().isInstanceLogout());
    }

    @Test
    public void theGameCallsAnyPathAndGetsTheValueAsJson() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("name", "table-3");
        params.put("seats", 7);
        // The methods are given in mixed case and each reaches the server upper-cased; the integer
        // 7 arrives as the string "7".
        for (String method : Arrays.asList("get", "POST", "put", "DELETE")) {
            String value = request("/echo/item/{name}", method, new HashMap<>(params), false).value;
            assertTrue(value, value.contains("\"method\":\"" + method.toUpperCase() + "\""));
            assertTrue(value, value.contains("\"name\":\"table-3\""));
            assertTrue(value, value.contains("\"seats\":\"7\""));
        }
        // The failure code in the path comes back as the PPApiException's result code.
        assertEquals("153", ((PPApiException) request("/echo/fail/153", "POST", null, false).error).getResultCode());
    }

    /**
     * A browser on the certification page: it loads what the SDK posts, sends the page's form
     * with what the user typed, and goes where the answer sends it, which the SDK's view handles.
     */
    private boolean certify(PPActivity screen, String typed) throws Exception {
        // page fetches the address the web screen would load, posting its form data when it has
        // any.
        String form = page(screen);
        StringBuilder body = new StringBuilder(typed);
        // Each hidden input's name and URL-encoded value are appended after the typed fields, as a
        // browser would submit them.
        Matcher hidden = Pattern.compile("type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(form);
        while (hidden.find()) {
            body.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), "UTF-8"));
        }
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(form);
        assertTrue(form, action.find());
        // Posts the body to the form's action path on the server; the answer is expected to carry
        // a url=... redirect.
        String answer = new String(fetch(server.url(action.group(1)), body.toString().getBytes("UTF-8")), "UTF-8");
        Matcher sent = Pattern.compile("url=([^\"]+)\"").matcher(answer);
        assertTrue(answer, sent.find());
        WebView web = screen.findViewById(R.id.pp_webView);
        // Hands the redirect to the screen's WebViewClient as if the WebView were navigating
        // there; the return value says whether the SDK took over that load.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.url(sent.group(1)));
    }

    @Test
    public void identityCertificationStoresTheCertAndAnswers() throws Exception {
        PlatformServer.Member kim = server.addMember("kim@example.com", "Kim");
        login(kim);
        PluginMainActivity host = Robolectric.buildActivity(PluginMainActivity.class).setup().get();

        Recorder<Object> certified = new Recorder<>();
        // The raw cast lets a Recorder<Object> go where the method expects a differently typed
        // callback.
        auth().openPersonCert(host, "EVENT7", (Recorder) certified);
        Intent start = shadowOf(host).getNextStartedActivity();
        // The default passed here is true, so the assertion passes only if the SDK set appKill to
        // false.
        assertFalse(start.getBooleanExtra("appKill", true));
        PPActivity screen = Robolectric.buildActivity(PPActivity.class, start).setup().get();
        assertEquals(screen.getString(R.string.pp_person_cert), screen.getTitle().toString());
        // With all three fields sent, the server certifies the member.
        assertTrue(certify(screen, "name=Kim&birth=19900101&phone=01012345678"));
        assertNull(ScreensTest.deliver(host, screen, certified).error);
        // The server stores a CI value for the member. The SDK keeps that same value and marks the
        // logged-in member as adult-verified.
        assertTrue(kim.ci, kim.ci.startsWith("CI-"));
        assertEquals(kim.ci, auth().getCertificationInfo());
        assertEquals(YN.Y, auth().getLoginMember().getAdultAuthYn());
        assertFalse(auth().getLoginResult().isRequireAdultAuth());
        assertEquals("the server's next login says so too", "Y", ((Map<?, ?>) server.login(kim).get("person_cert")).get("ci_yn"));

        Recorder<Object> failed = new Recorder<>();
        auth().openPersonCert(host, "EVENT7", (Recorder) failed);
        screen = Robolectric.buildActivity(PPActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // Only the name is sent, so the server's validation message ends up in the PPApiException
        // delivered to the callback.
        certify(screen, "name=Kim");
        PPApiException error = (PPApiException) ScreensTest.deliver(host, screen, failed).error;
        assertTrue(error.getMessage(), error.getMessage().contains("Enter name, birth date and phone."));

        // Leaving a certification that is not mandatory asks first.
        Recorder<Object> later = new Recorder<>();
        auth().openPersonCert(host, "cert", null, null, false, (Recorder) later);
        screen = Robolectric.buildActivity(PPActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // Back does not finish the screen here; it opens the delay confirmation dialog instead.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        PPConfirmDialog ask = (PPConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.pp_person_cert_delay_approve), ask.tvMessage.getText().toString());
        // Confirming the delay ends the screen, and the callback sees success rather than a cancel
        // error.
        ask.btnPositive.performClick();
        assertEquals("[prepare, complete, success]", ScreensTest.deliver(host, screen, later).events.toString());
    }
}
