// Stand-in for Unity Ads SDK 4.2 com.unity3d.ads.metadata.PlayerMetaData: plain replacement so the SDK's code runs here; not the real SDK.
package com.unity3d.ads.metadata;

import android.content.Context;

public class PlayerMetaData extends MetaData {
    public PlayerMetaData(Context context) {
        super(context);
    }

    public void setServerId(String serverId) {
        set("player.server_id", serverId);
    }
}
