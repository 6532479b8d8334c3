/*
 * Stand-in for IGAWorks' analytics SDK (not served): it sends nothing and only counts what the
 * app started and ended, so a run or a test can see the calls.
 */
package com.igaworks;

import android.content.Context;

public class IgawCommon {
    public static int applicationsStarted;
    public static int sessionsStarted;
    public static int sessionsEnded;

    public static void startApplication(Context context) {
        applicationsStarted++;
    }

    public static void startSession(Context context) {
        sessionsStarted++;
    }

    public static void endSession() {
        sessionsEnded++;
    }
}
