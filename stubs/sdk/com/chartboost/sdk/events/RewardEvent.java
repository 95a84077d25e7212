// Stand-in for Chartboost SDK 9.2 com.chartboost.sdk.events.RewardEvent: plain replacement so the SDK's code runs here; not the real SDK.
package com.chartboost.sdk.events;

public class RewardEvent {
    private final int reward;

    public RewardEvent(int reward) {
        this.reward = reward;
    }

    public int getReward() {
        return reward;
    }
}
