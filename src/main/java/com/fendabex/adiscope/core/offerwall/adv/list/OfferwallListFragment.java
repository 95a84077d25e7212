/*
 * Base for offerwall tabs that show a ListView of top-place items followed by regular items.
 * Subclasses fill topPlaceItems and regularItems in loadItems. reloadItems then runs
 * updateListView, which creates the OfferwallAdapter once and afterwards only notifies it. The
 * adapter and both click listeners treat the two lists as one sequence with top-place items first,
 * so any change to either list needs notifyDataSetChanged before the rows match it. onCreateView
 * sets listView, which updateListView needs before onActivityCreated loads items and may open a
 * sponsorship item named in the arguments.
 */
package com.fendabex.adiscope.core.offerwall.adv.list;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.fendabex.adiscope.core.AdiscopeCore;
import com.fendabex.adiscope.core.util.ClientConfig;
import com.fendabex.adiscope.core.event.ReportQueue;
import com.fendabex.adiscope.core.model.adv.AdType;
import com.fendabex.adiscope.core.model.adv.OfferwallItem;
import com.fendabex.adiscope.core.model.adv.SponsorshipItem;
import com.fendabex.adiscope.core.offerwall.adv.act.AdvancedOfferwallActivity;
import com.fendabex.adiscope.core.offerwall.adv.holder.BaseItemHolder;
import com.fendabex.adiscope.core.offerwall.adv.widget.OfferwallLauncher;
import com.fendabex.adiscope.core.offerwall.adv.widget.OfferwallResourceUtils;
import com.fendabex.adiscope.core.offerwall.adv.widget.OfferwallUtils;
import com.fendabex.adiscope.core.offerwall.adv.widget.SafeItemClickListener;
import com.fendabex.adiscope.util.ResId;

import java.util.ArrayList;
import java.util.List;

public abstract class OfferwallListFragment extends BaseOfferwallFragment {
    protected ListView listView;
    protected OfferwallAdapter adapter;
    /**
     * Shown at the top of the list: the adapter maps positions below this list's size here and
     * every later position to regularItems.
     */
    protected List<OfferwallItem> topPlaceItems = new ArrayList<>();
    protected List<OfferwallItem> regularItems = new ArrayList<>();

    /**
     * loadItems must refill both lists before updateListView decides visibility and notifies the
     * adapter, so the order of these calls matters.
     */
    private void reloadItems() {
        loadItems();
        updateListView();
    }

    @Override
    public void refresh() {
        reloadItems();
    }

    @Override
    public void removeItem(OfferwallItem item) {
        if (item == null) return;

        // A sponsored item is matched by sponsorship item id and searched for only in
        // regularItems. Other items are matched by group id, first in topPlaceItems and then in
        // regularItems. At most the first match is removed.
        if (item.getSponsorshipItem() != null) {
            int itemId = item.getSponsorshipItem().getItemId();
            if (regularItems != null && regularItems.size() > 0) {
                for (OfferwallItem regularItem : regularItems) {
                    if (regularItem.getSponsorshipItem() != null && regularItem.getSponsorshipItem().getItemId() == itemId) {
                        // Each removal inside a for-each loop is followed at once by return, so
                        // the iterator never advances after the list changes and no
                        // ConcurrentModificationException occurs.
                        regularItems.remove(regularItem);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                }
            }
        } else {

            int groupId = item.getGroupId();

            if (topPlaceItems != null && topPlaceItems.size() > 0) {
                for (OfferwallItem topPlaceItem : topPlaceItems) {
                    // The match is by group id, so the first item sharing the group is removed
                    // even if it is not the same object as the argument.
                    if (topPlaceItem.getGroupId() == groupId) {
                        topPlaceItems.remove(topPlaceItem);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                }
            }

            if (regularItems != null && regularItems.size() > 0) {
                for (OfferwallItem regularItem : regularItems) {
                    if (regularItem.getGroupId() == groupId) {
                        regularItems.remove(regularItem);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                }
            }
        }
    }

    abstract void loadItems();


    abstract String getOfferwallType();

    void updateListView() {
        // Visibility depends on regularItems alone: a load with top-place items but no regular
        // items still hides the list.
        if (regularItems != null && regularItems.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            // The adapter and the footer are created on the first non-empty load only, so the
            // footer is added once and later loads just notify. If the first load is empty, no
            // adapter exists until a refresh brings regular items.
            if (adapter == null) {
                adapter = new OfferwallAdapter(getActivity());
                listView.setAdapter(adapter);
                // The footer takes the position after the last item, which is why both click
                // handlers ignore positions at or past the item count.
                View footerView = getActivity().getLayoutInflater().inflate(ResId.getLayoutId(getActivity(), "nps_list_footer_offerwall"), null, false);
                listView.addFooterView(footerView);
            } else {
                adapter.notifyDataSetChanged();
            }
        } else {
            listView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list is loaded before any sponsorship detail is opened, so it is already filled
        // behind that screen.
        reloadItems();

        // Opens the sponsorship item passed in the arguments, if any.
        if (getActivity() != null && getArguments() != null) {
            // The default of -1 means no sponsorship was requested, and the method then returns
            // without opening anything.
            int sponsorshipId = getArguments().getInt("BUNDLE_SPONSORSHIP_ID", -1);
            if (sponsorshipId == -1) {
                return;
            }
            SponsorshipItem sponsorshipItem = ((AdvancedOfferwallActivity) getActivity()).findSponsorshipItem(sponsorshipId);
            if (sponsorshipItem != null) {
                // CPA-style types check lacksRecommendAndCpa and CPS types check
                // lacksRecommendAndCps; either check shows the unavailable notice instead of the
                // detail. Every other ad type opens the detail without a check.
                switch (sponsorshipItem.getAdType()) {
                    case "SP_CPA": // fall through
                    case "SP_CPCA": // fall through
                    case "CPA": // fall through
                    case "CPCA": {
                        if (((AdvancedOfferwallActivity) getActivity()).lacksRecommendAndCpa(getActivity())) {
                            OfferwallLauncher.showUnavailable(getActivity());
                        } else {

                            // The position is -1 because the item was not opened from a list row.
                            OfferwallLauncher.openDetail(getActivity(), 0, new OfferwallItem(sponsorshipItem), AdvancedOfferwallActivity.getUnitId(), getOfferwallType(), -1);
                        }
                        break;
                    }
                    case "SP_CPS": // fall through
                    case "CPS": {
                        if (((AdvancedOfferwallActivity) getActivity()).lacksRecommendAndCps(getActivity())) {
                            OfferwallLauncher.showUnavailable(getActivity());
                        } else {
                            OfferwallLauncher.openDetail(getActivity(), 0, new OfferwallItem(sponsorshipItem), AdvancedOfferwallActivity.getUnitId(), getOfferwallType(), -1);
                        }
                        break;
                    }
                    default: {
                        OfferwallLauncher.openDetail(getActivity(), 0, new OfferwallItem(sponsorshipItem), AdvancedOfferwallActivity.getUnitId(), getOfferwallType(), -1);
                    }
                }

            } else {
                // A sponsorship id the activity cannot find also shows the unavailable notice.
                OfferwallLauncher.showUnavailable(getActivity());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(ResId.getLayoutId(getActivity(), "nps_fragment_base_fragment"), container, false);
        // Later code uses this listView field: updateListView and both click listeners.
        listView = rootView.findViewById(ResId.getId(getActivity(), "list_content"));
        listView.setOnItemClickListener(new SafeItemClickListener() {
            @Override
            public void onSingleItemClick(AdapterView<?> parent, View v, int position, long id) {

                // A position at or past the combined list size lands on the footer, which has no
                // item behind it.
                if (position >= topPlaceItems.size() + regularItems.size()) return;

                OfferwallItem item = adapter.getItemAt(position);
                // A sponsored row is reported to ReportQueue as "sponsorshipClickSmall" with the
                // user, unit, item and creatives ids. It is then opened as a new OfferwallItem
                // that wraps the sponsorship; a plain row opens the item itself. Both pass the row
                // position.
                if (item.getSponsorshipItem() != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("userId", AdiscopeCore.getInstance().getEncodedUserId());
                    bundle.putString("unitId", AdvancedOfferwallActivity.getUnitId());
                    bundle.putInt("itemId", item.getSponsorshipItem().getItemId());
                    bundle.putInt("creativesId", item.getSponsorshipItem().getCreativesId());
                    ReportQueue.getInstance().enqueue("sponsorshipClickSmall", bundle);
                    OfferwallLauncher.openDetail(
                            getActivity(),
                            0,
                            new OfferwallItem(item.getSponsorshipItem()),
                            AdvancedOfferwallActivity.getUnitId(),
                            getOfferwallType(),
                            position);
                } else {
                    OfferwallLauncher.openDetail(
                            getActivity(),
                            0,
                            item,
                            AdvancedOfferwallActivity.getUnitId(),
                            getOfferwallType(),
                            position);
                }
            }
        });

        // Shows the item's details on long click when debug mode is on.
        if (ClientConfig.isDebugMode()) {
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                    // The footer, at the item count, has no item.
                    if (position >= topPlaceItems.size() + regularItems.size()) return false;
                    OfferwallItem item = adapter.getItemAt(position);
                    // The toast lists the title, ad type, group id, campaign key, network and
                    // rejoinable flag. Returning false leaves the long click unconsumed.
                    String debugText = "";
                    debugText += item.getTitle() + "{";
                    debugText += item.getAdType() + ", ";
                    debugText += item.getGroupId() + ", ";
                    debugText += item.getCampaignKey() + ", ";
                    debugText += item.getNetwork() + ", ";
                    debugText += item.isRejoinable() + "}";
                    Toast.makeText(getContext(), debugText, Toast.LENGTH_LONG).show();
                    return false;
                }
            });

        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only rebinds rows from the current lists and does not call loadItems, so new data
        // appears only after refresh.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * As an inner class, the adapter reads the fragment's two lists directly instead of holding
     * its own copy.
     */
    public class OfferwallAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public OfferwallAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public OfferwallItem getItemAt(int position) {
            // With two top-place items, position 1 returns topPlaceItems.get(1) and position 3
            // returns regularItems.get(1).
            return (position < topPlaceItems.size()) ?
                    topPlaceItems.get(position) :
                    regularItems.get(position - topPlaceItems.size());
        }

        @Override
        public int getCount() {
            return topPlaceItems.size() + regularItems.size();
        }

        @Override
        public Object getItem(int i) {
            return getItemAt(i);
        }

        @Override
        public long getItemId(int i) {
            // Ids are plain positions, so the same item gets a different id when rows are added or
            // removed before it.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views and the holder are built only for a new row. A recycled row reuses the holder
            // stored in its tag, and the code below rebinds each field for the current item.
            if (convertView == null) {
                convertView = inflater.inflate(ResId.getLayoutId(getActivity(), "nps_list_item_offerwall"), parent, false);

                FrameLayout layout =
                        convertView.findViewById(ResId.getId(getActivity(), "layout_offerwall_item_frame"));

                layout.setForeground(getResources().getDrawable(ResId.getDrawableId(getActivity(), "nps_bg_layout_pressed_btn")));

                BaseItemHolder holder = new BaseItemHolder();
                holder.iconView = convertView.findViewById(ResId.getId(getActivity(), "iv_icon"));
                holder.campaignTypeView = convertView.findViewById(ResId.getId(getActivity(), "view_campaign_type"));
                holder.nameView = convertView.findViewById(ResId.getId(getActivity(), "tv_title"));
                holder.subTitleView = convertView.findViewById(ResId.getId(getActivity(), "tv_sub_title"));
                holder.infoView = convertView.findViewById(ResId.getId(getActivity(), "tv_reward"));
                holder.additionalPopupView = convertView.findViewById(ResId.getId(getActivity(), "img_additional_popup_offerwall"));

                holder.infoView.setBackgroundResource(OfferwallResourceUtils.getDrawableId(getActivity(), "_bg_round"));
                holder.infoView.setTextColor(OfferwallResourceUtils.getColor(getActivity(), "_btn_text_color"));
                convertView.setTag(holder);
            }

            OfferwallItem item = getItemAt(position);
            BaseItemHolder holder = (BaseItemHolder) convertView.getTag();
            holder.position = position;
            // The icon is reset to a placeholder before loadImage, so a recycled row starts from
            // it instead of the previous item's icon.
            holder.iconView.setImageResource(ResId.getDrawableId(getActivity(), "nps_ic_face_rectangle"));
            holder.nameView.setText(item.getTitle());
            holder.campaignTypeView.setBackgroundResource(OfferwallUtils.itemTypeDrawableId(getActivity(), item.getAdType()));
            holder.subTitleView.setText(item.getActionDescription());
            holder.infoView.setText(OfferwallUtils.formatItemReward(item));

            OfferwallUtils.loadImage(holder.iconView, item.getIconUrl(), holder);
            // The popup is hidden and its animation cleared on every bind. It is shown again only
            // for CPCA items, so a recycled CPCA row does not leak its popup into other rows.
            if (holder.additionalPopupView != null) {
                OfferwallUtils.clearVanishAnimation(holder.additionalPopupView);
                holder.additionalPopupView.setVisibility(View.GONE);
                if (AdType.isSponsorshipCPCA(item.getAdType()) || AdType.isOfferwallCPCA(item.getAdType())) {
                    holder.additionalPopupView.setVisibility(View.VISIBLE);
                    OfferwallUtils.playVanishAnimation(getContext(), holder.additionalPopupView);
                }
            }
            return convertView;
        }
    }
}
