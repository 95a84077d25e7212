package com.fendabex.adiscope.adapter.ironsource;

/**
 * Adapter version read by NetworkVersions through reflection (an instance, then VERSION_NAME).
 */
public final class BuildConfig {
    public static final String VERSION_NAME = "7.2.1.3";
}
