/*
 * Wraps android.util.Log so callers log at info or error level under the shared tag, or under
 * their own tag through the overloads that take one; the exception overloads pass the Throwable so
 * its stack trace is logged too.
 */
package app.storage;

import android.util.Log;

/**
 * The app's log: every line goes to android.util.Log under one tag.
 */
public class AppLog {
	private static final String TAG = "BabyMonitor";

	public static void log(String message) {
		Log.i(TAG, message);
	}

	/**
	 * Kept at call sites whose output is too verbose for the log; it writes nothing.
	 */
	public static void logNothing(String message) {
	}

	public static void error(String message) {
		Log.e(TAG, message);
	}

	public static void error(String tag, String message) {
		Log.e(tag, message);
	}

	public static void exception(Throwable e) {
		// String.valueOf turns a null exception message into the text "null", so Log.e always gets
		// a message.
		Log.e(TAG, String.valueOf(e.getMessage()), e);
	}

	public static void exception(String message, Throwable e) {
		Log.e(TAG, message, e);
	}

	public static void exception(String tag, String message, Throwable e) {
		Log.e(tag, message, e);
	}

	/**
	 * A result or error code as text for the log lines, e.g. "1028 (0x404)".
	 */
	public static String describeCode(int code) {
		// Negative codes show as their 32-bit two's complement, e.g. -1 gives "-1 (0xffffffff)".
		return code + " (0x" + Integer.toHexString(code) + ")";
	}
}
