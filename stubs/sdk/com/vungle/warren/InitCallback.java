// Stand-in for Vungle SDK 6.12 com.vungle.warren.InitCallback: plain replacement so the SDK's code runs here; not the real SDK.
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

public interface InitCallback {
    void onSuccess();

    void onError(VungleException exception);

    void onAutoCacheAdAvailable(String placementId);
}
