/*
 * Entry point for the help pages, with one lazily created process-wide implementation behind
 * Factory.
 */
package com.brareno.customercenter;

import android.app.Activity;

import com.brareno.base.callback.PPCallback;
import com.brareno.customercenter.internal.PPCustomerCenterImpl;

/**
 * The platform's help pages.
 */
public interface PPCustomerCenter {

    class Factory {
        private volatile static PPCustomerCenter instance = null;

        /**
         * Double-checked locking: the volatile field lets later calls skip the lock, and the
         * second null check inside the lock stops two threads from both creating an
         * implementation.
         */
        public static PPCustomerCenter getInstance() {
            if (instance == null) {
                synchronized (PPCustomerCenter.class) {
                    if (instance == null)
                        instance = new PPCustomerCenterImpl();
                }
            }

            return instance;
        }
    }

    /** Opens the help pages, at category when one is given. */
    void openCustomerCenter(Activity activity, String category, PPCallback<Void> callback);
}
