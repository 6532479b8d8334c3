/*
 * Tests the Unity-facing facade from the game's side: a PPFacadeDirect is created and initialised,
 * setProperties points the DEV server at the stub server, and every answer is read back from
 * UnityPlayer.messages. Answers to a call are sent under the TO_GAME prefix as request id, method,
 * part number, part count and body, separated by pipes, and reply joins the parts once all have
 * come. Calls that need a screen go through a PPFacadeWrapper, which starts a PPUnityActivity from
 * the game's activity to run the command. The tests cover logins, external provider links, terms,
 * push and badge, purchases, raw server requests, permissions, message splitting and CachedWWW.
 */
package com.brareno.unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.StandInBillingService;
import com.brareno.PPActivity;
import com.brareno.PPSdk;
import com.brareno.auth.PPAuth;
import com.brareno.base.exception.PPException;
import com.brareno.member.MemberTestBase;
import com.brareno.network.model.PPApiServer;
import com.brareno.push.PPPushService;
import com.brareno.unity.callback.PPUnityCallback;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import stubs.platform.PlatformServer;

/**
 * The game's side: one facade made as Unity makes it, its methods called as Unity calls them, and
 * the answers read where Unity gets them (BrareNo/OnEvent2 on the UnityPlayer stand-in).
 */
public class PPFacadeTest extends MemberTestBase {
    /**
     * Prefix of every answer to the game; the rest of a message is
     * requestId|method|part|count|body.
     */
    private static final String TO_GAME = "BrareNo/OnEvent2/";
    private PPFacadeDirect game;
    private PlatformServer.Member lee;

    @Before
    public void startGame() throws Exception {
        // The message list is static, so answers from an earlier test with the same request id
        // would otherwise be joined with this test's answers.
        UnityPlayer.messages.clear();
        // An unusable DEV address first, so the setup test can show that setProperties replaced it
        // with the stub server's address.
        PPApiServer.DEV.setAddress("unset.invalid");
        game = new PPFacadeDirect();
        game.initialize(null);
        game.setProperties("{\"target_server\":\"DEV\",\"develop_env_api_server_address\":\"" + server.address()
                + "\",\"develop_env_web_server_address\":\"" + server.address() + "\"}");
        // The config names a fixed DEV static host; the setting points it at this machine.
        PPApiServer.DEV.setStaticAddress(server.address());
        lee = server.addAccount("lee@example.com", "Lee", "secret123");
    }

    /** The body Unity got for the request under that method, its parts joined, once all came. */
    private static String reply(String requestId, String method) throws InterruptedException {
        String[] body = new String[1];
        // Polls until joined finds every part of the body.
        until(() -> (body[0] = joined(TO_GAME + requestId + "|" + method + "|")) != null);
        return body[0];
    }

    /**
     * Walks every message under the head and splits the rest at its first two pipes only, so pipes
     * in the body survive; e.g. "1|3|abc" is part 1 of 3 with body "abc". Parts must arrive
     * numbered 1, 2, 3 in order, and the body is returned only when the parts seen equal the
     * announced count, otherwise null.
     */
    private static String joined(String head) {
        List<String> parts = new ArrayList<>();
        int count = -1;
        // Holds the list's lock while walking it.
        synchronized (UnityPlayer.messages) {
            for (String message : UnityPlayer.messages) {
                if (message.startsWith(head)) {
                    String[] fields = message.substring(head.length()).split("\\|", 3);
                    assertEquals("parts come in order", parts.size() + 1, Integer.parseInt(fields[0]));
                    count = Integer.parseInt(fields[1]);
                    parts.add(fields[2]);
                }
            }
        }
        return parts.size() > 0 && parts.size() == count ? String.join("", parts) : null;
    }

    private static long memberId(String login) {
        // Reads value.member.member_id from a login answer to tell one linked member from another.
        return JsonParser.parseString(login).getAsJsonObject().getAsJsonObject("value").getAsJsonObject("member").get("member_id").getAsLong();
    }

    private static String ok(String value) {
        // The exact success shape, spaces included, so whole-string comparisons against replies
        // match byte for byte.
        return "{\"response_code\":0, \"value\": " + value + "}";
    }

    /** The PPUnityActivity the wrapper started from the game's activity. */
    private PPUnityActivity started() {
        // The wrapper started the activity from the host; building it with that intent runs the
        // command it carries.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(PPUnityActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PPUnityActivity.class, intent).setup().get();
    }

    @Test
    public void setupPointsTheSdkAtTheServerAndListensUnderMain() throws Exception {
        // initialize must have set the SDK's private static flag, read by reflection.
        assertTrue((Boolean) ReflectionHelpers.getStaticField(PPSdk.class, "initialized"));
        assertEquals(server.address(), PPApiServer.DEV.getAddress());
        Bundle push = new Bundle();
        push.putString("message", "{\"id\":5,\"type\":\"event\",\"title\":\"Bonus\",\"content\":\"Free chips\"}");
        Robolectric.setupService(PPPushService.class).onMessageReceived(new RemoteMessage(push));
        // Pushes go to the game under the request id "main"; the value is a quoted string holding
        // the push JSON.
        String received = reply("main", "onPushReceived");
        assertTrue(received, received.startsWith("{\"response_code\":0, \"value\": \"") && received.contains("Free chips"));
    }

    @Test
    public void memberCallsAnswerUnderTheirRequestIds() throws Exception {
        game.autoLogin("a1");
        // With no account on the device, autoLogin fails with response code 300.
        assertEquals("no account on this device yet", 300,
                JsonParser.parseString(reply("a1", "onFail")).getAsJsonObject().get("response_code").getAsInt());
        login(lee);
        game.getProfileAll("p1");
        assertTrue(reply("p1", "onSuccess").contains("\"nickname\":\"Lee\""));
        game.getProfile("nickname", "p2");
        // A single profile field is answered with a profile_type key beside value.
        assertEquals("{\"response_code\":0, \"value\": {\"nickname\":\"Lee\"}, \"profile_type\":\"nickname\"}", reply("p2", "onSuccess"));
        game.logout("o1");
        assertEquals(ok("true"), reply("o1", "onSuccess"));
        assertFalse(PPAuth.Factory.getInstance().isLogin());
    }

    @Test
    public void guestAndExternalSessions() throws Exception {
        assertTrue(game.isAvailableGuestLogin());
        game.loginByGuest("g1");
        // The game asks for the push token while the login registers it: both are the same.
        game.getPushToken("t1");
        assertTrue(reply("g1", "onSuccess").contains("\"anonymous_yn\":\"Y\""));
        // The only guest on the server, found through the guests map.
        PlatformServer.Member guest = server.members.get(server.guests.values().iterator().next());
        until(() -> guest.pushTokens.size() == 1);
        assertEquals(ok("\"" + guest.pushTokens.iterator().next() + "\""), reply("t1", "onSuccess"));
        game.unregisterBySNS("g2");
        assertEquals(ok("true"), reply("g2", "onSuccess"));

        game.loginByExternProvider("e1", "band_id", "band-user-5", "band-token", null, null);
        long linked = memberId(reply("e1", "onSuccess"));
        // A revoked link is gone: the platform's next login makes a new one.
        game.revokeMemberByExternProvider("e2", "band_id");
        assertEquals(ok("true"), reply("e2", "onSuccess"));
        game.loginByExternProvider("e3", "band_id", "band-user-5", "band-token", null, null);
        assertNotEquals(linked, memberId(reply("e3", "onSuccess")));
        game.logoutByExternProvider("e4", "band_id");
        assertEquals(ok("true"), reply("e4", "onSuccess"));
        assertFalse(PPAuth.Factory.getInstance().isLogin());
    }

    @Test
    public void termsMaintenanceAndTheCustomerCenterInItsOwnHost() throws Exception {
        login(lee);
        // Ad terms accepted, night ads refused; the member's server terms and the facade's flag
        // are awaited together.
        game.setAdvertisePolicy(true, false);
        until(() -> "Y".equals(lee.terms.get("ad_terms")) && game.isAdvertiseTerm());
        assertFalse(game.isAdvertiseNightTerm());
        game.checkMaintenanceBanner("m1");
        // No maintenance banner is answered as null.
        assertEquals(ok("null"), reply("m1", "onSuccess"));

        // A new wrapper, not the game's facade: the customer center runs in a PPUnityActivity
        // which opens the help PPActivity; backing out ends both, and the reply comes after the
        // host is finishing.
        new PPFacadeWrapper().openCustomerCenter("payment", "w1");
        PPUnityActivity unity = started();
        PPActivity help = nextScreen(unity);
        help.onBackPressed();
        finished(unity, help);
        assertEquals(ok("null"), reply("w1", "onSuccess"));
        assertTrue("the host closed before the reply", unity.isFinishing());
    }

    @Test
    public void pushAlarmsAndTheBadge() throws Exception {
        game.setLocalPushAllow(false);
        assertFalse(game.isLocalPushAllow());
        game.setLocalPushAllow(true);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        game.registerAlarm(3, 60000, "{\"type\":\"event\",\"title\":\"Bonus\",\"content\":\"Free chips\"}");
        // The alarm carries the push id 3 as its push_id extra.
        assertEquals(3, shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent().getIntExtra("push_id", 0));
        game.cancelAlarm(3);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        game.setBadgeCount(4, 0);
        assertEquals(4, game.getBadgeCount());
        game.getPushToken("t1");
        // The token arrives as a quoted string, so the reply ends with the token's fixed suffix, a
        // quote and a brace.
        assertTrue(reply("t1", "onSuccess").endsWith(":100100100100\"}"));
        assertNull(game.getPushClickInfo());
    }

    @Test
    public void aPaidPurchaseIsFinishedAndNothingIsLeftToRetry() throws Exception {
        StandInBillingService billing = new StandInBillingService(context);
        // The Play billing bind intent is answered with the billing service object made above.
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
        server.items.put("chips_100", new Object[]{1200L, "inapp"});
        login(lee);
        // The next buy on the billing object succeeds.
        billing.payNextBuy();
        game.purchase("chips_100", true, "b1");
        PPActivity store = nextScreen(host);
        until(() -> shadowOf(store).getLastIntentSenderRequest() != null);
        // The buy result goes back under the request code of the IntentSender the store screen
        // launched.
        result(store, shadowOf(store).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, billing.buyResult());
        finished(host, store);
        String paid = reply("b1", "onSuccess");
        assertTrue(paid, paid.contains("\"chips_100\""));
        // The pay_id from the answer is what finishPurchase takes.
        String payId = JsonParser.parseString(paid).getAsJsonObject().getAsJsonObject("value").get("pay_id").getAsString();

        game.finishPurchase(payId, "b2");
        assertEquals(ok("true"), reply("b2", "onSuccess"));
        game.retryUnfinishedPurchase("b3");
        // A finished purchase leaves an empty list to retry.
        assertEquals(ok("[]"), reply("b3", "onSuccess"));
    }

    @Test
    public void serverCallsPermissionsDeviceAndTracking() throws Exception {
        // The echo answer holds the sent fields as strings, so room 7 comes back as "7", and ends
        // with the path.
        game.request("/echo", "{\"room\":7}", "post", false, null, "r1");
        String echo = reply("r1", "onSuccess");
        assertTrue(echo, echo.contains("\"room\":\"7\"") && echo.endsWith(",\"path\":\"/echo\"}"));
        game.request("/echo/fail/301", "{}", "get", false, null, "r2");
        // The fail path answers with the given status, so the failure message names 301.
        assertTrue(reply("r2", "onFail").contains("Failed with 301"));

        assertFalse(game.hasPermission(Manifest.permission.CAMERA));
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(game.hasPermission(Manifest.permission.CAMERA));
        // Asked with the permission already granted, the check succeeds.
        game.checkPPPermissions("q1", Manifest.permission.CAMERA);
        reply("q1", "onSuccess");
        assertEquals(PPSdk.Device().getInfoFromDevice("udid"), game.getInfoFromDevice("udid"));

        login(lee);
        game.logTrackingEvent("lobby", "open");
        // Tracking events are recorded on the server starting with category and action,
        // "lobby/open".
        until(() -> server.trackingEvents.stream().anyMatch(e -> e.startsWith("lobby/open")));
    }

    @Test
    public void longBodiesAreSplitAndFailuresCarryTheErrorJson() throws Exception {
        String body = String.join("", Collections.nCopies(1800, "x"));
        PPFacade.UnityMessage("k1", "onData", body);
        // 1800 characters go in three parts; the third is the last 100 characters, from index
        // 1700.
        assertTrue(UnityPlayer.messages.contains(TO_GAME + "k1|onData|3|3|" + body.substring(1700)));
        assertEquals(body, reply("k1", "onData"));
        PPFacade.UnityMessageToMain("onEmpty", null);
        // A null body is sent as a single empty part under "main".
        assertTrue(UnityPlayer.messages.contains(TO_GAME + "main|onEmpty|1|1|"));

        new PPUnityCallback<Void>("f1").onFail(new PPException(900, "Permission denied"));
        // Failures carry the code and an error_message object, written with no spaces, unlike ok.
        assertEquals("{\"response_code\":900,\"value\":{\"error_message\":\"Permission denied\"}}", reply("f1", "onFail"));
        Locale locale = Locale.getDefault();
        try {
            // A locale whose default number format can use non-ASCII digits; the reply must still
            // read 5.
            Locale.setDefault(Locale.forLanguageTag("ar-EG"));
            new PPUnityCallback<Integer>("n1").onSuccess(5);
            assertEquals("ASCII digits in any locale", ok("5"), reply("n1", "onSuccess"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    private static com.google.gson.JsonObject sentHeaders(CachedWWW.Task echo) throws Exception {
        // The echo answer lists the request headers under value.headers, with lowercase names.
        return JsonParser.parseString(new String(echo.getData(), "UTF-8")).getAsJsonObject().getAsJsonObject("value").getAsJsonObject("headers");
    }

    @Test
    public void cachedWwwAsksForCachedCopiesUnlessToldNotTo() throws Exception {
        // Robolectric's platform response cache accepts the install but stores nothing, so every
        // query reaches the server; what CachedWWW asks of the cache shows in its request.
        assertTrue(CachedWWW.open(context));
        CachedWWW www = new CachedWWW();
        CachedWWW.Task cached = www.queryData(host, "Lobby", "OnData", "k1", server.url("/echo"),
                Collections.singletonMap("X-Room", "7"), false);
        until(() -> !cached.isBusy());
        assertEquals(200, cached.getStatusCode());
        // Without forcing a refresh the request allows copies stale by up to 2592000 seconds,
        // which is 30 days.
        assertEquals("max-stale=2592000", sentHeaders(cached).get("cache-control").getAsString());
        assertEquals("7", sentHeaders(cached).get("x-room").getAsString());
        // Each finished query notifies the given object and method, with the key as the message.
        assertTrue(UnityPlayer.messages.contains("Lobby/OnData/k1"));
        // Forcing a refresh sends no-cache, and the task reports it was not answered from cache.
        CachedWWW.Task fresh = www.queryData(host, "Lobby", "OnData", "k2", server.url("/echo"), true);
        until(() -> !fresh.isBusy());
        assertEquals("no-cache", sentHeaders(fresh).get("cache-control").getAsString());
        assertFalse(fresh.isCached());

        CachedWWW.Task missing = www.queryData(host, "Lobby", "OnData", "k3", server.url("/nothing.png"));
        until(() -> !missing.isBusy());
        assertEquals(404, missing.getStatusCode());
        assertFalse(missing.hasData());
        // A 404 leaves no data but still notifies the game.
        assertTrue(UnityPlayer.messages.contains("Lobby/OnData/k3"));
        CachedWWW.flush();
        CachedWWW.delete();
        CachedWWW.close();
    }

    @Test
    public void theHostActivityRunsItsCommandOrClosesAtOnce() throws Exception {
        login(lee);
        new PPFacadeWrapper().logout("w2");
        PPUnityActivity unity = started();
        assertEquals(ok("true"), reply("w2", "onSuccess"));
        assertTrue(unity.isFinishing());

        // An intent with no command finishes the host at once.
        assertTrue(Robolectric.buildActivity(PPUnityActivity.class, new Intent()).setup().get().isFinishing());
        Intent unknown = new Intent(context, PPUnityActivity.class).putExtra("command", 999).putExtra("request_id", "u1");
        assertTrue("an unknown command closes too", Robolectric.buildActivity(PPUnityActivity.class, unknown).setup().get().isFinishing());
        // An unknown command finishes too and sends nothing under its request id.
        assertNull(joined(TO_GAME + "u1|"));
    }
}
