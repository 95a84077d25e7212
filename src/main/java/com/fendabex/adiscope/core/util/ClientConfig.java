/*
 * load fills static fields shared by the whole process, and the getters only read them, so the
 * values are null or false until load runs. Calling load again re-reads the file and overwrites
 * every field, so a key removed from the file is reset.
 */
package com.fendabex.adiscope.core.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Developer override, read by load() from "adiscope_client_config.properties" in the app's
 * external files dir (Android/data/&lt;package&gt;/files). Keys: enabled, mediaId, mediaSecret
 * (used when enabled), devMode, debugMode, packageName. Without the file every setting is off.
 */
public class ClientConfig {

    private static final String FILE_NAME = "adiscope_client_config.properties";

    private static boolean enabled;
    private static String mediaId;
    private static String mediaSecret;
    private static boolean devMode;
    private static boolean debugMode;
    private static String packageNameOverride;

    public static void load(Context context) {
        Properties properties = new Properties();
        // Null when shared storage is not available, which leaves every setting off.
        File dir = context.getExternalFilesDir(null);
        if (dir != null) {
            // A missing file raises FileNotFoundException, which is an IOException.
            // try-with-resources closes the stream either way.
            try (FileInputStream in = new FileInputStream(new File(dir, FILE_NAME))) {
                properties.load(in);
            } catch (IOException e) {
                // No override file: every setting stays off.
            }
        }
        // parseBoolean is true only for "true" in any letter case; a missing key or a value such
        // as "yes" gives false.
        enabled = Boolean.parseBoolean(properties.getProperty("enabled"));
        mediaId = properties.getProperty("mediaId");
        mediaSecret = properties.getProperty("mediaSecret");
        devMode = Boolean.parseBoolean(properties.getProperty("devMode"));
        debugMode = Boolean.parseBoolean(properties.getProperty("debugMode"));
        packageNameOverride = properties.getProperty("packageName");
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static String getMediaId() {
        return mediaId;
    }

    public static String getMediaSecret() {
        return mediaSecret;
    }

    public static boolean isDevMode() {
        return devMode;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static boolean isPackageNameOverridden() {
        // Any present key counts: packageName= with no value gives an empty string, which is still
        // reported as overridden.
        return packageNameOverride != null;
    }

    public static String getPackageNameOverride() {
        return packageNameOverride;
    }
}
