package com.fendabex.adiscope.adapter.unityads;

/**
 * Adapter version read by NetworkVersions through reflection (an instance, then VERSION_NAME).
 */
public final class BuildConfig {
    public static final String VERSION_NAME = "4.2.1.1";
}
