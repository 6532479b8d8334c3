/*
 * Unity's main activity, extended to keep the game in immersive full screen and to pass lifecycle
 * events to every callback in CallbackHolder. On create it hides the system bars, re-hides them
 * whenever they reappear, and registers an app-wide listener that hides them again on each
 * activity resume; onDestroy unregisters that listener. IgawCommon sessions start on resume and
 * end on pause and destroy. Activity results also go, by reflection, to a static handler looked up
 * by class name.
 */
package com.tortara.games.casino.plugins.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.igaworks.IgawCommon;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Method;

public class PluginMainActivity extends UnityPlayerActivity {

    private Application.ActivityLifecycleCallbacks fullScreenCallbacks;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // This runs before the fullscreen setup and before any callback sees onCreate.
        IgawCommon.startApplication(this);

        // For Immersive View
        hideSystemUI();
        // Neither call does anything below KitKat or when Unity has no current activity with a
        // window.
        UiChangeListener();

        // 풀 스크린
        if(UnityPlayer.currentActivity != null && UnityPlayer.currentActivity.getApplication() != null) {
            Application app = UnityPlayer.currentActivity.getApplication();
            if(app != null) {
                // This listener reapplies the hidden bars whenever any activity in the app
                // resumes. onDestroy removes it.
                app.registerActivityLifecycleCallbacks(fullScreenCallbacks = new Application.ActivityLifecycleCallbacks() {
                    @Override public void onActivityStopped(Activity activity) {}
                    @Override public void onActivityStarted(Activity activity) {}
                    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
                    @Override public void onActivityResumed(Activity activity) {
                        // This acts on the window of Unity's current activity, not on the activity
                        // passed in.
                        hideSystemUI();
                    }
                    @Override public void onActivityPaused(Activity activity) {}
                    @Override public void onActivityDestroyed(Activity activity) {}
                    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
                });
            }
        }

        // Callbacks run in registration order after Unity's own onCreate; any callback registered
        // later misses this call.
        for(ActivityCallback callback :  CallbackHolder.Instance().callbacks) {
            callback.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)  {
        // Callbacks see the result before Unity's superclass handler does, and the reflective
        // handler runs last.
        for(ActivityCallback callback :  CallbackHolder.Instance().callbacks) {
            callback.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);

        if(onPPActivityResult(requestCode, resultCode, data)) {
        }
    }

    private boolean onPPActivityResult(int requestCode, int resultCode, Intent data) {
        boolean result = false;
        try {
            // The class is found by name at runtime; if the class or method is missing, the
            // exception is printed and the method returns false.
            Class callbackClass = Class.forName("com.brareno.base.manager.PPCallbackManager");
            Method method = null;
            if(callbackClass != null) {
                method = callbackClass.getMethod("onActivityResult", int.class, int.class, Intent.class);
                if(method != null) {
                    // The null receiver means the target method must be static; only a Boolean
                    // return counts, and anything else leaves the result false.
                    Object value = method.invoke(null, requestCode, resultCode, data);
                    if(value != null) {
                        if(value instanceof Boolean) {
                            result = (Boolean)value;
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replacing the stored intent makes later getIntent calls, including those made by
        // callbacks, return the new one.
        setIntent(intent);
        for(ActivityCallback callback :  CallbackHolder.Instance().callbacks) {
            callback.onNewIntent(intent);
        }
    }

    @Override
    public void onDestroy() {
        // Callbacks get onDestroy before the session ends and before the fullscreen listener is
        // removed.
        for(ActivityCallback callback :  CallbackHolder.Instance().callbacks) {
            callback.onDestroy();
        }
        IgawCommon.endSession();
        getApplication().unregisterActivityLifecycleCallbacks(fullScreenCallbacks);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The session ends after Unity pauses but before callbacks see onPause; onResume mirrors
        // this by starting the session before callbacks run.
        IgawCommon.endSession();

        for(ActivityCallback callback :  CallbackHolder.Instance().callbacks) {
            callback.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IgawCommon.startSession(this);
        for(ActivityCallback callback :  CallbackHolder.Instance().callbacks) {
            callback.onResume();
        }
    }

    /**
     * Forwards configuration changes to the registered callbacks.
     * @param newConfig the new device configuration
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for(ActivityCallback callback :  CallbackHolder.Instance().callbacks) {
            callback.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    private boolean checkImmersiveView()
    {
        // All four conditions must hold: KitKat or newer, which the sticky immersive flag
        // requires, and a Unity activity with a window and a decor view.
        return      (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                && (UnityPlayer.currentActivity != null)
                && (UnityPlayer.currentActivity.getWindow() != null)
                && (UnityPlayer.currentActivity.getWindow().getDecorView() != null);
    }

    private void hideSystemUI()
    {
        if(checkImmersiveView())
        {
            View v = UnityPlayer.currentActivity.getWindow().getDecorView();
            if(v != null)
            {
                // The LAYOUT flags lay content out as if the bars were already hidden, so it does
                // not shift. HIDE_NAVIGATION and FULLSCREEN hide the bars. IMMERSIVE_STICKY lets a
                // swipe show them briefly without clearing these flags.
                v.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                // The window flag also hides the status bar at the window level, in addition to
                // the view flags.
                UnityPlayer.currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    private void UiChangeListener()
    {
        if(checkImmersiveView())
        {
            final View decorView = UnityPlayer.currentActivity.getWindow().getDecorView();

            decorView.setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener()
            {
                @Override
                public void onSystemUiVisibilityChange(int visibility)
                {
                    // Note that system bars will only be "visible" if none of the
                    // LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                    {
                        // Only the fullscreen bit is tested: whenever it is cleared, such as after
                        // the user brings the bars back, they are hidden again at once.
                        hideSystemUI();
                    }
                }
            });
        }
    }
}
