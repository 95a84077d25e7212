/*
 * Wraps one campaign list. The getter hands back the stored reference, so changes made through it
 * show in this object.
 */
package com.fendabex.adiscope.core.model.adv;

import java.util.List;

/**
 * The offerwall campaigns of a user.
 */
public class OfferwallInfo {
    List<OfferwallItem> campaignList;

    public List<OfferwallItem> getCampaignList() {
        return campaignList;
    }

    public void setCampaignList(List<OfferwallItem> campaignList) {
        this.campaignList = campaignList;
    }
}
