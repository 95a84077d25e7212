package com.fendabex.adiscope.adapter.max;

/**
 * Adapter version read by NetworkVersions through reflection (an instance, then VERSION_NAME).
 */
public final class BuildConfig {
    public static final String VERSION_NAME = "11.9.1";
}
