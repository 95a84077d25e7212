// Stand-in for Chartboost SDK 9.2 com.chartboost.sdk.events.ShowEvent: plain replacement so the SDK's code runs here; not the real SDK.
package com.chartboost.sdk.events;

public class ShowEvent {
}
