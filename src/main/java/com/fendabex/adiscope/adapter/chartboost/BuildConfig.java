package com.fendabex.adiscope.adapter.chartboost;

/**
 * Adapter version read by NetworkVersions through reflection (an instance, then VERSION_NAME).
 */
public final class BuildConfig {
    public static final String VERSION_NAME = "9.2.1";
}
