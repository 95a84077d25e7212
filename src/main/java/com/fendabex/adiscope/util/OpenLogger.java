/*
 * Gives adapters a warning-only log call that forwards straight to Logger.warn.
 */
package com.fendabex.adiscope.util;

import com.fendabex.adiscope.core.util.Logger;

/** Log calls for the network adapters, written through the SDK's logger. */
public class OpenLogger {

    public static void logw(String message) {
        Logger.warn(message);
    }
}
