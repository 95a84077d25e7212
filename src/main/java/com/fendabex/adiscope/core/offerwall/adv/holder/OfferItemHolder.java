/*
 * Extends BaseItemHolder with the date, status and inquiry views of an offer row, so one holder
 * carries both the shared and the offer-specific row views.
 */
package com.fendabex.adiscope.core.offerwall.adv.holder;

import android.view.View;
import android.widget.TextView;

public class OfferItemHolder extends BaseItemHolder {
    public TextView dateLabelView;
    public View inquiryView;
    public View defaultDateLayout;
    public TextView inquiryTextView;
    public TextView clickDateView;

    public TextView actionDateView;
    public TextView statusView;
    public TextView dateView;

    public View cpcaDateLayout;
}
