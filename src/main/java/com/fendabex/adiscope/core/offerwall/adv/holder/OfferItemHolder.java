package com.fendabex.adiscope.core.offerwall.adv.holder;

import android.view.View;
import android.widget.TextView;

/**
 * Holds the views of one offer row, on top of the shared BaseItemHolder fields.
 */
public class OfferItemHolder extends BaseItemHolder {
    public TextView titleView2;
    public View topLine;
    public View bottomLine2;
    public TextView descriptionView;
    public TextView subtitleView;

    public TextView footerView;
    public TextView statusView;
    public TextView rewardView;

    public View highlightView;
}
