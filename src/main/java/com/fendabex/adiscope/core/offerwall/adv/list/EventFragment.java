/*
 * Gives FreeChargingFragment the activity's CPS list and the freeChargingStation4 type string.
 * collectItems casts the host to AdvancedOfferwallActivity, so the fragment must be attached to
 * one or the cast throws.
 */
package com.fendabex.adiscope.core.offerwall.adv.list;

import com.fendabex.adiscope.core.model.adv.OfferwallItem;
import com.fendabex.adiscope.core.offerwall.adv.act.AdvancedOfferwallActivity;

import java.util.List;

/**
 * Purchase list built from the activity's CPS items (sponsorships included).
 */
public class EventFragment extends FreeChargingFragment {
    public static EventFragment newInstance() {
        return new EventFragment();
    }

    @Override
    List<OfferwallItem> collectItems() {
        return ((AdvancedOfferwallActivity) getActivity()).getCpsItems();
    }

    @Override
    String getOfferwallType() {
        return "freeChargingStation4";
    }
}
