package com.brareno.base;

import android.content.Context;

import com.brareno.base.internal.PPBaseImpl;

/**
 * Process-wide base service: the app context every module uses, the SDK version and whether the
 * app is in the foreground.
 */
public interface PPBase {

    class Factory {
        private volatile static PPBase instance = null;

        public static PPBase getInstance() {
            if (instance == null) {
                synchronized (PPBase.class) {
                    if (instance == null)
                        instance = new PPBaseImpl();
                }
            }

            return instance;
        }
    }

    void initialize(Context context);

    Context getAppContext();

    String getSdkVersion();

    boolean isAppForeground();
}
