/*
 * Groups the three listener contracts a forwarder uses to relay a network SDK's initialization,
 * load and show events to an adapter. Load success comes in a bid form, an ad-carrying form and a
 * bare form; failures carry an AdiscopeError plus a Bundle of extra details.
 */
package com.fendabex.adiscope.mediation;

import android.os.Bundle;

import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.reward.RewardItem;

import java.util.HashMap;

/**
 * The adapter-side listeners an event forwarder reports network SDK events to.
 */
public interface MediationEventForwardInterface {

    interface onInitListener {
        void onResultInit(boolean isSuccess);
    }

    /**
     * RV is the network's ad object; the overloads taking it store the ad before success is
     * checked.
     */
    interface onLoadListener<RV> {
        /**
         * Bid load success, with the ad and the bid settings as a map keyed by name.
         */
        void onSuccessBidLoad(RV ad, HashMap<String, Object> bidSettings);

        void onSuccessLoad(RV ad);

        void onSuccessLoad();

        void onFailedLoad(AdiscopeError error, Bundle params);
    }

    interface onShowListener {
        void onAdOpened();

        void onAdClick();

        void onAdClosed();

        void onAdShowFailed(AdiscopeError error, Bundle metaInfo);

        void onRewarded(RewardItem reward);
    }
}
