/*
 * Serialises one CampaignDone into the fragment arguments in newInstance. When the framework
 * builds the dialog, it reads the campaign back and fills the detail message string resource with
 * the formatted reward, the two times and the trace id.
 */
package com.fendabex.adiscope.core.offerwall.adv.list.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.fendabex.adiscope.core.model.adv.CampaignDone;
import com.fendabex.adiscope.core.offerwall.adv.widget.OfferwallUtils;
import com.fendabex.adiscope.util.ResId;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows the details of one history campaign that the user needs for an inquiry: reward, attend
 * and done dates, and the trace id.
 */
public class DetailDialogFragment extends BaseDialog {

    public static DetailDialogFragment newInstance(CampaignDone campaign) {
        DetailDialogFragment dialog = new DetailDialogFragment();
        Bundle args = new Bundle();
        // Arguments, unlike fields, survive recreation of the fragment, so the dialog can be
        // rebuilt from them.
        args.putSerializable("campaign", campaign);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CampaignDone campaign = (CampaignDone) getArguments().getSerializable("campaign");
        // Times are in seconds, like in the history rows.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");
        // Seconds times 1000L gives the milliseconds that Date needs, in long so the product
        // cannot overflow an int; a done time of 0 or less shows a dash instead.
        String message = getString(ResId.getStringId(getActivity(), "nps_offerwall_detail_dialog_message"),
                OfferwallUtils.formatReward(campaign.getRewardAmount(), campaign.getRewardUnit(), false),
                dateFormat.format(new Date(campaign.getAttendTime() * 1000L)),
                campaign.getDoneTime() > 0 ? dateFormat.format(new Date(campaign.getDoneTime() * 1000L)) : "-",
                campaign.getAdiscopeTraceId());
        return buildDialog(campaign.getTitle(), message, false);
    }
}
