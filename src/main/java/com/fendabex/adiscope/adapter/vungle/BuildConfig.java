package com.fendabex.adiscope.adapter.vungle;

/**
 * Adapter version read by NetworkVersions through reflection (an instance, then VERSION_NAME).
 */
public final class BuildConfig {
    public static final String VERSION_NAME = "6.12.1.1";
}
