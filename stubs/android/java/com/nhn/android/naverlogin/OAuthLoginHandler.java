/* Stand-in for the Naver login SDK (not served): told whether the login screen signed in. */
package com.nhn.android.naverlogin;

import android.os.Handler;
import android.os.Looper;

public abstract class OAuthLoginHandler extends Handler {
    public OAuthLoginHandler() {
        super(Looper.getMainLooper());
    }

    public abstract void run(boolean success);
}
