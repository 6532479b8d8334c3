package com.brareno.push;

import android.content.Context;

import com.brareno.push.internal.PPPushImpl;

/**
 * Shown pushes and their clicks.
 */
public interface PPPush {

    class Factory {
        private volatile static PPPush instance = null;

        public static PPPush getInstance() {
            if (instance == null) {
                synchronized (PPPush.class) {
                    if (instance == null)
                        instance = new PPPushImpl();
                }
            }

            return instance;
        }
    }

    /** Removes the shown notification of that push type, or all of them for an empty type. */
    void cancelNotification(Context context, String pushType);

    /** The last clicked push, once; null afterwards. */
    String getPushClickInfo();
}
