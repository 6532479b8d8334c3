package com.fendabex.adiscope.util;

import com.fendabex.adiscope.core.util.Logger;

/**
 * The SDK's logger as the adapters reach it.
 */
public class OpenLogger {
    public static void logw(String msg) {
        Logger.logWarn(msg);
    }
}
