// Stand-in for Chartboost SDK 9.2 com.chartboost.sdk.callbacks.StartCallback: plain replacement so the SDK's code runs here; not the real SDK.
package com.chartboost.sdk.callbacks;

import com.chartboost.sdk.events.StartError;

public interface StartCallback {
    /** startError is null when the SDK started. */
    void onStartCompleted(StartError startError);
}
