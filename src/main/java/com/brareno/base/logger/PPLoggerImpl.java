/*
 * Logs through android.util.Log under a fixed tag and filters every call by a process-wide minimum
 * level that setLogLevel changes. A pp-debug file in the external storage root is checked once and
 * cached, and its presence turns filtering off entirely. The formatted variants pass their message
 * and arguments through formatForLogging, which expands JSONObject arguments before String.format.
 */
package com.brareno.base.logger;

import android.os.Environment;
import android.util.Log;

import java.io.File;

import org.json.JSONObject;

public final class PPLoggerImpl implements PPLogger {

    /**
     * Defaults to INFO, so d() calls print nothing unless the level is lowered or the debug file
     * exists.
     */
    private static int logLevel = Log.INFO;
    /**
     * Null until isForceDebug first runs; after that the cached result is reused, so creating or
     * deleting the file later has no effect in this process.
     */
    private static Boolean forceDebug;

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static boolean isLoggable(int level) {
        // A call passes when its level is at or above logLevel; for example with logLevel INFO
        // (4), WARN (5) passes and DEBUG (3) does not.
        return isForceDebug() || logLevel <= level;
    }

    private static boolean isForceDebug() {
        if (forceDebug != null) {
            return forceDebug;
        }
        try {
            forceDebug = (new File(Environment.getExternalStorageDirectory().getPath() + "/pp-debug")).exists();
        } catch (Exception e) {
            // Any failure reading the storage path counts as no debug file.
            forceDebug = false;
        }

        return forceDebug;
    }

    private final String mTag;

    PPLoggerImpl(final String tag) {
        this.mTag = tag;
    }

    PPLoggerImpl(final Class<?> paramClass) {
        this("[BrareNo]" + paramClass.getSimpleName());
    }

    @Override
    public void d(String message, Object... args) {
        if (isLoggable(Log.DEBUG)) {
            Log.d(mTag, formatForLogging(message, args));
        }
    }

    @Override
    public void i(String message, Object... args) {
        if (isLoggable(Log.INFO)) {
            Log.i(mTag, formatForLogging(message, args));
        }
    }

    @Override
    public void w(Throwable t) {
        if (isLoggable(Log.WARN)) {
            Log.w(mTag, t.toString(), t);
        }
    }

    @Override
    public void w(String message) {
        if (isLoggable(Log.WARN)) {
            Log.w(mTag, message);
        }
    }

    @Override
    public void w(String message, Object... args) {
        if (isLoggable(Log.WARN)) {
            Log.w(mTag, formatForLogging(message, args));
        }
    }

    @Override
    public void w(String message, Throwable t) {
        if (isLoggable(Log.WARN)) {
            Log.w(mTag, message, t);
        }
    }

    @Override
    public void w(String message, Throwable t, Object... args) {
        if (isLoggable(Log.WARN)) {
            Log.w(mTag, formatForLogging(message, args), t);
        }
    }

    @Override
    public void e(Throwable t) {
        if (isLoggable(Log.ERROR)) {
            Log.e(mTag, t.toString(), t);
        }
    }

    @Override
    public void e(String message) {
        if (isLoggable(Log.ERROR)) {
            Log.e(mTag, message);
        }

    }

    @Override
    public void e(String message, Object... args) {
        if (isLoggable(Log.ERROR)) {
            Log.e(mTag, formatForLogging(message, args));
        }
    }

    @Override
    public void e(String message, Throwable t) {
        if (isLoggable(Log.ERROR)) {
            Log.e(mTag, message, t);
        }
    }

    @Override
    public void e(String message, Throwable t, Object... args) {
        if (isLoggable(Log.ERROR)) {
            Log.e(mTag, formatForLogging(message, args), t);
        }
    }

    /**
     * Formats the message with the arguments; JSONObject arguments are pretty-printed.
     */
    private String formatForLogging(String message, Object... args) {
        if (args != null) {
            try {
                for (int i = 0; i < args.length; i++) {
                    if (args[i] instanceof JSONObject) {
                        // Replaces the argument in the caller's array with the JSON text indented
                        // by two spaces, so a %s placeholder prints it across several lines.
                        args[i] = ((JSONObject) args[i]).toString(2);
                    }
                }
                message = String.format(message, args);
            } catch (Exception e) {
                // If the pattern and arguments do not match, the unformatted message is returned
                // as is.
                e.printStackTrace();
            }
        }
        return message;
    }
}
