/*
 * Decides whether a network adapter's version meets a fixed per-network minimum, and throws
 * VersionException with a readable message when it does not. checkVersion routes a network name to
 * its minimum, and isVersionAtLeast does the numeric dotted comparison that every rule shares. An
 * unrecognised name, a null version or a part that is not an integer all count as unsupported.
 */
package com.fendabex.adiscope.core;

public class VersionChecker {

    public static void checkVersion(String version, String network) throws VersionException {
        boolean allowed = false;
        // Paired case labels share one minimum; a name matching no case leaves allowed false and
        // so throws.
        switch (network) {
            case "adcolony":
                allowed = isAdColonyVersionSupported(version);
                break;
            case "admob":
            case "admanager":
                allowed = isAdMobVersionSupported(version);
                break;
            case "max":
            case "applovin":
                allowed = isAppLovinVersionSupported(version);
                break;
            case "chartboost":
                allowed = isChartboostVersionSupported(version);
                break;
            case "fan":
                allowed = isFanVersionSupported(version);
                break;
            case "ironsource":
                allowed = isIronSourceVersionSupported(version);
                break;
            case "mobvista":
                allowed = isMobvistaVersionSupported(version);
                break;
            case "pangle":
                allowed = isPangleVersionSupported(version);
                break;
            case "tapjoy":
                allowed = isTapjoyVersionSupported(version);
                break;
            case "unityads":
                allowed = isUnityAdsVersionSupported(version);
                break;
            case "vungle":
                allowed = isVungleVersionSupported(version, network);
                break;
        }

        if (!allowed) {
            throw new VersionException(buildVersionError(version, network));
        }
    }

    /**
     * Each helper below only fixes the minimum dotted version for its network; the comparison
     * itself lives in isVersionAtLeast.
     */
    private static boolean isAdMobVersionSupported(final String version) {
        return isVersionAtLeast(version, "19.4.0.2");
    }

    private static boolean isAdColonyVersionSupported(final String version) {
        return isVersionAtLeast(version, "4.3.0.1");
    }

    // Compares dotted versions part by part, ignoring "-snapshot" and "-alpha" suffixes
    private static boolean isVersionAtLeast(String version, String minimumVersion) {
        if (version == null) {
            return false; // Version is not detected
        }

        try {
            // Parse version strings
            int snapshotDelimiterIndex = version.indexOf("-snapshot");
            if (snapshotDelimiterIndex > 0) {
                version = version.substring(0, snapshotDelimiterIndex);
            }
            int alphaDelimiterIndex = version.indexOf("-alpha");
            if (alphaDelimiterIndex > 0) {
                version = version.substring(0,alphaDelimiterIndex);
            }
            String[] currentParts = version.split("\\.");
            String[] minimumParts = minimumVersion.split("\\.");

            int maxLength = Math.max(currentParts.length, minimumParts.length);
            for (int i = 0; i < maxLength; i++) {
                // A part such as "2b" throws NumberFormatException here, which the catch below
                // turns into false.
                int currentPart = (i < currentParts.length) ? Integer.parseInt(currentParts[i]) : 0;
                int minimumPart = (i < minimumParts.length) ? Integer.parseInt(minimumParts[i]) : 0;

                if (currentPart < minimumPart) {
                    return false; // Earlier version
                } else if (currentPart > minimumPart) {
                    return true; // Later version
                }
            }

            // An equal version is accepted
            return true;
        } catch (Exception e) {
            return false; // Return false in case of any exception
        }
    }

    private static String buildVersionError(String version, String network) {
        return network + ":" + version + " is invalid version Please check the version!";
    }

    private static boolean isChartboostVersionSupported(String version) {
        return isVersionAtLeast(version, "8.2.9.0");
    }

    private static boolean isFanVersionSupported(String version) {
        return isVersionAtLeast(version, "6.1.0.2");
    }

    private static boolean isVungleVersionSupported(String version, String network) {
        return isVersionAtLeast(version, "6.8.0.2");
    }

    private static boolean isUnityAdsVersionSupported(String version) {
        return isVersionAtLeast(version, "3.5.0.2");
    }

    private static boolean isIronSourceVersionSupported(String version) {
        return isVersionAtLeast(version, "7.0.3.1");
    }

    private static boolean isMobvistaVersionSupported(String version) {
        return isVersionAtLeast(version, "13.1.1.3");
    }

    private static boolean isPangleVersionSupported(String version) {
        return isVersionAtLeast(version, "4.6.0.3.0");
    }

    private static boolean isTapjoyVersionSupported(String version) {
        return isVersionAtLeast(version, "12.7.1.1");
    }

    private static boolean isAppLovinVersionSupported(String version) {
        return isVersionAtLeast(version, "9.14.9.0");
    }

    /**
     * Checked exception carrying the message from buildVersionError, in the form network:version
     * followed by fixed text; loadNetworkAdapter declares it.
     */
    public static class VersionException extends Exception {
        public VersionException(String error) {
            super(error);
        }
    }
}
