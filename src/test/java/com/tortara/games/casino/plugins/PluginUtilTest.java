/*
 * Exercises PluginUtil's static calls, none of which take an activity argument, so each test
 * starts PluginMainActivity first. Starting another activity changes what the calls return, as
 * launchParametersAndPushData shows. Robolectric shadows supply the network, SIM, Wi-Fi, accounts,
 * package manager, alarms and process kills. tearDown clears UnityPlayer.currentActivity and the
 * recorded kills, so one test's activity or kill does not affect the next test's assertions.
 */
package com.tortara.games.casino.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.tortara.games.casino.plugins.activity.PluginMainActivity;
import com.tortara.games.casino.plugins.misc.PluginUtil;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class PluginUtilTest {

    private PluginMainActivity start(String uri) {
        // Builds, creates and resumes the activity from the launcher intent, optionally with a
        // deep-link URI, reusing PluginMainActivityTest's helper.
        return Robolectric.buildActivity(PluginMainActivity.class, PluginMainActivityTest.launchIntent(uri)).setup().get();
    }

    private static NetworkInfo network(int type, String typeName) {
        // ShadowNetworkInfo.newInstance takes no type name, so mTypeName is set by reflection.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true);
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        return info;
    }

    @After
    public void tearDown() {
        UnityPlayer.currentActivity = null;
        ShadowProcess.clearKilledProcesses();
    }

    @Test
    public void launchParametersAndPushData() {
        PluginMainActivity activity = start("baccarat://open?room=7&mode=vip");
        // The extra is added after launch, so GetPushData must read it from the activity's current
        // intent.
        activity.getIntent().putExtra("payload", "{\"push\":1}");

        assertEquals("7", PluginUtil.GetExecParam("room"));
        // A key missing from the URI gives null. A launch with no URI gives an empty string for
        // any key. ClearPushData leaves an empty string, while a launch that never had the extra
        // gives null.
        assertNull(PluginUtil.GetExecParam("missing"));
        assertEquals("baccarat://open?room=7&mode=vip", PluginUtil.GetOpenURL());
        assertEquals("{\"push\":1}", PluginUtil.GetPushData());
        PluginUtil.ClearPushData();
        assertEquals("", PluginUtil.GetPushData());

        start(null);
        assertEquals("", PluginUtil.GetExecParam("room"));
        assertEquals("", PluginUtil.GetOpenURL());
        assertNull(PluginUtil.GetPushData());
    }

    @Test
    public void deviceAppAndAccountInfo() {
        PluginMainActivity activity = start(null);
        // The device name is Build.PRODUCT, and GetDIPS is the display density.
        assertEquals(Build.PRODUCT, PluginUtil.GetDeviceName());
        assertEquals(activity.getResources().getDisplayMetrics().density, PluginUtil.GetDIPS(), 0f);
        assertEquals("com.tortara.playstudio.vegas.casino.baccarat", PluginUtil.GetBundleID());
        assertEquals("1.0", PluginUtil.GetVersionName());
        assertEquals(1, PluginUtil.GetVersionCode());
        assertFalse(PluginUtil.isRooting());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, "WIFI"));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("lobby");
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(wifi);
        // On Wi-Fi the result is WIFI plus the quoted SSID. On mobile it is MOBILE plus the SIM
        // operator code, upper case even though the type name was set in lower case. With no
        // active network it is NONE.
        assertEquals("WIFI \"lobby\"", PluginUtil.GetCarrierIdentifier());
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, "mobile"));
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("45005");
        assertEquals("MOBILE 45005", PluginUtil.GetCarrierIdentifier());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("NONE", PluginUtil.GetCarrierIdentifier());

        // With no accounts the result is empty. Once both accounts exist, the one whose name is
        // not an email form is passed over.
        assertEquals("", PluginUtil.GetDefaultMarketEmail());
        AccountManager am = AccountManager.get(activity);
        shadowOf(am).addAccount(new Account("not an email", "com.google"));
        shadowOf(am).addAccount(new Account("player@example.com", "com.google"));
        assertEquals("player@example.com", PluginUtil.GetDefaultMarketEmail());

        // Log writes at verbose level under the fixed tag, with the PluginLog: prefix. The first
        // entry for that tag is expected to be this message.
        PluginUtil.Log("hello");
        ShadowLog.LogItem last = ShadowLog.getLogsForTag("SEASTARCASINO").get(0);
        assertEquals(Log.VERBOSE, last.type);
        assertEquals("PluginLog:hello", last.msg);
    }

    @Test
    public void storePageOpensInPlayStoreOnlyWhenInstalled() {
        PluginMainActivity activity = start(null);
        // With no store activity installed, the call still succeeds and starts a plain VIEW
        // intent, with no package or component, left for the system to resolve. Once
        // com.android.vending has a launcher activity, the same URL is aimed at that package with
        // the browsable category added.
        assertTrue(PluginUtil.shopDeveloperSiteGoogle("market://details?id=x"));
        Intent plain = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, plain.getAction());
        assertNull(plain.getPackage());
        assertNull(plain.getComponent());

        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(store, filter);
        assertTrue(PluginUtil.shopDeveloperSiteGoogle("market://details?id=x"));
        Intent toStore = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, toStore.getAction());
        assertEquals("com.android.vending", toStore.getComponent().getPackageName());
        assertTrue(toStore.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("market://details?id=x", toStore.getDataString());
    }

    @Test
    public void restartSchedulesTheLauncherThenKills() {
        PluginMainActivity activity = start(null);
        // The time is taken before the call so the alarm's trigger can be checked as at least 1500
        // ms later. An RTC alarm is expected to relaunch PluginMainActivity with a cleared task,
        // and the activity to finish and the process to be killed.
        long before = System.currentTimeMillis();
        PluginUtil.RestartApp(1500);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        assertTrue(alarm.triggerAtTime >= before + 1500);
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(PluginMainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void quitKillsAndFinishAffinityOnlyFinishes() {
        PluginMainActivity activity = start(null);
        // AppFinishAffinity only finishes the activity, with no process kill recorded.
        PluginUtil.AppFinishAffinity();
        assertTrue(activity.isFinishing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // A fresh activity is started because the first one is already finishing, which would make
        // the QuitApp check pass without QuitApp doing anything.
        activity = start(null);
        PluginUtil.QuitApp();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
