// Stand-in for ironSource SDK 7.2 com.ironsource.mediationsdk.model.Placement: plain replacement so the SDK's code runs here; not the real SDK.
package com.ironsource.mediationsdk.model;

/**
 * Carries only the reward name and amount here; ironSource's Placement also carries the
 * placement's name and id.
 */
public class Placement {
    private final String rewardName;
    private final int rewardAmount;

    public Placement(String rewardName, int rewardAmount) {
        this.rewardName = rewardName;
        this.rewardAmount = rewardAmount;
    }

    public String getRewardName() {
        return rewardName;
    }

    public int getRewardAmount() {
        return rewardAmount;
    }
}
