/*
 * Shows a help screen with three illustrations and three buttons that lead elsewhere in the
 * offerwall history. bindViews finds the buttons and applies themed backgrounds, text color and
 * help images, and bindClickListeners then wires the buttons, so it must run after bindViews has
 * set the button fields. Two buttons ask the hosting AdvancedOfferwallActivity to switch history
 * views. The third opens the inquiry flow with the activity's attended and done campaign lists.
 */
package com.fendabex.adiscope.core.offerwall.adv.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fendabex.adiscope.core.model.adv.CampaignDone;
import com.fendabex.adiscope.core.offerwall.adv.act.AdvancedOfferwallActivity;
import com.fendabex.adiscope.core.offerwall.adv.widget.OfferwallLauncher;
import com.fendabex.adiscope.core.offerwall.adv.widget.OfferwallResourceUtils;
import com.fendabex.adiscope.core.offerwall.adv.widget.SafeClickListener;
import com.fendabex.adiscope.core.support.v4.app.Fragment;
import com.fendabex.adiscope.util.ResId;

import java.util.ArrayList;
import java.util.List;

public class HistoryHelpFragment extends Fragment {

    Button ongoingButton;
    Button completeButton;
    Button inquiryButton;

    public static HistoryHelpFragment newInstance() {
        return new HistoryHelpFragment();
    }

    /**
     * getView is non-null only after onCreateView, which is why this runs from onActivityCreated.
     */
    private void bindViews() {
        View view = getView();
        ongoingButton = view.findViewById(ResId.getId(getActivity(), "btn_goto_ongoing"));
        completeButton = view.findViewById(ResId.getId(getActivity(), "btn_goto_complete"));
        inquiryButton = view.findViewById(ResId.getId(getActivity(), "btn_goto_inquiry"));

        // Drawable names here are resolved through OfferwallResourceUtils rather than ResId. All
        // three buttons share one transparent rounded background and the theme color.
        ongoingButton.setBackgroundResource(OfferwallResourceUtils.getDrawableId(getActivity(),
                "_bg_transparent_round"));

        completeButton.setBackgroundResource(OfferwallResourceUtils.getDrawableId(getActivity(),
                "_bg_transparent_round"));

        inquiryButton.setBackgroundResource(OfferwallResourceUtils.getDrawableId(getActivity(),
                "_bg_transparent_round"));

        ongoingButton.setTextColor(OfferwallResourceUtils.getThemeColor(getActivity()));
        completeButton.setTextColor(OfferwallResourceUtils.getThemeColor(getActivity()));
        inquiryButton.setTextColor(OfferwallResourceUtils.getThemeColor(getActivity()));

        view.findViewById(ResId.getId(getActivity(),
                "iv_help1")).setBackgroundResource(OfferwallResourceUtils.getDrawableId(getActivity(),
                "_ic_help1"));

        view.findViewById(ResId.getId(getActivity(),
                "iv_help2")).setBackgroundResource(OfferwallResourceUtils.getDrawableId(getActivity(),
                "_ic_help2"));

        view.findViewById(ResId.getId(getActivity(),
                "iv_help3")).setBackgroundResource(OfferwallResourceUtils.getDrawableId(getActivity(),
                "_ic_help3"));
    }

    private void bindClickListeners() {
        ongoingButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSingleClick(View ignored) {
                // The host is cast on each click; a host other than AdvancedOfferwallActivity
                // throws ClassCastException.
                AdvancedOfferwallActivity activity = (AdvancedOfferwallActivity) getActivity();
                activity.selectHistoryView("VIEW_ONGOING");
            }
        });

        completeButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSingleClick(View v) {
                AdvancedOfferwallActivity activity = (AdvancedOfferwallActivity) getActivity();
                activity.selectHistoryView("VIEW_COMPLETE");
            }
        });

        inquiryButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSingleClick(View v) {
                AdvancedOfferwallActivity activity = (AdvancedOfferwallActivity) getActivity();
                List attendedList = activity.getAttendedCampaigns();
                List doneList = activity.getDoneCampaigns();
                // Both lists are copied into new ArrayLists before launching, so the launched
                // screen gets its own lists rather than the activity's. A null list from the
                // activity would throw NullPointerException here.
                OfferwallLauncher.launch(getActivity(), new ArrayList<CampaignDone>(attendedList),
                        new ArrayList<CampaignDone>(doneList));
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Order matters: bindClickListeners reads the button fields that bindViews sets.
        bindViews();
        bindClickListeners();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout holds the three buttons and help images that bindViews looks up by id.
        return inflater.inflate(ResId.getLayoutId(getActivity(), "nps_fragment_history_help"), container, false);
    }
}
