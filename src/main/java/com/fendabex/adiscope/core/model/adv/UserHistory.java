/*
 * Holds the ongoing and done history lists. Both can be replaced through setters. The getters
 * return the stored references, so a list missing from the answer stays null.
 */
package com.fendabex.adiscope.core.model.adv;

import java.util.List;

/**
 * The user's attended (ongoing) and done campaigns.
 */
public class UserHistory {
    List<CampaignDone> attendOfferwallList;
    List<CampaignDone> doneOfferwallList;

    public List<CampaignDone> getAttendOfferwallList() {
        return attendOfferwallList;
    }

    public void setAttendOfferwallList(List<CampaignDone> attendOfferwallList) {
        this.attendOfferwallList = attendOfferwallList;
    }

    public List<CampaignDone> getDoneOfferwallList() {
        return doneOfferwallList;
    }

    public void setDoneOfferwallList(List<CampaignDone> doneOfferwallList) {
        this.doneOfferwallList = doneOfferwallList;
    }
}
