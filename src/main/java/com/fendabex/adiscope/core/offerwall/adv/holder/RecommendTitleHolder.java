/*
 * Same fields as OfferwallItemHolder but a separate type, so getView can tell a title row by an
 * instanceof test on the tag. The fragment's create method never sets additionalPopupView.
 */
package com.fendabex.adiscope.core.offerwall.adv.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of the recommend title row; kept apart from OfferwallItemHolder so rows are not recycled across kinds.
 */
public class RecommendTitleHolder extends ItemHolder {
    public ImageView iconView;
    public TextView titleView;
    public View campaignTypeView;
    public TextView subTitleView;
    public TextView rewardView;
    public ImageView additionalPopupView;
}
