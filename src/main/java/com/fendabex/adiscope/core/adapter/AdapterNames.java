/*
 * Maps a short ad-network key to the fully qualified package name or adapter class name used for
 * that network's adapter. Both methods return an empty string for any key they do not list, and a
 * null key throws NullPointerException because a switch on a String hashes it first.
 */
package com.fendabex.adiscope.core.adapter;

public class AdapterNames {

    /**
     * Two keys share one package because both of their adapter classes live in the same package.
     * Matching is exact and case-sensitive, so a key in another case falls through to the empty
     * result.
     */
    public static String getAdapterPackage(String name) {
        switch (name) {
            case "admob":
            case "admanager":
                return "com.fendabex.adiscope.adapter.admob";
            case "max":
                return "com.fendabex.adiscope.adapter.max";
            case "applovin":
                return "com.fendabex.adiscope.adapter.applovin";
            case "unityads":
                return "com.fendabex.adiscope.adapter.unityads";
            case "vungle":
                return "com.fendabex.adiscope.adapter.vungle";
            case "tapjoy":
                return "com.fendabex.adiscope.adapter.tapjoy";
            case "ironsource":
                return "com.fendabex.adiscope.adapter.ironsource";
            case "pangle":
                return "com.fendabex.adiscope.adapter.pangle";
            case "mobvista":
                return "com.fendabex.adiscope.adapter.mobvista";
            case "chartboost":
                return "com.fendabex.adiscope.adapter.chartboost";
            case "adcolony":
                return "com.fendabex.adiscope.adapter.adcolony";
            case "fan":
                return "com.fendabex.adiscope.adapter.fan";
        }
        // An empty string, not null, tells the caller that the key is unknown, so callers should
        // check with isEmpty.
        return "";
    }

    /**
     * Accepts the same keys as getAdapterPackage, and each class returned here sits inside the
     * package that method returns for the same key. For example, the second key of the shared pair
     * resolves to a distinct class inside the shared package.
     */
    public static String getAdapterClass(String name) {
        switch (name) {
            case "admob":
                return "com.fendabex.adiscope.adapter.admob.AdMobAdapter";
            case "admanager":
                return "com.fendabex.adiscope.adapter.admob.AdmanagerAdapter";
            case "max":
                return "com.fendabex.adiscope.adapter.max.MaxAdapter";
            case "applovin":
                return "com.fendabex.adiscope.adapter.applovin.AppLovinAdapter";
            case "unityads":
                return "com.fendabex.adiscope.adapter.unityads.UnityAdsAdapter";
            case "vungle":
                return "com.fendabex.adiscope.adapter.vungle.VungleAdapter";
            case "tapjoy":
                return "com.fendabex.adiscope.adapter.tapjoy.TapJoyAdapter";
            case "ironsource":
                return "com.fendabex.adiscope.adapter.ironsource.IronSourceAdapter";
            case "pangle":
                return "com.fendabex.adiscope.adapter.pangle.PangleAdapter";
            case "mobvista":
                return "com.fendabex.adiscope.adapter.mobvista.MobVistaAdapter";
            case "chartboost":
                return "com.fendabex.adiscope.adapter.chartboost.ChartboostAdapter";
            case "adcolony":
                return "com.fendabex.adiscope.adapter.adcolony.AdColonyAdapter";
            case "fan":
                return "com.fendabex.adiscope.adapter.fan.FanAdapter";
        }
        // An empty string means the key is unknown here too.
        return "";
    }
}
