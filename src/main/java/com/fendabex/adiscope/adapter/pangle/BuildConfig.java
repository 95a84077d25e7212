package com.fendabex.adiscope.adapter.pangle;

/**
 * Adapter version read by NetworkVersions through reflection (an instance, then VERSION_NAME).
 */
public final class BuildConfig {
    public static final String VERSION_NAME = "5.1.0.8.0";
}
