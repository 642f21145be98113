/*
 * Writes debug and info lines to logcat. The tag is the simple class name of the caller, or of the
 * Class passed, and the method name prefixes the message.
 */
package app.calendar;

import android.util.Log;

/** Logcat output tagged with the caller's class and method. */
public class DebugLog {
	private static String tag(Object caller) {
		Class<?> type = caller instanceof Class ? (Class<?>) caller : caller.getClass();
		// Example: adapter.GamesAdapter gives the tag "GamesAdapter".
		return type.getName().substring(type.getName().lastIndexOf('.') + 1);
	}

	public static void log(Object caller, String method, String message) {
		Log.d(tag(caller), method + ": " + message);
	}

	public static void debug(Object caller, String method, String message) {
		Log.d(tag(caller), method + ": " + message);
	}

	public static void info(Object caller, String method, String message) {
		Log.i(tag(caller), method + ": " + message);
	}
}
