// Stand-in for AppLovin MAX 11.9 com.applovin.mediation.MaxReward: plain replacement so the SDK's code runs here; not the real SDK.
package com.applovin.mediation;

public interface MaxReward {
    String getLabel();

    int getAmount();
}
