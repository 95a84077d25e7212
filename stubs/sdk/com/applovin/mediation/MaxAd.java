// Stand-in for AppLovin MAX 11.9 com.applovin.mediation.MaxAd: plain replacement so the SDK's code runs here; not the real SDK.
package com.applovin.mediation;

public interface MaxAd {
    String getAdUnitId();

    String getCreativeId();

    String getNetworkName();

    double getRevenue();

    String getNetworkPlacement();

    String getRevenuePrecision();
}
