/*
 * Builds the free-charging tab's list. loadItems empties the two lists inherited from
 * OfferwallListFragment, gathers items through collectItems, splits them by isTopPlace and sorts
 * each list in ascending order. collectItems reads the hosting AdvancedOfferwallActivity's unit
 * config and item lists, so the fragment must be attached to that activity. The parent's
 * reloadItems calls loadItems before updating the list view, and getOfferwallType supplies the tag
 * passed when a detail screen is opened.
 */
package com.fendabex.adiscope.core.offerwall.adv.list;

import com.fendabex.adiscope.core.model.adv.AdType;
import com.fendabex.adiscope.core.model.adv.OfferwallDefaultConfig;
import com.fendabex.adiscope.core.model.adv.OfferwallItem;
import com.fendabex.adiscope.core.offerwall.adv.act.AdvancedOfferwallActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FreeChargingFragment extends OfferwallListFragment {
    public static FreeChargingFragment newInstance() {
        return new FreeChargingFragment();
    }

    @Override
    void loadItems() {
        // Emptying both lists first makes every reload rebuild them instead of appending
        // duplicates of items already shown.
        topPlaceItems.clear();
        regularItems.clear();
        List<OfferwallItem> items = collectItems();

        for (OfferwallItem item : items) {

            if (item.isTopPlace()) {
                topPlaceItems.add(item);
            } else {
                regularItems.add(item);
            }
        }

        // Sorts ascending by top-place priority, so lower values come first: priorities 3, 1, 2
        // end up as 1, 2, 3. Collections.sort is stable, so ties keep the order collectItems
        // produced.
        Collections.sort(topPlaceItems, new Comparator() {
            @Override
            public int compare(Object item1, Object item2) {
                return compareTopPlace((OfferwallItem) item1, (OfferwallItem) item2);
            }

            public int compareTopPlace(OfferwallItem item1, OfferwallItem item2) {
                long priority1 = item1.getTopPlacePriority(), priority2 = item2.getTopPlacePriority();
                if (priority1 < priority2) return -1;
                if (priority1 == priority2) return 0;
                return 1;
            }

        });
        Collections.sort(regularItems, new Comparator() {
            @Override
            public int compare(Object item1, Object item2) {
                return comparePriority((OfferwallItem) item1, (OfferwallItem) item2);
            }

            public int comparePriority(OfferwallItem item1, OfferwallItem item2) {
                // A sponsored item is ranked by its sponsorship priority instead of its own. For
                // example, a sponsorship priority of 1 sorts ahead of a plain item with priority
                // 5.
                long priority1 = item1.getSponsorshipItem() != null ? item1.getSponsorshipItem().getPriority() : item1.getPriority();
                long priority2 = item2.getSponsorshipItem() != null ? item2.getSponsorshipItem().getPriority() : item2.getPriority();
                if (priority1 < priority2) return -1;
                if (priority1 == priority2) return 0;
                return 1;
            }

        });

    }

    /**
     * The items this tab lists; the CPA and CPS tabs override it with their own source list.
     */
    List<OfferwallItem> collectItems() {
        List<OfferwallItem> items = new ArrayList<>();
        // Items are added only when the unit config names a CPE or CPI offerwall. Without such a
        // config, both lists stay empty; with both names, they are added once.
        for (OfferwallDefaultConfig cfg : ((AdvancedOfferwallActivity) getActivity()).getUnitInfo().getOfferwallDefaultConfig()) {
            if ((AdType.isOfferwallCPE(cfg.getName()) || AdType.isOfferwallCPI(cfg.getName())) && items.isEmpty()){
                // CPI items go in before CPE items, and this is the order that equal-priority
                // items keep after sorting.
                items.addAll(((AdvancedOfferwallActivity) getActivity()).getCpiItems());
                items.addAll(((AdvancedOfferwallActivity) getActivity()).getCpeItems());

            }
        }
        return items;
    }

    @Override
    String getOfferwallType() {
        // Tag this tab passes to OfferwallLauncher.openDetail.
        return "freeChargingStation2";
    }

}
