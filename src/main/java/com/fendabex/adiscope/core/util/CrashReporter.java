/*
 * Wraps an existing uncaught-exception handler so the crash is logged first and then passed on;
 * old is captured when wrap is called.
 */
package com.fendabex.adiscope.core.util;

/** Records uncaught exceptions in the SDK's log, then hands them on to the previous handler. */
public class CrashReporter {

    public static Thread.UncaughtExceptionHandler wrap(final Thread.UncaughtExceptionHandler old) {
        return new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                Logger.error("uncaught exception in thread " + thread.getName(), e);
                // With no previous handler, the exception is only logged.
                if (old != null) {
                    old.uncaughtException(thread, e);
                }
            }
        };
    }
}
