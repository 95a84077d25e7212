/*
 * Declares the app's offerwall calls: set a listener, then open the whole offerwall or go straight
 * to one sponsorship, either by a link or by explicit unit id, excluded ad types and sponsorship
 * id.
 */
package com.fendabex.adiscope.offerwall;

import android.app.Activity;

/**
 * The offerwall as the app sees it, from Adiscope.getOfferwallAdInstance.
 */
public interface OfferwallAd {
    void setOfferwallAdListener(OfferwallAdListener listener);

    /** Opens the offerwall of unitId without the given ad types; false when refused at once. */
    boolean show(Activity activity, String unitId, String[] excludeAdTypes);

    /** Opens the offerwall on the sponsorship named by a link /mediaId/unitId/excludeBits/sponsorshipId. */
    boolean showDetail(Activity activity, String url);

    boolean showDetail(Activity activity, String unitId, String[] excludeAdTypes, int sponsorshipId);
}
