// Stand-in for Vungle SDK 6.12 com.vungle.warren.Vungle: plain replacement so the SDK's code runs here; not the real SDK.
// Every answer is posted to the main looper. init: onSuccess. loadAd: onAdLoad(placementId) and canPlayAd true, or
// onError(placementId, VungleException code 1 = no fill) when noFill. playAd: onAdStart, onAdRewarded, onAdEnd(placementId),
// or onError(placementId, VungleException code 2) when playError. Switches for tests and the example:
//   Vungle.noFill = true -> every loadAd answers no fill
//   Vungle.playError = true -> every playAd answers an error instead of playing
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vungle.warren.error.VungleException;

import java.util.HashSet;
import java.util.Set;

public class Vungle {
    public static boolean noFill = false;
    public static boolean playError = false;

    private static boolean initialized;
    private static final Set<String> loaded = new HashSet<>();

    public static void init(String appId, Context context, InitCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            callback.onSuccess();
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Loads here even before init; Vungle answers onError when the SDK is not initialized.
     */
    public static void loadAd(String placementId, LoadAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (noFill) {
                callback.onError(placementId, new VungleException(1));
            } else {
                loaded.add(placementId);
                callback.onAdLoad(placementId);
            }
        });
    }

    public static boolean canPlayAd(String placementId) {
        return loaded.contains(placementId);
    }

    /**
     * Does nothing in this stub; Vungle uses these fields for the incentivized close dialog and
     * the user id.
     */
    public static void setIncentivizedFields(String userId, String title, String body, String keepWatching, String close) {
    }

    /**
     * Plays here even when canPlayAd is false and ignores the settings; Vungle answers onError for
     * a placement with no loaded ad.
     */
    public static void playAd(String placementId, AdConfig settings, PlayAdCallback callback) {
        loaded.remove(placementId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (playError) {
                callback.onError(placementId, new VungleException(2));
                return;
            }
            callback.onAdStart(placementId);
            callback.onAdRewarded(placementId);
            callback.onAdEnd(placementId);
        });
    }
}
