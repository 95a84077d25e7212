// Stand-in for Chartboost SDK 9.2 com.chartboost.sdk.callbacks.DismissibleAdCallback: plain replacement so the SDK's code runs here; not the real SDK.
package com.chartboost.sdk.callbacks;

import com.chartboost.sdk.events.DismissEvent;

public interface DismissibleAdCallback extends AdCallback {
    void onAdDismiss(DismissEvent dismissEvent);
}
