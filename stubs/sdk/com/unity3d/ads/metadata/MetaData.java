// Stand-in for Unity Ads SDK 4.2 com.unity3d.ads.metadata.MetaData: plain replacement so the SDK's code runs here; not the real SDK.
package com.unity3d.ads.metadata;

import android.content.Context;

public class MetaData {
    public MetaData(Context context) {
    }

    /**
     * Stores nothing here; Unity Ads keeps the pair and sends it on commit.
     */
    public boolean set(String key, Object value) {
        return true;
    }

    public void commit() {
    }
}
