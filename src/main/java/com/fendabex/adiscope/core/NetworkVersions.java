/*
 * Finds each mediation network's adapter by reflection through AdapterNames and reads the version
 * string from that adapter's BuildConfig. loadNetworkAdapter instantiates an adapter and then lets
 * VersionChecker reject it if the version is too low. getNetworkVersions reports every version it
 * can read as a JSON string.
 */
package com.fendabex.adiscope.core;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

import com.fendabex.adiscope.core.adapter.AdapterNames;

public class NetworkVersions {
    /**
     * Networks queried by getNetworkVersions; HashSet iteration order is unspecified, so the JSON
     * key order is too.
     */
    public static final HashSet<String> SUPPORTED_NETWORKS = new HashSet<>(Arrays.asList(
            "adcolony",
            "admob",
            "chartboost",
            "fan",
            "ironsource",
            "mobvista",
            "pangle",
            "tapjoy",
            "unityads",
            "vungle",
            "applovin"
    ));

    public static Object loadNetworkAdapter(ClassLoader classLoader, String network) throws VersionChecker.VersionException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchFieldException {
        Object net = null;
        Class<?> adptrClass = classLoader.loadClass(AdapterNames.getAdapterClass(network));
        // The adapter is instantiated before its version is checked, so its no-argument
        // constructor has already run by the time a VersionException is thrown.
        net = adptrClass.newInstance();

        String version = getNetworkVersionName(classLoader, network);
        VersionChecker.checkVersion(version, network);
        return net;
    }

    public static String getNetworkVersions() {
        JSONObject jsonObject = new JSONObject();
        for (String network : SUPPORTED_NETWORKS) {
            try {
                String version = getNetworkVersionName(NetworkVersions.class.getClassLoader(), network);
                // A network whose BuildConfig cannot be loaded or read is skipped by the empty
                // catch, as is an empty version.
                if (!TextUtils.isEmpty(version)) {
                    jsonObject.put(network, version);
                }
            } catch (Exception ignored) {

            }
        }

        String json = "";
        try {
            json = jsonObject.toString(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static String getNetworkVersionName(ClassLoader classLoader, String network) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchFieldException {
        String buildClass = AdapterNames.getAdapterPackage(network) + ".BuildConfig";
        Class<?> buildConfig = classLoader.loadClass(buildClass);
        Object buildConfigInstance = buildConfig.newInstance();
        // Reads the public VERSION_NAME field reflectively; a missing class or field surfaces as
        // the declared exceptions.
        return (String) buildConfig.getField("VERSION_NAME").get(buildConfigInstance);
    }
}
