/*
 * Holds the views of a sponsorship row. It extends ItemHolder directly, so it shares no fields
 * with BaseItemHolder and declares its own name and campaign-type views.
 */
package com.fendabex.adiscope.core.offerwall.adv.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class SponsorItemHolder extends ItemHolder {
    public TextView priceView;
    public TextView nameView;
    public TextView rewardView;
    public ImageView logoView;
    public TextView descriptionView;
    public ImageView arrowView;
    public View campaignTypeView;
}
