// Stand-in for Pangle SDK 5.1 com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest: plain replacement so the SDK's code runs here; not the real SDK.
package com.bytedance.sdk.openadsdk.api.reward;

import java.util.Map;

public class PAGRewardedRequest {
    /**
     * Drops the map in this stub, whereas Pangle's request keeps the extra info for the ad load.
     */
    public void setExtraInfo(Map<String, Object> extraInfo) {
    }
}
