/*
 * Gives FreeChargingFragment the activity's CPA list and the freeChargingStation3 type string.
 * collectItems casts the host to AdvancedOfferwallActivity, so the fragment must be attached to
 * one or the cast throws.
 */
package com.fendabex.adiscope.core.offerwall.adv.list;

import com.fendabex.adiscope.core.model.adv.OfferwallItem;
import com.fendabex.adiscope.core.offerwall.adv.act.AdvancedOfferwallActivity;

import java.util.List;

/**
 * Action list built from the activity's CPA and CPCA items (sponsorships included).
 */
public class CpaFragment extends FreeChargingFragment {
    public static CpaFragment newInstance() {
        return new CpaFragment();
    }

    @Override
    List<OfferwallItem> collectItems() {
        return ((AdvancedOfferwallActivity) getActivity()).getCpaItems();
    }

    @Override
    String getOfferwallType() {
        return "freeChargingStation3";
    }
}
