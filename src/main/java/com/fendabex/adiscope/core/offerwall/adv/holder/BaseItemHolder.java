/*
 * Holds the shared view references of an offerwall list row as an ItemHolder subtype, which
 * OfferItemHolder extends with its date and status views.
 */
package com.fendabex.adiscope.core.offerwall.adv.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class BaseItemHolder extends ItemHolder {
    public TextView infoView;
    public ImageView iconView;
    public TextView nameView;
    public View campaignTypeView;
    public TextView subTitleView;

    public ImageView additionalPopupView;
}
