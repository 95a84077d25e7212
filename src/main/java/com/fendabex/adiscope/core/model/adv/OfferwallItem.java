/*
 * Serializable model of one offerwall entry: ad type, title, reward amount, unit and count, icon,
 * trace id, rejoin flag, click reward and placement fields such as group, top place and priority.
 * It is either empty from the no-argument constructor or filled from a SponsorshipItem. Apart from
 * setTitle it can only be read.
 */
package com.fendabex.adiscope.core.model.adv;

import java.io.Serializable;

public class OfferwallItem implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized items readable as long as the class stays
     * compatible.
     */
    private static final long serialVersionUID = -961505057330022410L;
    String adType;
    String iconUrl;
    String title;
    String description;
    String packageName;
    String campaignKey;
    String adiscopeTraceId;
    long rewardAmount;
    int rewardCount;
    String rewardUnit;
    String actionDescription;
    String network;
    SponsorshipItem sponsorshipItem;
    boolean rejoinable;

    long clickRewardAmount;
    long clickDoneTime;
    int groupId;
    boolean topPlace;
    int topPlacePriority;
    int priority;

    public OfferwallItem() {
    }

    /**
     * Copies the sponsorship fields into this item's own fields and keeps a reference to the
     * source. description, packageName, campaignKey, groupId, topPlace, topPlacePriority and
     * priority are not set here and keep their Java defaults. A null argument throws on the first
     * getter call.
     */
    public OfferwallItem(SponsorshipItem sponsorshipItem) {
        this.sponsorshipItem = sponsorshipItem;
        this.adType = sponsorshipItem.getAdType();
        this.title = sponsorshipItem.getAdvertiserName();
        this.actionDescription = sponsorshipItem.getPaymentCondition();
        this.rewardAmount = sponsorshipItem.getRewardAmount();
        this.rewardUnit = sponsorshipItem.getRewardUnit();
        this.rewardCount = sponsorshipItem.getRewardCount();
        this.iconUrl = sponsorshipItem.getIconImgUrl();
        this.adiscopeTraceId = sponsorshipItem.getAdiscopeTraceId();
        // These three values are read as fields of SponsorshipItem rather than through getters,
        // which works because both classes are in the same package.
        this.rejoinable = sponsorshipItem.reAttendAvailable;
        this.clickRewardAmount = sponsorshipItem.clickRewardAmount;
        this.clickDoneTime = sponsorshipItem.clickDoneTime;

        // Built from a sponsorship, the network is the empty string; after the no-argument
        // constructor it stays null.
        this.network = "";

    }

    public String getActionDescription() {
        return actionDescription;
    }

    public String getAdType() {
        return adType;
    }

    public String getAdiscopeTraceId() {
        return adiscopeTraceId;
    }

    public String getCampaignKey() {
        return campaignKey;
    }

    public long getClickDoneTime() {
        return clickDoneTime;
    }

    public long getClickRewardAmount() {
        return clickRewardAmount;
    }

    public String getDescription() {
        return description;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getNetwork() {
        return network;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getPriority() {
        return priority;
    }

    public long getRewardAmount() {
        return rewardAmount;
    }

    public int getRewardCount() {
        return rewardCount;
    }

    public String getRewardUnit() {
        return rewardUnit;
    }

    public SponsorshipItem getSponsorshipItem() {
        return sponsorshipItem;
    }

    public String getTitle() {
        return title;
    }

    public int getTopPlacePriority() {
        return topPlacePriority;
    }

    public boolean isRejoinable() {
        return rejoinable;
    }

    public boolean isTopPlace() {
        return topPlace;
    }

    /**
     * The only setter; it replaces the title that the constructor took from the advertiser name.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The nested sponsorshipItem is printed through its own toString.
     */
    @Override
    public String toString() {
        return "OfferwallItem{" +
                "groupId=" + groupId +
                ", iconUrl='" + iconUrl + '\'' +
                ", packageName='" + packageName + '\'' +
                ", rewardAmount=" + rewardAmount +
                ", rewardUnit='" + rewardUnit + '\'' +
                ", rewardCount=" + rewardCount +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", campaignKey='" + campaignKey + '\'' +
                ", adType='" + adType + '\'' +
                ", network='" + network + '\'' +
                ", actionDescription='" + actionDescription + '\'' +
                ", sponsorshipItem=" + sponsorshipItem +
                ", topPlace=" + topPlace +
                ", topPlacePriority=" + topPlacePriority +
                ", rejoinable=" + rejoinable +
                ", priority=" + priority +
                ", adiscopeTraceId=" + adiscopeTraceId +
                ", clickRewardAmount=" + clickRewardAmount +
                ", clickDoneTime=" + clickDoneTime +
                '}';
    }
}
