/*
 * Serializable value object for one sponsorship: its ids, display texts, image URLs, reward
 * figures, priority and two flags. Most fields have getters only. adType and advertiserName also
 * have setters, so a caller can relabel an item after parsing. RecommendListFragment matches rows
 * by itemId, leaves items with hideBigBanner off its list, and uses adType to gate opening and to
 * style CPCA rows.
 */
package com.fendabex.adiscope.core.model.adv;

import java.io.Serializable;

/**
 * A sponsored campaign (ad type SP_*). Times are in seconds. OfferwallItem reads
 * reAttendAvailable, clickRewardAmount and clickDoneTime directly.
 */
public class SponsorshipItem implements Serializable {
    /**
     * Identity used for matching. RecommendListFragment removes banner rows by this id, and every
     * click log sends it together with creativesId.
     */
    int itemId;
    int creativesId;
    /**
     * Compared against names such as SP_CPA, SP_CPCA and SP_CPS by AdType and by
     * RecommendListFragment's switches.
     */
    String adType;
    String advertiserName;
    String eventDetail;
    String paymentCondition;
    String mainImgUrl;
    String iconImgUrl;
    String adiscopeTraceId;
    String rewardText;
    String prefixReward;
    long rewardAmount;
    String rewardUnit;
    int rewardCount;
    /**
     * Together with clickDoneTime, this describes a click reward separate from rewardAmount;
     * clickDoneTime is in seconds like the other times.
     */
    long clickRewardAmount;
    long clickDoneTime;
    int priority;
    /**
     * When true, RecommendListFragment never puts the item in its banner rows, whatever its type.
     */
    boolean hideBigBanner;
    boolean reAttendAvailable;

    public int getItemId() {
        return itemId;
    }

    public int getCreativesId() {
        return creativesId;
    }

    public String getAdType() {
        return adType;
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }

    public String getAdvertiserName() {
        return advertiserName;
    }

    public void setAdvertiserName(String advertiserName) {
        this.advertiserName = advertiserName;
    }

    public String getEventDetail() {
        return eventDetail;
    }

    public String getPaymentCondition() {
        return paymentCondition;
    }

    public String getMainImgUrl() {
        return mainImgUrl;
    }

    public String getIconImgUrl() {
        return iconImgUrl;
    }

    public String getAdiscopeTraceId() {
        return adiscopeTraceId;
    }

    public String getRewardText() {
        return rewardText;
    }

    public String getPrefixReward() {
        return prefixReward;
    }

    public long getRewardAmount() {
        return rewardAmount;
    }

    public String getRewardUnit() {
        return rewardUnit;
    }

    public int getRewardCount() {
        return rewardCount;
    }

    public long getClickRewardAmount() {
        return clickRewardAmount;
    }

    public long getClickDoneTime() {
        return clickDoneTime;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isHideBigBanner() {
        return hideBigBanner;
    }

    public boolean isReAttendAvailable() {
        return reAttendAvailable;
    }
}
