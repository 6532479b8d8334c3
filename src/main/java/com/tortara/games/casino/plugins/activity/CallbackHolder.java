/*
 * Lazily created single holder for the ActivityCallback list that PluginMainActivity walks on each
 * lifecycle event; callbacks are appended in registration order and never removed here.
 */
package com.tortara.games.casino.plugins.activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Unity 엑티비티 콜백 처리하기 위한 홀더
 *
 */
public class CallbackHolder {
    static CallbackHolder instance = null;
    public List<ActivityCallback> callbacks = new ArrayList<ActivityCallback>();

    public void registerActivityCallback(ActivityCallback callback) {
        // Duplicates are not checked, so registering the same callback twice means it runs twice
        // per event.
        this.callbacks.add(callback);
    }

    public static CallbackHolder Instance() {
        if(instance == null) {
            instance = new CallbackHolder();
        }

        return instance;
    }
}
