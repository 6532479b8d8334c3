/*
 * Drives the SDK's public calls the way the game would, from a real PluginMainActivity, and checks
 * what the local AdServer records and what the listeners receive. Before each test,
 * freshSdkAndServer uses reflection to clear the SDK's singletons and queues. It then registers
 * one media with three video networks, each with its own unit. Listener callbacks are written as
 * text lines into the shared events list. The next and status helpers wait with until for a given
 * line or an answer. Tests then change server flags, units or permissions partway through, to
 * steer which path the SDK takes.
 */
package com.fendabex.adiscope;

import static com.brareno.SdkTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;

import com.adcolony.sdk.AdColony;
import com.fendabex.adiscope.adapter.adcolony.AdColonyAdapter;
import com.fendabex.adiscope.adapter.ironsource.IronSourceAdapter;
import com.fendabex.adiscope.adapter.mobvista.MobVistaAdapter;
import com.fendabex.adiscope.core.AdiscopeManager;
import com.fendabex.adiscope.core.cache.AnalyticsReporter;
import com.fendabex.adiscope.core.offerwall.PermissionMgmtActivity;
import com.fendabex.adiscope.core.session.SessionManager;
import com.fendabex.adiscope.core.transaction.TransactionQueue;
import com.fendabex.adiscope.model.UnitStatus;
import com.fendabex.adiscope.reward.RewardItem;
import com.fendabex.adiscope.reward.RewardedVideoAd;
import com.fendabex.adiscope.reward.RewardedVideoAdListener;
import com.google.gson.JsonElement;
import com.ironsource.c.g;
import com.squareup.tape2.ObjectQueue;
import com.tortara.games.casino.plugins.activity.PluginMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.adserver.AdServer;

/**
 * The game's calls on the ad SDK, answered by the ad-network stand-ins and the stand-in ad server.
 */
@RunWith(RobolectricTestRunner.class)
public class AdiscopeTest {
    /**
     * The media id and secret are registered on the server during setup. Tests pass SECRET to
     * initialize to get a valid signature; aBadSignatureGetsNoSessionAndUnitsAnswerInvalid passes
     * a different secret so the session is refused.
     */
    private static final String MEDIA = "baccarat-media";
    private static final String SECRET = "baccarat-media-secret";
    private AdServer server;
    private AdServer.Media media;
    private Activity game;
    /**
     * Synchronized so the listener callbacks and the test thread can add, read and clear it at the
     * same time. Every assertion on its contents depends on it being cleared after each awaited
     * event.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void freshSdkAndServer() throws Exception {
        // Clearing both singletons makes each test's initialize build a new manager and a new
        // session, instead of reusing the previous test's authorization.
        ReflectionHelpers.setStaticField(AdiscopeManager.class, "instance", null);
        ReflectionHelpers.setStaticField(SessionManager.class, "instance", null);
        // These two singletons are not reset. Their open queues are closed and dropped instead, so
        // a test starts with no entries left from an earlier test.
        for (Object queue : new Object[]{AnalyticsReporter.getInstance(), TransactionQueue.getInstance()}) {
            for (String field : new String[]{"reportQueue", "queue"}) {
                try {
                    ObjectQueue<?> open = ReflectionHelpers.getField(queue, field);
                    if (open != null) {
                        // The old queue is closed before its field is nulled, so it is not left
                        // open once the field is dropped.
                        open.close();
                    }
                    ReflectionHelpers.setField(queue, field, null);
                } catch (RuntimeException notThisOne) {
                    // each holds one of the two
                }
            }
        }
        server = AdServer.shared();
        media = server.addMedia(MEDIA, SECRET);
        // List values such as zone_ids and unit_ids are joined with semicolons. Each unit below
        // picks one entry from its network's list; for example, AC_UNIT uses z1 out of z1;z2.
        media.networks.add(new AdServer.Network("adcolony", AdColonyAdapter.class.getName(), map("app_id", "ac-app", "zone_ids", "z1;z2")));
        media.networks.add(new AdServer.Network("ironsource", IronSourceAdapter.class.getName(), map("app_key", "is-key")));
        media.networks.add(new AdServer.Network("mobvista", MobVistaAdapter.class.getName(),
                map("app_id", "mv-app", "app_key", "mv-key", "unit_ids", "mv1;mv2")));
        // Each unit maps to exactly one network and carries that network's own placement keys. The
        // offerwall test adds one more unit later.
        unit("AC_UNIT", "adcolony", map("zone_id", "z1"));
        unit("IS_UNIT", "ironsource", map("placement_id", "p1"));
        unit("MV_UNIT", "mobvista", map("unit_id", "mv1", "reward_id", "r1"));
        // setup runs the activity's create and resume, so the SDK gets a live game activity. The
        // storage permission is granted here so show does not stop at the permission screen,
        // except in the test that denies it.
        game = Robolectric.buildActivity(PluginMainActivity.class).setup().get();
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Pairs up alternating key and value arguments. With no arguments it returns an empty map,
     * which the offerwall unit uses. An odd count throws on the last key, because pairs[i + 1]
     * does not exist.
     */
    private static Map<String, String> map(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Returns the new unit so the caller can set flags on it, such as timeLimited or
     * primaryNetwork.
     */
    private AdServer.Unit unit(String unitId, String network, Map<String, String> params) {
        AdServer.Unit unit = new AdServer.Unit();
        unit.networks.put(network, params);
        media.units.put(unitId, unit);
        return unit;
    }

    /**
     * Each callback becomes one line that the tests match exactly, for example "rewarded AC_UNIT
     * 100 chips". An error is written through its string form.
     */
    private RewardedVideoAd rewardedVideo() {
        RewardedVideoAd ad = Adiscope.getRewardedVideoAdInstance(game);
        ad.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override public void onRewardedVideoAdLoaded() { events.add("loaded"); }
            @Override public void onRewardedVideoAdFailedToLoad(AdiscopeError error) { events.add("load failed " + error); }
            @Override public void onRewardedVideoAdOpened(String unitId) { events.add("opened " + unitId); }
            @Override public void onRewardedVideoAdClosed(String unitId) { events.add("closed " + unitId); }
            @Override public void onRewarded(String unitId, RewardItem item) { events.add("rewarded " + unitId + " " + item.getAmount() + " " + item.getType()); }
            @Override public void onRewardedVideoAdFailedToShow(String unitId, AdiscopeError error) { events.add("show failed " + unitId + " " + error); }
        });
        return ad;
    }

    /**
     * After the awaited line appears, the whole list is cleared. Any other lines logged before it
     * are therefore dropped too.
     */
    private void next(String event) throws InterruptedException {
        until(() -> events.contains(event));
        events.clear();
    }

    /**
     * The callback fills one-element arrays because a lambda can only write through effectively
     * final holders. The error goes back through the caller's array, and the status through the
     * returned one.
     */
    private UnitStatus[] status(String unitId, AdiscopeError[] error) throws InterruptedException {
        UnitStatus[] status = new UnitStatus[1];
        boolean[] answered = new boolean[1];
        Adiscope.getUnitStatus(unitId, (e, s) -> {
            error[0] = e;
            status[0] = s;
            answered[0] = true;
        });
        until(() -> answered[0]);
        return status;
    }

    @Test
    public void initializeFromTheManifestOpensASignedSessionAndReportsIt() throws Exception {
        Adiscope.initialize(game);
        until(() -> SessionManager.getInstance().getAuthorization() != null);
        // The first push runs 20 s after initialize; the entry may come in just after it.
        until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
            return !server.reports.isEmpty();
        });
        JsonElement item = server.reports.get(0).getAsJsonArray("items").get(0);
        assertEquals("successInit", item.getAsJsonObject().get("category").getAsString());
    }

    @Test
    public void aBadSignatureGetsNoSessionAndUnitsAnswerInvalid() throws Exception {
        // A wrong secret leaves no session on the server and makes the status question fail with
        // INVALID_REQUEST. The log still shows that the init request was sent.
        Adiscope.initialize(game, MEDIA, "not-the-secret");
        AdiscopeError[] error = new AdiscopeError[1];
        status("AC_UNIT", error);
        assertEquals(AdiscopeError.INVALID_REQUEST, error[0]);
        assertTrue(server.sessions.isEmpty());
        assertTrue(server.log.contains("GET /session/init"));
    }

    @Test
    public void unitStatusAnswersOnceKnownUnknownOrUnreachable() throws Exception {
        // Asked before initialize, the question waits for the session without a crash.
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
        // The default handler is swapped so that an exception on any thread is recorded instead of
        // ending the run. It is restored as soon as the early answer arrives.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        boolean[] early = new boolean[1];
        Adiscope.getUnitStatus("AC_UNIT", (e, s) -> early[0] = s != null && s.isActive());
        // The pause lets the early question reach the SDK before initialize is called.
        Thread.sleep(200);
        Adiscope.initialize(game, MEDIA, SECRET, "tag-1");
        until(() -> early[0]);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals("[]", crashes.toString());
        // After this flag is set, the next answer reports the unit as time-limited, so the status
        // reflects the server's current unit.
        media.units.get("AC_UNIT").timeLimited = true;
        AdiscopeError[] error = new AdiscopeError[1];
        UnitStatus known = status("AC_UNIT", error)[0];
        assertTrue(error[0] == null && known.isActive() && known.isTimeLimited());
        status("NO_SUCH_UNIT", error);
        assertEquals(AdiscopeError.INVALID_REQUEST, error[0]);

        // The session's HTTP client is pointed at an unreachable local address. The same question
        // that succeeded before now fails with NETWORK_ERROR instead of INVALID_REQUEST.
        Object client = ReflectionHelpers.getField(SessionManager.getInstance(), "httpClient");
        ReflectionHelpers.callInstanceMethod(client, "setBaseUrl", ReflectionHelpers.ClassParameter.from(String.class, "https://127.0.0.1:1"));
        status("AC_UNIT", error);
        assertEquals(AdiscopeError.NETWORK_ERROR, error[0]);
    }

    @Test
    public void rewardedVideosPlayThroughEachNetworkWithTheServersReward() throws Exception {
        Adiscope.initialize(game, MEDIA, SECRET, "tag-1");
        // The 23-character id is refused and the 8-character id is accepted.
        assertFalse("at most 20 characters", Adiscope.setUserId("a-very-long-player-id-1"));
        assertTrue(Adiscope.setUserId("player-7"));
        RewardedVideoAd ad = rewardedVideo();
        // IronSource's next video fills once the shown one has closed.
        for (String[] unit : new String[][]{{"AC_UNIT", "adcolony"}, {"IS_UNIT", "ironsource"}, {"IS_UNIT", "ironsource"}, {"MV_UNIT", "mobvista"}}) {
            // Each pass loads one unit and waits for the fill, then shows it. It expects exactly
            // three lines, in order: opened, rewarded with the server's 100 chips, closed. It then
            // waits for the server to log the view for that unit and network.
            ad.load(unit[0]);
            next("loaded");
            assertTrue(ad.isLoaded(unit[0]));
            assertTrue(ad.show());
            until(() -> events.contains("closed " + unit[0]));
            assertEquals("[opened " + unit[0] + ", rewarded " + unit[0] + " 100 chips, closed " + unit[0] + "]", events.toString());
            events.clear();
            until(() -> server.views.contains("video " + unit[0] + " " + unit[1]));
        }
        // The user id given to the networks starts with the Base64 of "player-7", with no padding
        // or line breaks, followed by a pipe. The g.userId value must also end with the tag passed
        // to initialize.
        String user = Base64.encodeToString("player-7".getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
        assertTrue(AdColony.getAppOptions().getUserId(), AdColony.getAppOptions().getUserId().startsWith(user + "|"));
        assertTrue(g.userId.startsWith(user + "|") && g.userId.endsWith("|tag-1"));
        assertTrue("a null id clears it", Adiscope.setUserId(null));
    }

    @Test
    public void showRefusesTimeLimitedUnitsAndDeniedPermissions() throws Exception {
        Adiscope.initialize(game, MEDIA, SECRET);
        RewardedVideoAd ad = rewardedVideo();
        // The flag is set before load, so the unit still loads, but its show then fails with
        // TIME_LIMIT.
        media.units.get("AC_UNIT").timeLimited = true;
        ad.load("AC_UNIT");
        next("loaded");
        ad.show();
        ad.load("IS_UNIT"); // waits while the show is opening, then goes on when it fails
        until(() -> events.contains("show failed AC_UNIT " + AdiscopeError.TIME_LIMIT) && events.contains("loaded"));
        events.clear();
        // The show after loadAll is expected to fail with an empty unit id. That is why the
        // expected line has two spaces before the error.
        ad.loadAll();
        next("loaded");
        ad.show();
        next("show failed  " + AdiscopeError.INVALID_REQUEST);

        // With the flag cleared, an unknown unit fails at load time with INVALID_REQUEST instead
        // of at show time.
        media.units.get("AC_UNIT").timeLimited = false;
        ad.load("NO_SUCH_UNIT");
        next("load failed " + AdiscopeError.INVALID_REQUEST);
        // With the storage permission denied, show starts PermissionMgmtActivity for a result
        // instead of playing. The test builds that screen from the captured intent and answers the
        // request as denied. The screen must then finish, and the show must fail with NO_FILL.
        shadowOf(game.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ad.load("AC_UNIT");
        next("loaded");
        ad.show();
        until(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        Intent asked = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(PermissionMgmtActivity.class.getName(), asked.getComponent().getClassName());
        PermissionMgmtActivity screen = Robolectric.buildActivity(PermissionMgmtActivity.class, asked).setup().get();
        screen.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(screen.isFinishing());
        next("show failed AC_UNIT " + AdiscopeError.NO_FILL);
    }

    @Test
    public void offerwallViewsAndAnalyticsAreSentByTheQueuesAndKeptOnFailure() throws Exception {
        // A unit whose only network is tapjoy, with no parameters. It is added before initialize,
        // and tapjoy is also set as its primaryNetwork.
        AdServer.Unit wall = unit("OW_UNIT", "tapjoy", map());
        wall.primaryNetwork = "tapjoy";
        Adiscope.initialize(game, MEDIA, SECRET);
        until(() -> SessionManager.getInstance().getAuthorization() != null);
        // Reports are refused from this point on, while the offerwall view must still reach the
        // server through its own queue.
        server.refuseReports = true;
        Adiscope.getOfferwallAdInstance(game).show("OW_UNIT");
        // The queue's timer sends on its next tick.
        until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            return server.views.contains("offerwall OW_UNIT tapjoy");
        });

        // Advancing in 20-second steps reaches the first analytics push, which the server logs as
        // refused.
        until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
            return server.log.contains("refused /analytics/report");
        });
        server.refuseReports = false;
        // The next push is scheduled 300 s after the refused one has come back.
        until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
            return !server.reports.isEmpty();
        });
        assertEquals("the refused report was kept", "successInit",
                server.reports.get(0).getAsJsonArray("items").get(0).getAsJsonObject().get("category").getAsString());

        // Turning on the proxy option must change the session's base URL at once to the proxy
        // host.
        Adiscope.getOptionSetterInstance(game).setUseCloudFrontProxy(true);
        assertEquals("https://edge-cf.sdk-service.example", SessionManager.getInstance().getBaseUrl());
    }
}
