// Stand-in for Vungle SDK 6.12 com.vungle.warren.LoadAdCallback: plain replacement so the SDK's code runs here; not the real SDK.
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

public interface LoadAdCallback {
    void onAdLoad(String placementId);

    void onError(String placementId, VungleException exception);
}
