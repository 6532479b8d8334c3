/*
 * Exercises the SDK's push features under Robolectric against the platform stub server: local
 * pushes scheduled through AlarmManager, remote Firebase messages, push settings and topics, and
 * the app badge. Before each test a member is logged in, and fresh recorders are set as the SDK's
 * push-received and push-clicked listeners. Alarms and clicks are never fired by the system here;
 * the test takes the PendingIntent from the shadow managers and hands its saved intent to a new
 * PPReceiver. Notifications and listener events are awaited with until and await rather than
 * checked at once. The one test that moves the default time zone relies on the after hook to put
 * it back.
 */
package com.brareno.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brareno.PPReceiver;
import com.brareno.PPSdk;
import com.brareno.SdkTest;
import com.brareno.badge.PPBadge;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import stubs.platform.PlatformServer;

public class PPPushTest extends SdkTest {
    /**
     * Member behind the login; tests read its server-side state such as pushAllow, rewardsClaimed,
     * topics and pushTokens.
     */
    private PlatformServer.Member lee;
    private Recorder<String> received;
    private Recorder<Void> clicked;
    /**
     * Default time zone as it was before the test; restoreZone puts it back so a shifted zone
     * cannot leak into later tests.
     */
    private TimeZone zone;

    @Before
    public void loggedIn() throws Exception {
        zone = TimeZone.getDefault();
        lee = server.addAccount("lee@example.com", "Lee", "secret123");
        login(lee);
        received = new Recorder<>();
        clicked = new Recorder<>();
        // New recorders every test, so each test's counts start at zero and only its own events
        // reach them.
        PPSdk.setOnPushReceivedListener(received);
        PPSdk.setOnPushClickedListener(clicked);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * The shadow lists the alarms the SDK scheduled without ever firing them; tests fire them
     * through deliver.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notification the SDK shows for a push type, once it is shown. */
    private Notification shown(String type) throws InterruptedException {
        // One-element array because the lambda cannot assign a local; the SDK tags notifications
        // as package name, a colon and the push type, always with id 0, e.g. "<package>:event".
        final Notification[] found = new Notification[1];
        until(() -> (found[0] = shadowOf(notifications()).getNotification(context.getPackageName() + ":" + type, 0)) != null);
        return found[0];
    }

    /** Android delivering a PendingIntent broadcast to PPReceiver. */
    private void deliver(PendingIntent pending) {
        // The shadow keeps the Intent wrapped by the PendingIntent, so passing it to a fresh
        // receiver acts like the system delivering the broadcast.
        new PPReceiver().onReceive(context, shadowOf(pending).getSavedIntent());
    }

    /**
     * One local push is followed from registration to display, then cancel, reboot restore and the
     * muted case in turn; later steps depend on the alarms the earlier ones used up or left.
     */
    @Test
    public void localPushesAreScheduledShownCancelledAndKeptOverReboot() throws Exception {
        PPPushLocal local = PPPushLocal.Factory.getInstance();
        // Arguments are push id, an offset from now in milliseconds (the -1000 below is the
        // already-past case) and the JSON the notification is built from.
        local.registerPush(context, 7, 60000, "{\"type\":\"event\",\"title\":\"Bonus\",\"content\":\"Free chips\"}");
        // getNextScheduledAlarm removes the alarm from the shadow's list, which is why the peek
        // after the cancel below can come back null.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        deliver(alarm.operation);
        Notification notification = shown("event");
        assertEquals("Bonus", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Free chips", notification.extras.getString(Notification.EXTRA_TEXT));
        // The received listener gets the push as JSON that carries its id, here 7.
        assertTrue(await(received).value.contains("\"id\":7"));

        local.registerPush(context, 8, 60000, "{\"type\":\"event\",\"title\":\"A\",\"content\":\"B\"}");
        local.cancelPush(context, 8);
        assertNull(alarms().peekNextScheduledAlarm());

        local.registerPush(context, 9, 60000, "{\"type\":\"later\",\"title\":\"A\",\"content\":\"B\"}");
        local.registerPush(context, 10, -1000, "{\"type\":\"past\",\"title\":\"A\",\"content\":\"B\"}");
        // Clearing the list plays the part of a reboot wiping every alarm; the boot broadcast must
        // then rebuild them from what the SDK stored.
        alarms().getScheduledAlarms().clear();
        new PPReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<ShadowAlarmManager.ScheduledAlarm> again = alarms().getScheduledAlarms();
        assertEquals("the future push comes back, the past one is dropped", 1, again.size());
        // Only push 9 comes back, found through the push_id extra on its intent; push 10, whose
        // time has passed, is not rescheduled.
        assertEquals(9, shadowOf(again.get(0).operation).getSavedIntent().getIntExtra("push_id", 0));

        // With display turned off the push still reaches the listener, which makes the second
        // received event after push 7.
        local.setPushAllow(false);
        local.registerPush(context, 11, 1000, "{\"type\":\"muted\",\"title\":\"A\",\"content\":\"B\"}");
        deliver(alarms().getNextScheduledAlarm().operation);
        assertEquals("the game still hears it", 2, receivedCount());
        assertNull(shadowOf(notifications()).getNotification(context.getPackageName() + ":muted", 0));
    }

    /**
     * Waits for two events, push 7 and push 11, then returns the size so a third, unexpected event
     * would still fail the equality check.
     */
    private int receivedCount() throws InterruptedException {
        until(() -> received.events.size() >= 2);
        return received.events.size();
    }

    /**
     * Covers the ad-hour rule, the click path with its one-time click info and link,
     * cancelNotification, and a reward click while the app is in the background.
     */
    @Test
    public void remotePushesRespectAdHoursAndClicksComeBack() throws Exception {
        // An ad at 03:00 local time without night consent is not shown.
        int utcHour = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(java.util.Calendar.HOUR_OF_DAY);
        // Offset chosen so local time reads 03:00: for utcHour 20, (3 - 20 + 36) % 24 - 12 = 7,
        // GMT+7, and 20 + 7 = 27, which is 03:00; adding 36 keeps the dividend positive, and
        // subtracting 12 keeps the offset in -12..+11.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", ((3 - utcHour + 36) % 24) - 12)));
        Bundle ad = new Bundle();
        ad.putString("from", "platform");
        // The push itself is the JSON under "message"; "from" names the sender.
        ad.putString("message", "{\"id\":55,\"type\":\"ad\",\"title\":\"Sale\",\"content\":\"50% off\",\"url\":\"https://example.com/sale\"}");
        PPPushService service = Robolectric.setupService(PPPushService.class);
        service.onMessageReceived(new RemoteMessage(ad));
        // The listener fires even for an ad that is not shown, so waiting for it means processing
        // is over before absence is asserted.
        await(received);
        assertNull(shadowOf(notifications()).getNotification(context.getPackageName() + ":ad", 0));
        // Same formula aimed at 14:00 local time, when the same ad is shown without night consent.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", ((14 - utcHour + 36) % 24) - 12)));
        service.onMessageReceived(new RemoteMessage(ad));
        Notification sale = shown("ad");

        // Sending the notification's content intent is the user's tap.
        deliver(sale.contentIntent);
        await(clicked);
        assertTrue(PPPush.Factory.getInstance().getPushClickInfo().contains("\"id\":55"));
        assertNull("the click info is handed over once", PPPush.Factory.getInstance().getPushClickInfo());
        assertEquals("https://example.com/sale", shadowOf(context).getNextStartedActivity().getDataString());
        PPPush.Factory.getInstance().cancelNotification(context, "ad");
        assertNull(shadowOf(notifications()).getNotification(context.getPackageName() + ":ad", 0));

        // A reward push: the click claims the reward once.
        Bundle reward = new Bundle();
        // extra_info is a JSON string inside the JSON, hence the doubled escaping; it holds the
        // reward's push_id "56".
        reward.putString("message", "{\"id\":56,\"type\":\"reward\",\"title\":\"Gift\",\"content\":\"Tap\","
                + "\"extra_info\":\"{\\\"reward\\\":{\\\"push_id\\\":\\\"56\\\",\\\"chips\\\":100}}\"}");
        service.onMessageReceived(new RemoteMessage(reward));
        // The game is in the background now: the click brings it forward.
        android.app.ActivityManager.RunningAppProcessInfo process = new android.app.ActivityManager.RunningAppProcessInfo(
                context.getPackageName(), android.os.Process.myPid(), null);
        // A cached importance makes the app look backgrounded, so the click must start the
        // launcher activity besides claiming the reward.
        process.importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(java.util.Collections.singletonList(process));
        deliver(shown("reward").contentIntent);
        // The server records the reward as claimed by push id; polling because the claim is a
        // server call.
        until(() -> lee.rewardsClaimed.contains("56"));
        Intent launcher = shadowOf(context).getNextStartedActivity();
        assertEquals(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent(), launcher.getComponent());
    }

    @Test
    public void remoteSettingsTopicsAndTheTokenAfterLogin() throws Exception {
        PPPushRemote remote = PPPushRemote.Factory.getInstance();
        Recorder<String> token = new Recorder<>();
        remote.getPushToken(context, token);
        String deviceToken = await(token).value;
        // Only the token's fixed suffix is checked; the whole value is reused below to see the
        // login register it.
        assertTrue(deviceToken.endsWith(":100100100100"));

        // Turning pushes off must reach both the server member and the SDK's own flag; each is
        // awaited separately.
        remote.updatePushAllow(false);
        until(() -> !lee.pushAllow);
        until(() -> !remote.isPushAllow());

        server.pushTopics.add("events");
        server.pushTopics.add("news");
        lee.topics.add("news");
        // Server topics are events and news and the member follows news, so the list's first entry
        // is events and its second, news, is subscribed.
        Recorder<List<com.brareno.push.api.model.PushTopic>> topics = new Recorder<>();
        remote.getSubscribedToTopicPush(topics);
        assertEquals("events", await(topics).value.get(0).getTopicName());
        assertTrue(topics.value.get(1).isSubscribed());
        remote.subscribeToTopic("events");
        // The Firebase topic name carries a "_dev" suffix in this setup, and unsubscribing removes
        // that same name.
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("events_dev"));
        remote.unsubscribeFromTopic("events");
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("events_dev"));

        // A login registers this device's token for the member.
        PlatformServer.Member kim = server.addAccount("kim@example.com", "Kim", "secret123");
        // The login callback is built by hand: the server's login answer is turned into JSON by
        // the stub's Gson and read back as the SDK's LoginResult, and its onSuccess registers the
        // device token for the new member.
        new com.brareno.PPLoginCallback(Robolectric.buildActivity(android.app.Activity.class).setup().get(), new Recorder<>())
                .onSuccess(com.brareno.base.manager.PPGsonManager.getInstance().fromJson(PlatformServer.GSON.toJson(server.login(kim)),
                        com.brareno.auth.request.api.model.LoginResult.class));
        until(() -> kim.pushTokens.contains(deviceToken));
    }

    @Test
    public void theBadgeIsSetNowOrLaterAndReplaced() throws Exception {
        PPBadge badge = PPBadge.Factory.getInstance();
        // A delay of 0 sets the badge at once through the last broadcast sent: a
        // BADGE_COUNT_UPDATE carrying the count and a fixed activity class name.
        badge.setBadgeCount(context, 5, 0);
        Intent update = shadowOf(context).getBroadcastIntents().get(shadowOf(context).getBroadcastIntents().size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", update.getAction());
        assertEquals(5, update.getIntExtra("badge_count", 0));
        assertEquals("com.tortara.games.casino.plugins.activity.PluginMainActivity", update.getStringExtra("badge_count_class_name"));
        assertEquals(5, badge.getBadgeCount());

        badge.setBadgeCount(context, 9, 60000);
        // A second delayed count replaces the waiting one: one alarm remains, and the stored count
        // stays 5 until that alarm is delivered.
        badge.setBadgeCount(context, 3, 120000);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals("the new badge replaces the waiting one", 1, scheduled.size());
        assertEquals(5, badge.getBadgeCount());
        deliver(scheduled.get(0).operation);
        assertEquals(3, badge.getBadgeCount());
    }
}
