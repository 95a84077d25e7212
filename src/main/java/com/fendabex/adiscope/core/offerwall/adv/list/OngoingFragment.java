/*
 * Specializes HistoryCompletedFragment through its hooks. The rows come from the activity's
 * attended campaigns, the status text is the bare reward, the date is the attend time under its
 * own label, and the tab name is participationList1.
 */
package com.fendabex.adiscope.core.offerwall.adv.list;

import com.fendabex.adiscope.core.model.adv.CampaignDone;
import com.fendabex.adiscope.core.offerwall.adv.act.AdvancedOfferwallActivity;

import java.util.List;

/**
 * Lists the campaigns the user has joined but not completed, newest attend time first. Rows are
 * the completed list's rows with the attend date; a row opens the detail screen as participating
 * while the campaign is still on offer, and as past its deadline otherwise.
 */
public class OngoingFragment extends HistoryCompletedFragment {

    public static OngoingFragment newInstance() {
        return new OngoingFragment();
    }

    @Override
    List<CampaignDone> loadCampaigns(AdvancedOfferwallActivity activity) {
        return activity.getAttendedCampaigns();
    }

    @Override
    String getStatusText(CampaignDone campaign, String reward) {
        // Returns the reward text unchanged, with no completion wording added.
        return reward;
    }

    @Override
    String getDateLabelName() {
        return "nps_offerwall_ongoing_date";
    }

    @Override
    long getDateTime(CampaignDone campaign) {
        // Seconds, like every CampaignDone time.
        return campaign.getAttendTime();
    }

    /**
     * The activity sets validStatus 0 on entries that are still offered: 1 (participating), else 3
     * (deadline).
     */
    @Override
    int getProcessingStatus(CampaignDone campaign) {
        // Example: validStatus 0 gives 1; 2, or any other value, gives 3.
        return campaign.getValidStatus() == 0 ? 1 : 3;
    }

    @Override
    String getTabName() {
        return "participationList1";
    }
}
