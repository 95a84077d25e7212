/*
 * Shows the offerwall's completed campaigns in a ListView, one row per CampaignDone, and opens a
 * detail or inquiry screen from each row. refreshList pulls the list from the hosting
 * AdvancedOfferwallActivity into the shared completedList field, and the inner HistoryAdapter
 * reads that field directly for its count, items and rows. The list view is found in onCreateView,
 * first filled in onActivityCreated, and reloaded through refresh. The package-private hooks
 * (loadCampaigns, getStatusText, getDateLabelName, getDateTime, getProcessingStatus, getTabName)
 * hold the tab-specific pieces, so a subclass can reuse the adapter and the row binding.
 */
package com.fendabex.adiscope.core.offerwall.adv.list;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.fendabex.adiscope.core.model.adv.AdType;
import com.fendabex.adiscope.core.model.adv.CampaignDone;
import com.fendabex.adiscope.core.model.adv.OfferwallItem;
import com.fendabex.adiscope.core.offerwall.adv.list.dialog.DetailDialogFragment;
import com.fendabex.adiscope.core.offerwall.adv.act.AdvancedOfferwallActivity;
import com.fendabex.adiscope.core.offerwall.adv.holder.OfferItemHolder;
import com.fendabex.adiscope.core.offerwall.adv.widget.OfferwallLauncher;
import com.fendabex.adiscope.core.offerwall.adv.widget.OfferwallUtils;
import com.fendabex.adiscope.core.offerwall.adv.widget.SafeClickListener;
import com.fendabex.adiscope.util.ResId;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class HistoryCompletedFragment extends BaseOfferwallFragment {

    /**
     * Shared with HistoryAdapter, which reads it on every getCount and getView call; refreshList
     * replaces it, so after notifyDataSetChanged the adapter shows the newly loaded list.
     */
    List<CampaignDone> completedList;
    private ListView listView;
    private HistoryAdapter adapter;

    /**
     * Joins the count, two localized pieces and the reward, adding a third localized total unit
     * only when the count is above one. For example, a count of 3 and reward R gives "3<unit>
     * <mark> <total> R", while a count of 1 gives "1<unit> <mark> R".
     */
    private String buildCompletedCountText(int rewardCount, String reward) {
        String result = "";

        result += String.valueOf(rewardCount);
        result += getActivity().getString(ResId.getStringId(getActivity(), "nps_offerwall_completed_count_detail_unit"));
        result += " ";
        result += getActivity().getString(ResId.getStringId(getActivity(), "nps_offerwall_completed_count_detail_mark"));
        result += " ";

        if (rewardCount > 1) {
            result += getActivity().getString(ResId.getStringId(getActivity(), "nps_offerwall_completed_count_total_unit"));
            result += " ";
        }

        result += reward;

        return result;
    }

    public static HistoryCompletedFragment newInstance() {
        return new HistoryCompletedFragment();
    }

    /**
     * Reloads completedList and shows the list when it has entries. The adapter and footer are
     * created together only on the first non-empty load, so the footer is added once and later
     * loads just notify the existing adapter.
     */
    private void refreshList() {
        // Requires the host to be an AdvancedOfferwallActivity; any other host throws
        // ClassCastException here.
        AdvancedOfferwallActivity activity = (AdvancedOfferwallActivity) getActivity();
        completedList = loadCampaigns(activity);

        if (completedList != null && completedList.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            if (adapter == null) {
                adapter = new HistoryAdapter(getActivity());
                listView.setAdapter(adapter);

                // Inflated without a parent because ListView attaches it itself as a footer row
                // after the items.
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View view = inflater.inflate(ResId.getLayoutId(getActivity(),
                        "nps_list_footer_history"), null, false);
                listView.addFooterView(view);
            } else {
                adapter.notifyDataSetChanged();
            }
        } else {
            // INVISIBLE hides the list but keeps its space in the layout. An existing adapter is
            // told of the change, since a hidden list is still laid out.
            listView.setVisibility(View.INVISIBLE);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void refresh() {
        refreshList();
    }

    // The parts that differ for the ongoing list (OngoingFragment overrides them).
    List<CampaignDone> loadCampaigns(AdvancedOfferwallActivity activity) {
        return activity.getDoneCampaigns();
    }

    /**
     * Status line for a completed row: the reward count text built from the campaign's count and
     * the formatted reward.
     */
    String getStatusText(CampaignDone campaign, String reward) {
        return buildCompletedCountText(campaign.getRewardCount(), reward);
    }

    /**
     * Resource name that getView resolves to a string id for the date label.
     */
    String getDateLabelName() {
        return "nps_offerwall_completed_date";
    }

    /**
     * Completion time in seconds; getView multiplies it by 1000 to get the milliseconds Date
     * expects.
     */
    long getDateTime(CampaignDone campaign) {
        return campaign.getDoneTime();
    }

    /**
     * Fixed status passed to OfferwallLauncher.openDetail for every row of this list; the campaign
     * itself is not inspected.
     */
    int getProcessingStatus(CampaignDone campaign) {
        return 2;
    }

    /**
     * Tab key passed to OfferwallLauncher.openDetail together with the row position.
     */
    String getTabName() {
        return "participationList2";
    }

    /**
     * Selection reported through BaseOfferwallFragment is ignored here; row clicks are handled by
     * the listeners set in getView.
     */
    @Override
    public void onItemSelected(OfferwallItem item) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so listView is already set when refreshList uses it.
        super.onActivityCreated(savedInstanceState);

        refreshList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResId.getLayoutId(getActivity(), "nps_fragment_history_completed"), container, false);

        // Kept for refreshList; it stays null until this runs.
        listView = view.findViewById(ResId.getId(getActivity(), "list_content"));

        return view;
    }

    /**
     * Adapter over the outer fragment's completedList. It keeps no copy, so getCount and
     * getCampaignDone read whatever list refreshList stored last.
     */
    public class HistoryAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public HistoryAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public CampaignDone getCampaignDone(int position) {
            return completedList.get(position);
        }

        @Override
        public int getCount() {
            return completedList.size();
        }

        @Override
        public Object getItem(int position) {
            return getCampaignDone(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so the same campaign can get a different id after a
            // reload.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;
            // Rows are inflated and their holder built only when ListView offers no recycled view.
            // A recycled view keeps its holder in the tag, so the lookups and fixed visibilities
            // below run once per row view.
            if (convertView == null) {
                view = inflater.inflate(ResId.getLayoutId(getActivity(), "nps_list_item_history"), parent, false);

                FrameLayout frameLayout = view.findViewById(ResId.getId(getActivity(), "layout_offerwall_item_frame"));
                frameLayout.setForeground(
                        getResources().getDrawable(ResId.getDrawableId(getActivity(), "nps_bg_layout_pressed_btn")
                        ));

                OfferItemHolder holder = new OfferItemHolder();
                holder.iconView = view.findViewById(ResId.getId(getActivity(), "iv_icon"));
                holder.subTitleView = view.findViewById(ResId.getId(getActivity(), "tv_sub_title"));
                holder.statusView = view.findViewById(ResId.getId(getActivity(), "tv_reward_detail"));
                holder.campaignTypeView = view.findViewById(ResId.getId(getActivity(), "view_campaign_type"));
                holder.nameView = view.findViewById(ResId.getId(getActivity(), "tv_title"));
                holder.infoView = view.findViewById(ResId.getId(getActivity(), "tv_reward"));
                holder.dateLabelView = view.findViewById(ResId.getId(getActivity(), "tv_date_desc"));
                holder.dateView = view.findViewById(ResId.getId(getActivity(), "tv_date"));
                holder.inquiryTextView = view.findViewById(ResId.getId(getActivity(), "tv_inquiry"));
                holder.inquiryView = view.findViewById(ResId.getId(getActivity(), "tv_inquiry_layout"));
                holder.defaultDateLayout = view.findViewById(ResId.getId(getActivity(), "layout_default_type"));
                holder.cpcaDateLayout = view.findViewById(ResId.getId(getActivity(), "layout_cpca_type"));
                holder.additionalPopupView = view.findViewById(ResId.getId(getActivity(), "img_additional_popup_offerwall"));
                holder.actionDateView = view.findViewById(ResId.getId(getActivity(),"tv_cpca_action_date"));
                holder.clickDateView = view.findViewById(ResId.getId(getActivity(), "tv_cpca_click_date"));

                // These visibilities are set only here, so the type, subtitle and reward views
                // stay hidden even though their text is set on every bind.
                holder.statusView.setVisibility(View.VISIBLE);
                holder.campaignTypeView.setVisibility(View.GONE);
                holder.subTitleView.setVisibility(View.GONE);
                holder.infoView.setVisibility(View.GONE);
                view.setTag(holder);
            } else {
                view = convertView;
            }

            final CampaignDone campaign = getCampaignDone(position);
            final OfferItemHolder holder = (OfferItemHolder) view.getTag();
            String reward = OfferwallUtils.formatReward(campaign.getRewardAmount(),
                    campaign.getRewardUnit(), false);

            // Every field is rebound on each call because a recycled view still shows the previous
            // row's data.
            holder.position = position;
            holder.iconView.setImageResource(ResId.getDrawableId(getActivity(), "nps_ic_face_rectangle"));
            holder.nameView.setText(campaign.getTitle());
            holder.statusView.setText(getStatusText(campaign, reward));
            holder.campaignTypeView.setBackgroundResource(OfferwallUtils.itemTypeDrawableId(getActivity(), campaign.getAdType()));
            holder.subTitleView.setText(campaign.getActionDescription());
            holder.infoView.setText(OfferwallUtils.formatReward(campaign.getRewardAmount(), campaign.getRewardUnit(), false));
            holder.dateLabelView.setText(getActivity().getString(ResId.getStringId(getActivity(), getDateLabelName())));

            // Created on each bind, using the device's default locale and time zone.
            SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");

            holder.dateView.setText(fullDateFormat.format(new Date(getDateTime(campaign) * 1000L)));

            // Both stay 0 for non-CPCA campaigns, which leads to the dash branch below. For a CPCA
            // campaign, a missing sponsorship item also leaves clickTime at 0.
            long clickTime = 0;
            long doneTime = 0;

            // CPCA campaigns show separate click and action dates instead of the default layout
            if (AdType.isOfferwallCPCA(campaign.getAdType()) || AdType.isSponsorshipCPCA(campaign.getAdType())) {
                clickTime = campaign.getSponsorshipItem() != null ? campaign.getSponsorshipItem().getClickDoneTime() : 0;
                doneTime = campaign.getDoneTime();

                if (holder.defaultDateLayout != null) {
                    holder.defaultDateLayout.setVisibility(View.GONE);
                }

                if (holder.cpcaDateLayout != null) {
                    holder.cpcaDateLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (holder.defaultDateLayout != null) {
                    holder.defaultDateLayout.setVisibility(View.VISIBLE);
                }

                if (holder.cpcaDateLayout != null) {
                    holder.cpcaDateLayout.setVisibility(View.GONE);
                }
            }

            // Only CPCA rows can have a positive doneTime. Such rows get the action date filled
            // and the click date left-aligned. Every other row gets a centered click date for the
            // dash.
            if(doneTime > 0) {

                if (holder.clickDateView != null) {
                    holder.clickDateView.setGravity(Gravity.NO_GRAVITY);
                }

                if (holder.actionDateView != null) {
                    holder.actionDateView.setText(fullDateFormat.format(new Date(doneTime * 1000)));
                }
            } else {
                if (holder.clickDateView != null) {
                    holder.clickDateView.setGravity(Gravity.CENTER_HORIZONTAL);
                    holder.clickDateView.setText("-");
                }
            }

            if (holder.clickDateView != null) {
                // A click time of 0 keeps the dash instead of the 1970 date.
                holder.clickDateView.setText(clickTime > 0 ? fullDateFormat.format(new Date(clickTime * 1000)) : "-");
            }

            // Listeners are replaced on every bind so a click uses this row's campaign and
            // position, not those of the row the view was recycled from.
            View frameView = view.findViewById(ResId.getId(getActivity(), "layout_offerwall_item_frame"));
            frameView.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSingleClick(View ignored) {
                    // A campaign with a sponsorship item opens the detail for that item wrapped in
                    // an OfferwallItem; otherwise the CampaignDone itself is passed. Both calls
                    // send this tab's status, the unit id, the tab name and the row position.
                    if (campaign.getSponsorshipItem() != null) {
                        OfferwallLauncher.openDetail(getActivity(),
                                getProcessingStatus(campaign),
                                new OfferwallItem(campaign.getSponsorshipItem()),
                                AdvancedOfferwallActivity.getUnitId(),
                                getTabName(),
                                position);
                    } else {
                        OfferwallLauncher.openDetail(getActivity(),
                                getProcessingStatus(campaign),
                                campaign,
                                AdvancedOfferwallActivity.getUnitId(),
                                getTabName(),
                                position);
                    }
                }
            });

            holder.inquiryView.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSingleClick(View ignored) {
                    // Shown through the activity's framework FragmentManager with an empty tag.
                    DetailDialogFragment.newInstance(campaign)
                            .show(getActivity().getFragmentManager(), "");
                }
            });

            // The holder, whose position was set above, is passed to the loader along with the
            // icon view.
            OfferwallUtils.loadImage(holder.iconView, campaign.getIconUrl(), holder);

            return view;
        }
    }
}
