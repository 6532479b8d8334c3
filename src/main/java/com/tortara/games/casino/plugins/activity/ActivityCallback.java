package com.tortara.games.casino.plugins.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Lifecycle events of PluginMainActivity, passed to every callback registered in CallbackHolder.
 * An interface, so that Unity's AndroidJavaProxy can implement it.
 */
public interface ActivityCallback {
    void onCreate(Bundle savedInstanceState);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent intent);

    void onDestroy();

    void onPause();

    void onResume();

    void onConfigurationChanged(Configuration newConfig);
}
