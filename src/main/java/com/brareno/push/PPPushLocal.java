package com.brareno.push;

import android.content.Context;

import com.brareno.push.internal.PPPushLocalImpl;

/**
 * Pushes the game schedules on the device.
 */
public interface PPPushLocal {

    class Factory {
        private volatile static PPPushLocal instance = null;

        public static PPPushLocal getInstance() {
            if (instance == null) {
                synchronized (PPPushLocal.class) {
                    if (instance == null)
                        instance = new PPPushLocalImpl();
                }
            }

            return instance;
        }
    }

    void setPushAllow(boolean allow);

    boolean isPushAllow();

    /** Shows the push in jsonMessage after intervalTime milliseconds; pushId replaces an earlier one. */
    void registerPush(Context context, int pushId, long intervalTime, String jsonMessage);

    void cancelPush(Context context, int pushId);
}
