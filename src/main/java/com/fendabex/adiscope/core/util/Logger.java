/*
 * Every method checks the disabled flag before writing to the platform log. d and log are aliases
 * of debug, and logError of the two-argument error, so all of them share that check.
 */
package com.fendabex.adiscope.core.util;

import android.util.Log;

/** The SDK's log, under the tag "Adiscope". While disabled nothing is logged. */
public class Logger {

    private static final String TAG = "Adiscope";

    private static boolean disabled = false;

    public static boolean isDisabled() {
        return disabled;
    }

    public static void debug(String message) {
        if (!disabled) Log.d(TAG, message);
    }

    public static void d(String message) {
        debug(message);
    }

    public static void log(String message) {
        debug(message);
    }

    public static void info(String message) {
        if (!disabled) Log.i(TAG, message);
    }

    public static void warn(String message) {
        if (!disabled) Log.w(TAG, message);
    }

    public static void error(String message) {
        if (!disabled) Log.e(TAG, message);
    }

    public static void error(String message, Throwable t) {
        // Passing the Throwable lets the log entry include its stack trace.
        if (!disabled) Log.e(TAG, message, t);
    }

    public static void logError(String message, Throwable t) {
        error(message, t);
    }
}
