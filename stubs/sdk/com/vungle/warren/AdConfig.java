// Stand-in for Vungle SDK 6.12 com.vungle.warren.AdConfig: plain replacement so the SDK's code runs here; not the real SDK.
package com.vungle.warren;

public class AdConfig {
}
