package com.tortara.playstudio.vegas.casino.baccarat;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import com.tortara.games.casino.plugins.activity.ActivityCallback;
import com.tortara.games.casino.plugins.activity.CallbackHolder;
import com.tortara.games.casino.plugins.activity.PluginMainActivity;
import com.tortara.games.casino.plugins.misc.PluginUtil;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: Robolectric, the app's Android host here, launches the launcher activity from the
 * manifest's launch intent and drives it as Android would, printing what the app did.
 * Run with: mvn -q test-compile exec:exec@start
 */
public class AppStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void start() {
            CallbackHolder.Instance().registerActivityCallback(new ActivityCallback() {
                @Override public void onCreate(Bundle savedInstanceState) { System.out.println("app: created"); }
                @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    System.out.println("app: activity result " + requestCode + "/" + resultCode);
                }
                @Override public void onNewIntent(Intent intent) { System.out.println("app: new intent " + intent.getData()); }
                @Override public void onDestroy() { System.out.println("app: destroyed"); }
                @Override public void onPause() { System.out.println("app: paused"); }
                @Override public void onResume() { System.out.println("app: resumed"); }
                @Override public void onConfigurationChanged(Configuration newConfig) {
                    System.out.println("app: configuration " + newConfig.orientation);
                }
            });

            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            launch.setData(Uri.parse("baccarat://open?room=7"));
            System.out.println("launch: " + launch.getComponent().getClassName() + " " + launch.getData());
            ActivityController<PluginMainActivity> app = Robolectric.buildActivity(PluginMainActivity.class, launch).setup();
            System.out.println("unity activity: " + UnityPlayer.currentActivity.getClass().getSimpleName());
            System.out.println("open url: " + PluginUtil.GetOpenURL() + ", room=" + PluginUtil.GetExecParam("room"));
            System.out.println("version " + PluginUtil.GetVersionName() + " (" + PluginUtil.GetVersionCode() + ") of "
                    + PluginUtil.GetBundleID());

            app.pause();
            app.newIntent(new Intent(launch).setData(Uri.parse("baccarat://open?room=9")));
            app.resume();
            System.out.println("intent data now: " + app.get().getIntent().getData());
            app.pause().stop().destroy();
            System.out.println("unity messages: " + UnityPlayer.messages);
        }
    }
}
