/*
 * Wraps android.util.Log so that debug, info and warning messages are written only when debug
 * logging is on, while errors are always written. Debug output is forced on when a marker file
 * exists in external storage, which is checked once when the class is initialized. Messages
 * without an explicit tag get one from callerTag, naming the file, line, class and method that
 * called the logger.
 */
package com.fendabex.adiscope.core.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class Logger {
	
	private static boolean debugEnabled = false;
	/**
	 * Evaluated once at class load, so creating or deleting the file later has no effect until the
	 * process restarts.
	 */
	private static boolean forcedDebug = checkForcedDebug();

	private static boolean checkForcedDebug() {
		boolean isForcedDebug = false;
		try {
			// Any exception during this check leaves the flag false.
			isForcedDebug = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "adiscopesdk_dev.txt").exists();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d("checkDeveloperSetting", "isForcedDebug: " + isForcedDebug);
		return isForcedDebug;
	}

	public static void logDebug(String msg) {
		if (isDebugEnabled() || forcedDebug)
			Log.d(callerTag("logDebug"), msg);
	}

	public static void logDebug(String tag, String msg) {
		if (isDebugEnabled() || forcedDebug)
			Log.d(tag, msg);
	}

	public static void logInfo(String msg) {
		if (isDebugEnabled() || forcedDebug)
			Log.i(callerTag("logInfo"), msg);
	}

	public static void logWarn(String msg) {
		if (isDebugEnabled() || forcedDebug)
			Log.w(callerTag("logWarn"), msg);
	}

	public static void logWarn(String tag, String msg) {
		if (isDebugEnabled() || forcedDebug)
			Log.w(tag, msg);
	}

	public static void logError(String msg) {
		Log.e(callerTag("logError"), msg);
	}
	
	public static void logError(String msg, Throwable t) {
		Log.e(callerTag("logError"), msg, t);
	}

	public static void logError(String tag, String msg) {
		Log.e(tag, msg);
	}

	private static boolean isDebugEnabled() {
		return debugEnabled;
	}

	/**
	 * Scans the current stack for the first frame named caller and uses the frame after it, the
	 * logger's caller; e.g. logWarn called from Foo.bar at Foo.java:12 gives "AdiscopeSdk
	 * (Foo.java:12) Foo.bar". Falls back to "AdiscopeSdk" when caller is not on the stack or is
	 * the last frame.
	 */
	public static String callerTag(String caller) {
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		for (int i = 0; i < stackTrace.length; i++) {
			String methodName = stackTrace[i].getMethodName();
			if (methodName.equals(caller) && (i < stackTrace.length - 1)) {
				StackTraceElement callerElement = stackTrace[++i];

				String location = " (" + callerElement.getFileName() + ":" + callerElement.getLineNumber() + ")";
				// Keeps only the simple class name after the last dot; a nested class keeps its $
				// suffix.
				String tag = " " + callerElement.getClassName().substring(callerElement.getClassName().lastIndexOf('.') + 1);
				String method = "." + callerElement.getMethodName();

				StringBuilder sb = new StringBuilder();
				sb.append("AdiscopeSdk");
				sb.append(location).append(tag).append(method);

				String tagString = sb.toString();
				// A tag over 80 characters becomes its first 77 characters plus "...", exactly 80
				// in all.
				if (tagString.length() > 80) {
					tagString = tagString.substring(0, 80 - "...".length()) + "...";
				}
				return tagString;
			}
		}
		return "AdiscopeSdk";
	}
}
