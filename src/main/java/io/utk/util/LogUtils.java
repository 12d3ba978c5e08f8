/*
 * Every method writes to android.util.Log at a fixed level: debug, error with a stack trace, or
 * verbose. A null class falls back to the tag "UTK", and a null message prints as "null" through
 * String.valueOf.
 */
package io.utk.util;

import android.util.Log;

/**
 * Logcat output tagged with the simple name of the calling class.
 */
public class LogUtils {

    private static String tag(Class<?> source) {
        return source == null ? "UTK" : source.getSimpleName();
    }

    public static void log(Class<?> source, String message) {
        Log.d(tag(source), String.valueOf(message));
    }

    /**
     * The throwable's stack trace is written below the message, at error level.
     */
    public static void log(Class<?> source, String message, Throwable throwable) {
        Log.e(tag(source), String.valueOf(message), throwable);
    }

    public static void logv(Class<?> source, String message) {
        Log.v(tag(source), String.valueOf(message));
    }
}
