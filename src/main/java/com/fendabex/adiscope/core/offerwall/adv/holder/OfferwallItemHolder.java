/*
 * View references for an offer row, found once when the row is inflated and reused on each rebind.
 * RecommendListFragment's create method does not look up additionalPopupView, so it stays null
 * there.
 */
package com.fendabex.adiscope.core.offerwall.adv.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one offer row on the recommend list.
 */
public class OfferwallItemHolder extends ItemHolder {
    public ImageView iconView;
    public TextView titleView;
    public View campaignTypeView;
    public TextView subTitleView;
    public TextView rewardView;
    public ImageView additionalPopupView;
}
