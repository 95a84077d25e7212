// Stand-in for AppLovin MAX 11.9 com.applovin.mediation.MaxError: plain replacement so the SDK's code runs here; not the real SDK.
package com.applovin.mediation;

public interface MaxError {
    int getCode();

    String getMessage();
}
