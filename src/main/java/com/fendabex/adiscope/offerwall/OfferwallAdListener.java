/*
 * Offerwall display callbacks; the unit id on each tells the app which offerwall opened, failed or
 * closed.
 */
package com.fendabex.adiscope.offerwall;

import com.fendabex.adiscope.AdiscopeError;

/**
 * Offerwall events for the app. Each show ends with either onOfferwallAdFailedToShow or
 * onOfferwallAdClosed.
 */
public interface OfferwallAdListener {
    void onOfferwallAdOpened(String unitId);

    void onOfferwallAdFailedToShow(String unitId, AdiscopeError error);

    void onOfferwallAdClosed(String unitId);
}
