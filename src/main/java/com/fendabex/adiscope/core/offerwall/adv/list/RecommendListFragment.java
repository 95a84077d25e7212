/*
 * Shows the recommend tab as one ListView of sponsorship banners and capped offerwall rows.
 * loadOfferwallItems reads the host activity's lists, filters the sponsorships and sorts
 * top-placed items per ad type. On its first run it also fills exposedItems and fallbackItems from
 * the unit's best-ads config and installs a sectioned adapter and a footer. The adapter holds the
 * three field lists by reference, so removeItem and refresh change those lists in place and then
 * notify. listTopFirst sets both the section order and which row gets the title layout.
 */
package com.fendabex.adiscope.core.offerwall.adv.list;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fendabex.adiscope.core.AdiscopeCore;
import com.fendabex.adiscope.core.event.ReportQueue;
import com.fendabex.adiscope.core.util.ClientConfig;
import com.fendabex.adiscope.core.util.PackageUtils;
import com.fendabex.adiscope.core.model.adv.AdType;
import com.fendabex.adiscope.core.model.adv.BestAdsConfig;
import com.fendabex.adiscope.core.model.adv.OfferwallDefaultConfig;
import com.fendabex.adiscope.core.model.adv.OfferwallItem;
import com.fendabex.adiscope.core.model.adv.SponsorshipItem;
import com.fendabex.adiscope.core.offerwall.adv.act.AdvancedOfferwallActivity;
import com.fendabex.adiscope.core.offerwall.adv.holder.OfferwallItemHolder;
import com.fendabex.adiscope.core.offerwall.adv.holder.RecommendTitleHolder;
import com.fendabex.adiscope.core.offerwall.adv.holder.SponsorItemHolder;
import com.fendabex.adiscope.core.offerwall.adv.widget.OfferwallLauncher;
import com.fendabex.adiscope.core.offerwall.adv.widget.OfferwallResourceUtils;
import com.fendabex.adiscope.core.offerwall.adv.widget.OfferwallUtils;
import com.fendabex.adiscope.core.offerwall.adv.widget.SafeItemClickListener;
import com.fendabex.adiscope.util.ResId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecommendListFragment extends BaseOfferwallFragment {

    /**
     * Banner rows, filtered from the activity's sponsorships on every load. The list is final and
     * cleared in place rather than replaced, so the adapter's reference to it in sections stays
     * current.
     */
    private final List<SponsorshipItem> sponsorshipItems = new ArrayList<>();
    /**
     * Top-placed rows that made it to display, capped per ad type by the best-ads exposure count.
     * It is filled only while the adapter is first built.
     */
    private final List<OfferwallItem> exposedItems = new ArrayList<>();
    /**
     * Non-top rows that top up a type whose top-placed items fall short of its exposure count.
     * These rows come right after exposedItems in every section order.
     */
    private final List<OfferwallItem> fallbackItems = new ArrayList<>();
    /**
     * Null until the first load finishes. loadOfferwallItems tests it to choose between building
     * the sections and only notifying.
     */
    private OfferwallAdapter adapter;

    /**
     * Top-placed items split by ad type. These four are not final because the sorted result, and
     * when capped a subList view of it, is assigned back to them.
     */
    private List<OfferwallItem> topCpiItems = new ArrayList<>();
    private List<OfferwallItem> topCpeItems = new ArrayList<>();
    private List<OfferwallItem> topCpaItems = new ArrayList<>();
    private List<OfferwallItem> topCpsItems = new ArrayList<>();
    private final List<OfferwallItem> placeholderItems = new ArrayList<>();
    private final List<OfferwallItem> spareItems = new ArrayList<>();
    /**
     * Targets for fillNonTopItems, which clears them first. Their contents are then copied into
     * fallbackItems, and updateTotalReward may take a reward unit from them.
     */
    private final List<OfferwallItem> fallbackCpaItems = new ArrayList<>();
    private final List<OfferwallItem> fallbackCpsItems = new ArrayList<>();

    private ListView listView;
    private View totalRewardLayout;

    /**
     * True puts the offer sections before the sponsorship banners and makes row 0 the title row.
     * It is read from the unit info in onActivityCreated, before the first load.
     */
    private boolean listTopFirst = false;

    /**
     * Sorts in place in ascending order, so a lower top-place priority comes first, and returns
     * the same list. Collections.sort is stable, so equal priorities keep their input order.
     */
    private List<OfferwallItem> sortByTopPlacePriority(List<OfferwallItem> items) {
        Collections.sort(items, new Comparator<OfferwallItem>() {
            @Override
            public int compare(OfferwallItem lhs, OfferwallItem rhs) {
                long priorityLhs = lhs.getTopPlacePriority();
                long priorityRhs = rhs.getTopPlacePriority();

                // Compares the two longs explicitly instead of returning their difference, which
                // would need a lossy cast to int.
                if (priorityLhs < priorityRhs) {
                    return -1;
                } else if (priorityLhs == priorityRhs) {
                    return 0;
                }

                return 1;
            }
        });

        return items;
    }

    /**
     * 스폰서십 아이템을 클릭 로그와 함께 상세로 연다.
     * @param sponsorshipItem 스폰서십 아이템
     */
    private void openSponsorshipItem(SponsorshipItem sponsorshipItem) {
        // Builds the same userId, unitId, itemId and creativesId log that a banner click in the
        // list sends. The detail screen then opens with position -1, because this open comes from
        // the fragment arguments and not from a row.
        Bundle logData = new Bundle();
        logData.putString("userId", AdiscopeCore.getInstance().getEncodedUserId());
        logData.putString("unitId", AdvancedOfferwallActivity.getUnitId());
        logData.putInt("itemId", sponsorshipItem.getItemId());
        logData.putInt("creativesId", sponsorshipItem.getCreativesId());

        // The click is queued for reporting before the detail screen opens.
        ReportQueue.getInstance().enqueue("sponsorshipClickBig", logData);

        // A sponsorship opens the same detail screen as an offerwall item.
        OfferwallLauncher.openDetail(getActivity(), 0,
                new OfferwallItem(sponsorshipItem), AdvancedOfferwallActivity.getUnitId(),
                "freeChargingStation1", -1);
    }

    /**
     * Copies sourceItems, sorts the copy by ascending priority, and adds items to fillItems until
     * it holds fillCount, skipping top-placed and sponsorship-backed ones. Example: priorities 3,
     * 1 and 2, with priority 1 top-placed and a fillCount of 1, give only the priority-2 item. A
     * fillCount of 0 or less adds nothing. Too few eligible items just leave fillItems short.
     */
    private void fillNonTopItems(List<OfferwallItem> fillItems, List<OfferwallItem> sourceItems, int fillCount) {
        // The target is cleared first, so repeated calls replace its contents rather than
        // appending.
        fillItems.clear();

        // Sorts a copy so the activity's own item lists keep their order.
        List<OfferwallItem> tempSourceItems = new ArrayList<>(sourceItems);

        Collections.sort(tempSourceItems, new Comparator<OfferwallItem>() {
            @Override
            public int compare(OfferwallItem lhs, OfferwallItem rhs) {
                // Orders by the plain priority, not the top-place priority, because only non-top
                // items are kept.
                long priorityLhs = lhs.getPriority();
                long priorityRhs = rhs.getPriority();

                if (priorityLhs < priorityRhs) {
                    return -1;
                } else if (priorityLhs == priorityRhs) {
                    return 0;
                }

                return 1;
            }
        });

        // The count check comes before the filter, so skipped items do not use up the fill count.
        for (OfferwallItem item : tempSourceItems) {
            if (fillItems.size() >= fillCount) {
                break;
            }

            // top place 광고와 스폰서십 광고는 제외해준다.
            if (!item.isTopPlace() && item.getSponsorshipItem() == null) {
                fillItems.add(item);
            }
        }
    }

    /**
     * Removes the first item in offerwallItems whose group id matches, rebuilds the adapter's
     * sections in display order, and notifies the list. isFallback says whether offerwallItems is
     * the fallback list, which fixes its slot; the other slot gets the matching field list.
     * Returns true only when an item was removed.
     */
    private boolean removeItemByGroupId(List<OfferwallItem> offerwallItems, int groupId, boolean isFallback) {
        // A null or empty list returns false without touching the adapter.
        if (offerwallItems != null && offerwallItems.size() > 0) {
            for (OfferwallItem innerItem : offerwallItems) {
                // Group ids are compared as ints. Only the first match goes, even when several
                // items share the id.
                if (innerItem.getGroupId() == groupId) {
                    // Removing inside the for-each loop is allowed only because the method returns
                    // right after. Continuing the iteration would throw
                    // ConcurrentModificationException.
                    offerwallItems.remove(innerItem);

                    // The sections are rebuilt around the shrunk list before notifying, so getItem
                    // and getCount see the same data.
                    adapter.sections.clear();

                    // Exposed items stay before fallback items, as loadOfferwallItems orders them.
                    if (listTopFirst) {
                        if (isFallback) {
                            adapter.sections.add(exposedItems);
                            adapter.sections.add(offerwallItems);
                        } else {
                            adapter.sections.add(offerwallItems);
                            adapter.sections.add(fallbackItems);
                        }

                        // With listTopFirst the banners go last, after both offer sections.
                        adapter.sections.add(sponsorshipItems);
                    } else {
                        adapter.sections.add(sponsorshipItems);

                        if (isFallback) {
                            adapter.sections.add(exposedItems);
                            adapter.sections.add(offerwallItems);
                        } else {
                            adapter.sections.add(offerwallItems);
                            adapter.sections.add(fallbackItems);
                        }
                    }

                    adapter.notifyDataSetChanged();

                    return true;
                }
            }
        }

        // Also reached when no item in a non-empty list matches.
        return false;
    }

    public static RecommendListFragment newInstance() {
        return new RecommendListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false; the fragment manager adds the returned view to container.
        View v = inflater.inflate(ResId.getLayoutId(getActivity(), "nps_fragment_base_fragment"), container, false);

        // Both views are looked up before initListeners, because the scroll listener uses
        // totalRewardLayout.
        totalRewardLayout = v.findViewById(ResId.getId(getActivity(), "layout_total_reward"));
        listView = (ListView) v.findViewById(ResId.getId(getActivity(), "list_content"));

        initListeners();

        // The lightning icon and the total text colour come from the theme lookups in
        // OfferwallResourceUtils. The total text itself is written later by updateTotalReward.
        v.findViewById(ResId.getId(getActivity(), "iv_lightning")).setBackgroundResource(OfferwallResourceUtils.getDrawableId(
                getActivity(), "_ic_lightning"));
        ((TextView) v.findViewById(ResId.getId(getActivity(), "tv_total_reward"))).setTextColor(OfferwallResourceUtils.getThemeColor(getActivity()));

        return v;
    }

    /**
     * Wires the scroll, click and, in debug mode, long-press listeners to listView. It runs from
     * onCreateView before any adapter is set, so the handlers touch adapter only when events
     * arrive.
     */
    private void initListeners() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The reward layout is visible only while the first row sits flush at the top. It
                // is hidden when there is no child yet. Once the first row scrolls out of view,
                // the last state stays.
                if (firstVisibleItem == 0) {
                    if (view.getChildAt(0) == null || view.getChildAt(0).getTop() != 0) {
                        totalRewardLayout.setVisibility(View.INVISIBLE);
                    } else {
                        totalRewardLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // The position counts rows in list order. It equals the adapter position because this list
        // gets a footer and no header.
        listView.setOnItemClickListener(new SafeItemClickListener() {
            @Override
            public void onSingleItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The holder tag tells row kinds apart. Rows without one of these holders, such as
                // the footer, ignore clicks.
                if (view != null && view.getTag() != null) {
                    if (view.getTag() instanceof SponsorItemHolder) {
                        // A SponsorItemHolder tag means getView bound a SponsorshipItem at this
                        // position, so the cast matches.
                        SponsorshipItem sponsorshipItem = (SponsorshipItem) adapter.getItem(position);

                        // Same keys and event name as openSponsorshipItem, so both ways of opening
                        // a banner log alike.
                        Bundle logData = new Bundle();
                        logData.putString("userId", AdiscopeCore.getInstance().getEncodedUserId());
                        logData.putString("unitId", AdvancedOfferwallActivity.getUnitId());
                        logData.putInt("itemId", sponsorshipItem.getItemId());
                        logData.putInt("creativesId", sponsorshipItem.getCreativesId());

                        ReportQueue.getInstance().enqueue("sponsorshipClickBig", logData);

                        // Unlike openSponsorshipItem, this passes the real row position instead of
                        // -1.
                        OfferwallLauncher.openDetail(getActivity(), 0,
                                new OfferwallItem(sponsorshipItem), AdvancedOfferwallActivity.getUnitId(),
                                "freeChargingStation1", position);
                    } else if (view.getTag() instanceof RecommendTitleHolder
                            || view.getTag() instanceof OfferwallItemHolder) {
                        // Title rows and ordinary rows both hold OfferwallItems and open the
                        // detail screen the same way, with the row position.
                        OfferwallLauncher.openDetail(getActivity(), 0,
                                (OfferwallItem) adapter.getItem(position), AdvancedOfferwallActivity.getUnitId(),
                                "freeChargingStation1", position);
                    }
                }
            }
        });

        // The debug toast listener is attached only in debug mode.
        if (ClientConfig.isDebugMode()) {
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // The footer sits at position getCount and has no item.
                    if (position >= adapter.getCount()) return false;
                    if (view.getTag() instanceof SponsorItemHolder) {
                        // The tag picks the cast, as in the click handler; the footer position was
                        // already turned away above.
                        SponsorshipItem sponsorshipItem = (SponsorshipItem) adapter.getItem(position);

                        final String debugText = sponsorshipItem.getAdvertiserName() + "{" +
                                sponsorshipItem.getAdType() + ", " + sponsorshipItem.getItemId() + ", " +
                                sponsorshipItem.getAdvertiserName() + ", " + sponsorshipItem.getCreativesId() + "}";

                        Toast.makeText(getContext(), debugText, Toast.LENGTH_LONG).show();
                    } else {
                        OfferwallItem offerwallItem = (OfferwallItem) adapter.getItem(position);

                        final String debugText = offerwallItem.getTitle() + "{" +
                                offerwallItem.getAdType() + ", " + offerwallItem.getGroupId() + ", " +
                                offerwallItem.getCampaignKey() + ", " + offerwallItem.getNetwork() + ", " +
                                offerwallItem.isRejoinable() + "}";

                        Toast.makeText(getContext(), debugText, Toast.LENGTH_LONG).show();
                    }

                    // Returns false so the long press is not consumed.
                    return false;
                }
            });
        }
    }

    /**
     * Called from onActivityCreated and refresh. It needs an AdvancedOfferwallActivity host with
     * unit info, and the fragment's view, since it ends in updateTotalReward. Only the first call
     * fills the exposed and fallback rows.
     */
    private void loadOfferwallItems() {
        // These casts assume the host activity is an AdvancedOfferwallActivity.
        List<OfferwallItem> cpsAdapterItems = ((AdvancedOfferwallActivity) getActivity()).getCpsItems();
        List<OfferwallItem> cpiAdapterItems = ((AdvancedOfferwallActivity) getActivity()).getCpiItems();
        List<OfferwallItem> cpeAdapterItems = ((AdvancedOfferwallActivity) getActivity()).getCpeItems();
        List<OfferwallItem> cpaAdapterItems = ((AdvancedOfferwallActivity) getActivity()).getCpaItems();

        // Cleared in place so the adapter, which holds this list, sees the new contents.
        sponsorshipItems.clear();

        // True when the activity's excluded ad types contain "CPS". In that case SP_CPS
        // sponsorship items are left out below.
        boolean cpsExcluded = ((AdvancedOfferwallActivity) getActivity()).getAdTypes().contains("CPS");
        // Source order is kept, so the banners show in the activity's order.
        for (SponsorshipItem sponsorshipItem : ((AdvancedOfferwallActivity) getActivity()).getSponsorshipItems()) {
            // Items flagged to hide the big banner are never listed here.
            if (!sponsorshipItem.isHideBigBanner()) {
                // Keeps every remaining item except SP_CPS ones while CPS is excluded.
                if (!sponsorshipItem.getAdType().equals("SP_CPS") || !cpsExcluded) {
                    sponsorshipItems.add(sponsorshipItem);
                }
            }
        }

        // 기본 노출에 체크된 CPI / CPE / CPA / CPS 광고를 모두 집어넣음.
        List<OfferwallDefaultConfig> offerwallDefaultConfigs = ((AdvancedOfferwallActivity) getActivity()).getUnitInfo().getOfferwallDefaultConfig();
        // Gathers the items of every tab the unit marks as default. Only this list feeds the
        // top-place split below, so a type missing from the default config gets no top rows.
        List<OfferwallItem> offerwallItemList = new ArrayList<>();
        boolean cpiCpeAdded = false;
        // A unit without a default config puts no top items in the exposed rows.
        for (OfferwallDefaultConfig config : offerwallDefaultConfigs != null ? offerwallDefaultConfigs : Collections.<OfferwallDefaultConfig>emptyList()) {
            // A default config named either CPI or CPE adds both the CPI and the CPE items, once
            // even when both names are listed.
            switch (config.getName()) {
                // Switching on a String needs a non-null name. Names such as RECOMMEND match no
                // case and add nothing.
                case "CPI":
                case "CPE":
                    if (cpiCpeAdded) break;
                    cpiCpeAdded = true;
                    offerwallItemList.addAll(cpiAdapterItems);
                    offerwallItemList.addAll(cpeAdapterItems);
                    break;
                case "CPA":
                    offerwallItemList.addAll(cpaAdapterItems);
                    break;
                case "CPS":
                    offerwallItemList.addAll(cpsAdapterItems);
                    break;
            }
        }

        // top place가 지정된 광고를 taxonomy별로 분리한 뒤 각각 top place 우선순위로 정렬함.
        for (OfferwallItem item : offerwallItemList) {
            // Only CPA, CPE, CPI and CPS top items are split out. Top items of any other ad type
            // go into no top list.
            if (item.isTopPlace()) {
                switch (item.getAdType()) {
                    case "CPA":
                        topCpaItems.add(item);
                        break;
                    case "CPE":
                        topCpeItems.add(item);
                        break;
                    case "CPI":
                        topCpiItems.add(item);
                        break;
                    case "CPS":
                        topCpsItems.add(item);
                        break;
                }
            }
        }

        topCpaItems = sortByTopPlacePriority(topCpaItems);
        topCpeItems = sortByTopPlacePriority(topCpeItems);
        topCpiItems = sortByTopPlacePriority(topCpiItems);
        topCpsItems = sortByTopPlacePriority(topCpsItems);

        // Made visible on every load, including the first, before any adapter is set on it.
        listView.setVisibility(View.VISIBLE);

        // The adapter keeps references to the field lists. The sections, with their exposed and
        // fallback rows, are built only on the first load, and later calls reuse the same lists
        // and only signal a data change.
        if (adapter == null) {
            // bestAdsConfig를 기반으로 exposedItems와 fallbackItems를 채워둔다.

            List<BestAdsConfig> bestAdsConfigs = ((AdvancedOfferwallActivity) getActivity()).getUnitInfo().getBestAdsConfig();
            // Each entry names an ad type and its exposure count. Entries are handled in list
            // order, which is the order their rows take inside exposedItems and fallbackItems.
            List<List> sections = new ArrayList<>();

            // Both start empty, so the first build holds only rows chosen below.
            exposedItems.clear();
            fallbackItems.clear();

            for (BestAdsConfig bestAdsConfig : bestAdsConfigs) {
                // Names other than CPA, CPE, CPI and CPS match no case and expose nothing.
                switch (bestAdsConfig.getName()) {
                    case "CPA":
                        // A count of 0 or less applies no cap: every top CPA item is still exposed
                        // by the addAll after this block.
                        if (bestAdsConfig.getExposureCount() > 0) {
                            if (topCpaItems.size() >= bestAdsConfig.getExposureCount()) {
                                // Keeps the first exposure-count items of the priority-sorted list
                                // as a subList view. For example, 5 top CPA items with an exposure
                                // count of 3 keep the three lowest priorities.
                                topCpaItems = topCpaItems.subList(0, bestAdsConfig.getExposureCount());
                            } else {
                                int topCpaItemSize = topCpaItems.size();

                                // Shortfall to fill with non-top items. For example, exposure 5
                                // with 2 top items gives 3.
                                int leftFillCount = bestAdsConfig.getExposureCount() - topCpaItemSize;

                                // Capped by the number of CPA items that are not top-placed. With
                                // 10 CPA items it stays at min(8, 3) = 3. With only the 2 top
                                // items it drops to 0 and nothing is filled.
                                leftFillCount = Math.min(cpaAdapterItems.size() - topCpaItemSize, leftFillCount);

                                if (leftFillCount > 0) {
                                    // fillNonTopItems skips top-place and sponsorship-backed
                                    // items, so it may add fewer than leftFillCount.
                                    fillNonTopItems(fallbackCpaItems, cpaAdapterItems, leftFillCount);

                                    fallbackItems.addAll(fallbackCpaItems);
                                }
                            }
                        }

                        // Runs whether or not a cap applied, so the capped or full top list is
                        // what gets exposed.
                        exposedItems.addAll(topCpaItems);

                        break;
                    // CPE and CPI share one branch that treats both types as a single pool.
                    case "CPE":
                    case "CPI":
                        // Unlike CPA and CPS, a count of 0 or less exposes no CPI or CPE rows at
                        // all, because the addAll to exposedItems sits inside this check.
                        if (bestAdsConfig.getExposureCount() > 0) {
                            List<OfferwallItem> tempResultItems = new ArrayList<>();

                            tempResultItems.addAll(topCpiItems);
                            tempResultItems.addAll(topCpeItems);

                            // CPI and CPE top items are merged and re-sorted, so they compete for
                            // one shared exposure count instead of each having its own.
                            tempResultItems = sortByTopPlacePriority(tempResultItems);

                            // Example: 4 merged top items with an exposure count of 3 keep the
                            // three lowest top-place priorities.
                            if (tempResultItems.size() >= bestAdsConfig.getExposureCount()) {
                                tempResultItems = tempResultItems.subList(0, bestAdsConfig.getExposureCount());
                            } else {
                                int topCpieItemSize = tempResultItems.size();

                                // All CPI and CPE items, top-placed ones included; fillNonTopItems
                                // skips those.
                                List<OfferwallItem> notTopItems = new ArrayList<>();

                                notTopItems.addAll(cpiAdapterItems);
                                notTopItems.addAll(cpeAdapterItems);

                                // Example: a count of 5 with 2 merged top items leaves 3. Unlike
                                // CPA and CPS there is no cap by source size; fillNonTopItems
                                // simply stops when eligible items run out.
                                int leftFillCount = bestAdsConfig.getExposureCount() - topCpieItemSize;

                                // Fills the shortfall with items that are neither top-placed (already
                                // exposed above) nor sponsorship-backed.
                                if (leftFillCount > 0) {
                                    List<OfferwallItem> tempFillItems = new ArrayList<>();

                                    fillNonTopItems(tempFillItems, notTopItems, bestAdsConfig.getExposureCount() - topCpieItemSize);

                                    notTopItems = tempFillItems;
                                }

                                // This branch runs only when the merged top list is shorter than
                                // the count. leftFillCount is therefore positive, and notTopItems
                                // has already been replaced by the filled list.
                                fallbackItems.addAll(notTopItems);
                            }

                            exposedItems.addAll(tempResultItems);
                        }

                        break;
                    case "CPS":
                        // A CPS type in the activity's excluded set, or a count of 0 or less,
                        // applies neither the cap nor the fill.
                        if (!cpsExcluded && bestAdsConfig.getExposureCount() > 0) {
                            if (topCpsItems.size() >= bestAdsConfig.getExposureCount()) {
                                topCpsItems = topCpsItems.subList(0, bestAdsConfig.getExposureCount());
                            } else {
                                int topCpsItemSize = topCpsItems.size();

                                int leftFillCount = bestAdsConfig.getExposureCount() - topCpsItemSize;

                                // Example: 4 CPS items, all 4 top-placed, with a count of 6 give
                                // min(0, 2) = 0, so nothing is filled.
                                leftFillCount = Math.min(cpsAdapterItems.size() - topCpsItemSize, leftFillCount);

                                if (leftFillCount > 0) {
                                    // fillNonTopItems clears fallbackCpsItems first, so it holds
                                    // only this fill.
                                    fillNonTopItems(fallbackCpsItems, cpsAdapterItems, leftFillCount);

                                    fallbackItems.addAll(fallbackCpsItems);
                                }
                            }
                        }

                        exposedItems.addAll(topCpsItems);

                        break;
                }
            }

            // This order decides where isRecommendTitlePosition finds the title row. Exposed items
            // come first when listTopFirst is set; otherwise they come right after the sponsorship
            // rows.
            if (listTopFirst) {
                sections.add(exposedItems);

                sections.add(fallbackItems);

                sections.add(sponsorshipItems);
            } else {
                sections.add(sponsorshipItems);

                sections.add(exposedItems);

                sections.add(fallbackItems);
            }

            // The adapter stores sections as given, so it shares the three field lists rather than
            // copying them.
            adapter = new OfferwallAdapter(getActivity(), sections);

            listView.setAdapter(adapter);

            // Inflated with no parent; the list takes it as its footer on the next line.
            View footerView = getActivity().getLayoutInflater().inflate(ResId.getLayoutId(
                    getActivity(), "nps_list_footer_offerwall"), null, false);

            // The footer is added once, together with the adapter. It is not counted in getCount.
            listView.addFooterView(footerView);
        } else {
            adapter.notifyDataSetChanged();
        }

        // Runs on every load, so the total follows the activity's current value.
        updateTotalReward();
    }

    /**
     * Formats the activity's total reward with the chosen unit and writes it to tv_total_reward.
     * getView must not be null, which holds once onCreateView has returned. Example: with
     * exposedItems empty and fallbackItems starting with a CPA item, that item's unit is used.
     */
    private void updateTotalReward() {
        String rewardUnit = "";

        // The reward unit comes from the first non-empty list in this order. It stays an empty
        // string if every list is empty.
        if (exposedItems.size() > 0) {
            rewardUnit = exposedItems.get(0).getRewardUnit();
        } else if (fallbackItems.size() > 0) {
            rewardUnit = fallbackItems.get(0).getRewardUnit();
        } else if (placeholderItems.size() > 0) {
            rewardUnit = placeholderItems.get(0).getRewardUnit();
        } else if (fallbackCpaItems.size() > 0) {
            rewardUnit = fallbackCpaItems.get(0).getRewardUnit();
        } else if (fallbackCpsItems.size() > 0) {
            rewardUnit = fallbackCpsItems.get(0).getRewardUnit();
        }

        String totalRewardText = OfferwallUtils.formatReward(((AdvancedOfferwallActivity) getActivity()).getTotalReward(),
                rewardUnit, true);

        ((TextView) getView().findViewById(ResId.getId(getActivity(), "tv_total_reward"))).setText(totalRewardText);
    }

    @Override
    public void refresh() {
        // After the first load, this changes only the sponsorship rows and the total reward on
        // screen, because the exposed and fallback rows are not rebuilt.
        loadOfferwallItems();
    }

    /**
     * Removes the row that matches offerwallItem: a sponsorship-backed item by item id from the
     * banners, any other item by group id. Null does nothing.
     */
    @Override
    public void removeItem(OfferwallItem offerwallItem) {
        if (offerwallItem != null) {
            if (offerwallItem.getSponsorshipItem() != null) {
                if (sponsorshipItems != null && sponsorshipItems.size() > 0) {
                    for (SponsorshipItem innerItem : sponsorshipItems) {
                        // Matches on itemId alone; creativesId is not compared.
                        if (innerItem.getItemId() == offerwallItem.getSponsorshipItem().getItemId()) {
                            // The loop breaks right after removing, which avoids
                            // ConcurrentModificationException on the next iteration.
                            sponsorshipItems.remove(innerItem);

                            // No section rebuild is needed here, since sections still holds this
                            // same list object.
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            } else {
                // offerwall item을 exposedItems 또는 fallbackItems에서 찾아서 제거함.
                int removeGroupId = offerwallItem.getGroupId();

                // Exposed items are searched first, and fallback items only if nothing was
                // removed. Only the first item with a matching group id goes.
                boolean isRemoved = removeItemByGroupId(exposedItems, removeGroupId, false);

                if (!isRemoved) {
                    removeItemByGroupId(fallbackItems, removeGroupId, true);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // listTopFirst must be set before loadOfferwallItems, because the section order and the
        // title row position depend on it.
        if (getActivity() != null) {
            listTopFirst = ((AdvancedOfferwallActivity) getActivity()).getUnitInfo().isOfferwallListTop();
        }

        // Loaded before the arguments are read, so the list is already in place under any detail
        // screen opened below.
        loadOfferwallItems();

        // Without arguments there is no sponsorship to open.
        if (getArguments() == null) {
            return;
        }

        // -1 means no sponsorship item was requested through the arguments.
        int sponsorshipItemId = getArguments().getInt("BUNDLE_SPONSORSHIP_ID", -1);

        if (sponsorshipItemId == -1) {
            return;
        }

        // Looked up through the activity, not in the filtered banner list.
        SponsorshipItem sponsorshipItem = ((AdvancedOfferwallActivity) getActivity()).findSponsorshipItem(sponsorshipItemId);

        // An id that no longer matches an item shows the unavailable notice instead of opening
        // anything.
        if (sponsorshipItem == null) {
            OfferwallLauncher.showUnavailable(getActivity());
            return;
        }

        // CPA and CPCA types are gated by the CPA block and CPS types by the CPS block. Every
        // other type opens directly.
        switch (sponsorshipItem.getAdType()) {
            // Plain and SP_ names share each gate, so an item typed either way is handled alike.
            case "CPA":
            case "SP_CPA":
                if (((AdvancedOfferwallActivity) getActivity()).lacksRecommendAndCpa(getActivity())) {
                    OfferwallLauncher.showUnavailable(getActivity());
                } else {
                    openSponsorshipItem(sponsorshipItem);
                }

                break;
            case "CPCA":
            case "SP_CPCA":
                if (((AdvancedOfferwallActivity) getActivity()).lacksRecommendAndCpa(getActivity())) {
                    OfferwallLauncher.showUnavailable(getActivity());
                } else {
                    openSponsorshipItem(sponsorshipItem);
                }

                break;
            case "CPS":
            case "SP_CPS":
                if (((AdvancedOfferwallActivity) getActivity()).lacksRecommendAndCps(getActivity())) {
                    OfferwallLauncher.showUnavailable(getActivity());
                } else {
                    openSponsorshipItem(sponsorshipItem);
                }

                break;
            default:
                openSponsorshipItem(sponsorshipItem);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebinds the visible rows on return, so data changed while paused shows up.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Flattens the sections into one row index space. getItem walks the sections in order,
     * getCount sums the three field lists, and getView picks one of three row layouts, each tagged
     * with its own holder type.
     */
    public class OfferwallAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        /**
         * The order of the outer list is the display order of the sections.
         */
        private List<List> sections = new ArrayList<>();

        public OfferwallAdapter(Context context, List<List> sections) {
            // The inflater comes from the context passed in, which is the host activity here.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Kept by reference; removeItemByGroupId later clears and refills this same list.
            this.sections = sections;
        }

        /**
         * Inflates a banner row and sets its pressed foreground, height and reward styling once.
         * It tags the row with a SponsorItemHolder so later binds reuse the views found here.
         */
        private View createSponsorshipView(ViewGroup parent) {
            View v = inflater.inflate(ResId.getLayoutId(getActivity(), "nps_list_item_sponsorship"), parent, false);

            ((FrameLayout) v.findViewById(ResId.getId(getActivity(),
                    "layout_sponsorship_item_frame"))).setForeground(
                    getResources().getDrawable(ResId.getDrawableId(getActivity(), "nps_bg_layout_pressed_btn")));

            // The banner frame height is set from PackageUtils, not from the layout.
            v.findViewById(ResId.getId(getActivity(), "layout_sponsorship_item_frame")).getLayoutParams().height = PackageUtils.getBannerHeight(getActivity());

            SponsorItemHolder holder = new SponsorItemHolder();
            holder.logoView = (ImageView) v.findViewById(ResId.getId(getActivity(), "iv_main_image"));
            holder.campaignTypeView = v.findViewById(ResId.getId(getActivity(), "view_campaign_type"));
            holder.nameView = (TextView) v.findViewById(ResId.getId(getActivity(), "tv_title"));
            holder.descriptionView = (TextView) v.findViewById(ResId.getId(getActivity(), "tv_description"));
            holder.priceView = (TextView) v.findViewById(ResId.getId(getActivity(), "tv_sub_title"));
            holder.rewardView = (TextView) v.findViewById(ResId.getId(getActivity(), "tv_reward"));
            holder.arrowView = (ImageView) v.findViewById(ResId.getId(getActivity(), "img_additional_popup_offerwall"));

            // Reward styling depends only on the theme, so it is set once at creation rather than
            // on each bind.
            holder.rewardView.setBackgroundResource(OfferwallResourceUtils.getDrawableId(getActivity(), "_bg_round"));
            holder.rewardView.setTextColor(OfferwallResourceUtils.getColor(getActivity(), "_btn_text_color"));

            v.setTag(holder);

            return v;
        }

        /**
         * Inflates a title row, using the _top layout when isListTop is true. It tags the row with
         * a RecommendTitleHolder whose view ids match those of an ordinary offer row.
         */
        private View createRecommendTitleView(ViewGroup parent, boolean isListTop) {
            String layoutId = "nps_list_item_recommend_title_item";
            if(isListTop) {
                layoutId = "nps_list_item_recommend_title_item_top";
            }
            View v = inflater.inflate(ResId.getLayoutId(getActivity(), layoutId), parent, false);

            ((FrameLayout) v.findViewById(ResId.getId(getActivity(),
                    "layout_offerwall_item_frame"))).setForeground(
                    getResources().getDrawable(ResId.getDrawableId(getActivity(), "nps_bg_layout_pressed_btn")));

            RecommendTitleHolder holder = new RecommendTitleHolder();
            holder.iconView = (ImageView) v.findViewById(ResId.getId(getActivity(), "iv_icon"));
            holder.titleView = (TextView) v.findViewById(ResId.getId(getActivity(), "tv_title"));
            holder.campaignTypeView = v.findViewById(ResId.getId(getActivity(), "view_campaign_type"));
            holder.subTitleView = (TextView) v.findViewById(ResId.getId(getActivity(), "tv_sub_title"));
            holder.rewardView = (TextView) v.findViewById(ResId.getId(getActivity(), "tv_reward"));

            holder.rewardView.setBackgroundResource(OfferwallResourceUtils.getDrawableId(getActivity(), "_bg_round"));
            holder.rewardView.setTextColor(OfferwallResourceUtils.getColor(getActivity(), "_btn_text_color"));

            v.setTag(holder);

            return v;
        }

        /**
         * Walks the sections in display order, subtracting each section's size until the index
         * falls inside one. With section sizes [2, 3, 4], index 6 becomes 4 in the second section
         * and then 1 in the third. An index at or past the total size runs past the last section,
         * and sections.get throws, so callers must keep positions below getCount.
         */
        private Object getItemAtSection(int index, int sectionIndex) {
            if (index < sections.get(sectionIndex).size()) {
                return sections.get(sectionIndex).get(index);
            } else {
                // The prefix ++ moves to the next section before the recursive call sees the
                // reduced index.
                return getItemAtSection(index - sections.get(sectionIndex).size(), ++sectionIndex);
            }
        }

        private boolean isRecommendTitlePosition(int position) {
            // The recommend title row is the first row of whichever section follows the
            // sponsorship section. With listTopFirst it is row 0. Otherwise, with 3 sponsorship
            // items it is row 3. This must follow the section order chosen in loadOfferwallItems
            // and removeItemByGroupId.
            return listTopFirst ? position == 0 : position == sponsorshipItems.size();
        }

        /**
         * Inflates an ordinary offer row and tags it with an OfferwallItemHolder; apart from the
         * layout, its setup matches the title row.
         */
        private View createOfferwallView(ViewGroup parent) {
            View v = inflater.inflate(ResId.getLayoutId(getActivity(), "nps_list_item_offerwall"), parent, false);

            ((FrameLayout) v.findViewById(ResId.getId(getActivity(),
                    "layout_offerwall_item_frame"))).setForeground(
                    getResources().getDrawable(ResId.getDrawableId(getActivity(), "nps_bg_layout_pressed_btn")));

            OfferwallItemHolder holder = new OfferwallItemHolder();
            holder.iconView = (ImageView) v.findViewById(ResId.getId(getActivity(), "iv_icon"));
            holder.titleView = (TextView) v.findViewById(ResId.getId(getActivity(), "tv_title"));
            holder.campaignTypeView = v.findViewById(ResId.getId(getActivity(), "view_campaign_type"));
            holder.subTitleView = (TextView) v.findViewById(ResId.getId(getActivity(), "tv_sub_title"));
            holder.rewardView = (TextView) v.findViewById(ResId.getId(getActivity(), "tv_reward"));

            holder.rewardView.setBackgroundResource(OfferwallResourceUtils.getDrawableId(getActivity(), "_bg_round"));
            holder.rewardView.setTextColor(OfferwallResourceUtils.getColor(getActivity(), "_btn_text_color"));

            v.setTag(holder);

            return v;
        }

        @Override
        public int getCount() {
            // Sums the three field lists directly, not the sections list. The two agree only while
            // sections holds exactly these three lists.
            return sponsorshipItems.size() + exposedItems.size() + fallbackItems.size();
        }

        @Override
        public Object getItem(int position) {
            // Every row lookup walks the sections, so the item a position shows follows the
            // current section order.
            return getItemAtSection(position, 0);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id. BaseAdapter's hasStableIds stays false, so ids are
            // not expected to survive data changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row kind comes from the item's class and its position. No view type count is
            // declared, so a recycled convertView may hold any holder, and each branch below
            // checks the tag before reusing it.
            final boolean sponsorshipItem = getItem(position) instanceof SponsorshipItem;

            // A recycled convertView may come from any row kind.
            View view = convertView;

            // A fresh view is built for the row's kind, so the tag checks below pass at once.
            if (view == null) {
                if (sponsorshipItem) {
                    view = createSponsorshipView(parent);
                } else if (isRecommendTitlePosition(position)) {
                    // position == 0 picks the top variant of the title layout. That happens only
                    // when the title row is the first row: listTopFirst is set, or there are no
                    // sponsorship items.
                    view = createRecommendTitleView(parent, position == 0);
                } else {
                    view = createOfferwallView(parent);
                }
            }

            if (sponsorshipItem) {
                // A recycled view of another kind is dropped and a new banner row is inflated.
                if (!(view.getTag() instanceof SponsorItemHolder)) {
                    view = createSponsorshipView(parent);
                }

                SponsorItemHolder holder = (SponsorItemHolder) view.getTag();

                SponsorshipItem item = (SponsorshipItem) getItem(position);

                // position is stored before the image request, so the holder records which row the
                // image belongs to.
                holder.position = position;

                // The old logo is cleared before the new image loads, so a recycled row does not
                // briefly show the previous item's image.
                holder.logoView.setImageDrawable(null);
                holder.nameView.setText(item.getAdvertiserName());
                holder.descriptionView.setText(item.getEventDetail());
                // Banner rows use the Alt badge drawables; offer rows use itemTypeDrawableId.
                holder.campaignTypeView.setBackgroundResource(OfferwallUtils.itemTypeDrawableIdAlt(
                        getActivity(), item.getAdType()));
                holder.priceView.setText(item.getPaymentCondition());

                holder.rewardView.setText(OfferwallUtils.getSponsorshipRewardText(item));

                // Rows are recycled, so the arrow animation is started for CPCA types and
                // explicitly cleared for all others.
                if (AdType.isSponsorshipCPCA(item.getAdType()) || AdType.isOfferwallCPCA(item.getAdType())) {
                    OfferwallUtils.playVanishAnimation(getContext(), holder.arrowView);
                    holder.arrowView.setVisibility(View.VISIBLE);
                } else {
                    OfferwallUtils.clearVanishAnimation(holder.arrowView);
                    holder.arrowView.setVisibility(View.GONE);
                }

                // The holder goes along with the URL, tying the request to the position set above.
                OfferwallUtils.loadImage(holder.logoView, item.getMainImgUrl(), holder);
            } else if (isRecommendTitlePosition(position)) {
                // Same recycle check for title rows; position 0 again picks the top layout.
                if (!(view.getTag() instanceof RecommendTitleHolder)) {
                    view = createRecommendTitleView(parent, position == 0);
                }

                RecommendTitleHolder holder = (RecommendTitleHolder) view.getTag();

                OfferwallItem offerwallItem = (OfferwallItem) getItem(position);

                holder.position = position;

                // A placeholder icon shows until loadImage replaces it.
                holder.iconView.setImageResource(ResId.getDrawableId(getActivity(), "nps_ic_face_rectangle"));
                holder.titleView.setText(offerwallItem.getTitle());
                holder.campaignTypeView.setBackgroundResource(OfferwallUtils.itemTypeDrawableId(
                        getActivity(), offerwallItem.getAdType()));
                holder.subTitleView.setText(offerwallItem.getActionDescription());

                holder.rewardView.setText(OfferwallUtils.formatItemReward(offerwallItem));

                if (AdType.isSponsorshipCPCA(offerwallItem.getAdType()) || AdType.isOfferwallCPCA(offerwallItem.getAdType())) {
                    // Holders built by the create methods here do not set additionalPopupView, so
                    // the null check guards these calls.
                    if (holder.additionalPopupView != null) {
                        OfferwallUtils.playVanishAnimation(getContext(), holder.additionalPopupView);
                        holder.additionalPopupView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (holder.additionalPopupView != null) {
                        OfferwallUtils.clearVanishAnimation(holder.additionalPopupView);
                        holder.additionalPopupView.setVisibility(View.GONE);
                    }
                }

                OfferwallUtils.loadImage(holder.iconView, offerwallItem.getIconUrl(), holder);
            } else {
                // Rows that are neither banners nor the title row use the ordinary offer layout.
                if (!(view.getTag() instanceof OfferwallItemHolder)) {
                    view = createOfferwallView(parent);
                }

                OfferwallItemHolder holder = (OfferwallItemHolder) view.getTag();

                OfferwallItem offerwallItem = (OfferwallItem) getItem(position);

                holder.position = position;

                // Same placeholder-then-load order as the title row, so a recycled row never keeps
                // the previous item's icon.
                holder.iconView.setImageResource(ResId.getDrawableId(getActivity(), "nps_ic_face_rectangle"));
                holder.titleView.setText(offerwallItem.getTitle());
                holder.campaignTypeView.setBackgroundResource(OfferwallUtils.itemTypeDrawableId(
                        getActivity(), offerwallItem.getAdType()));
                holder.subTitleView.setText(offerwallItem.getActionDescription());

                holder.rewardView.setText(OfferwallUtils.formatItemReward(offerwallItem));

                if (AdType.isSponsorshipCPCA(offerwallItem.getAdType()) || AdType.isOfferwallCPCA(offerwallItem.getAdType())) {
                    if (holder.additionalPopupView != null) {
                        OfferwallUtils.playVanishAnimation(getContext(), holder.additionalPopupView);
                        holder.additionalPopupView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (holder.additionalPopupView != null) {
                        OfferwallUtils.clearVanishAnimation(holder.additionalPopupView);
                        holder.additionalPopupView.setVisibility(View.GONE);
                    }
                }

                OfferwallUtils.loadImage(holder.iconView, offerwallItem.getIconUrl(), holder);
            }

            // May be a different view from convertView when the recycled row was of the wrong
            // kind.
            return view;
        }
    }
}
