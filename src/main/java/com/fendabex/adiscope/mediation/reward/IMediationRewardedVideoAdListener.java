/*
 * Events a rewarded-video adapter reports to the mediator, each tagged with the NetworkMeta it
 * concerns. Initialization results carry the adapter typed as AbsMediationRewardedVideoAdAdapter
 * rather than the IMediationRewardedVideoAdAdapter interface; show-phase events add the unit id,
 * and onRewarded hands over the RewardItem.
 */
package com.fendabex.adiscope.mediation.reward;

import android.os.Bundle;

import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.core.model.UnitInfo;
import com.fendabex.adiscope.mediation.AbsMediationRewardedVideoAdAdapter;
import com.fendabex.adiscope.reward.RewardItem;

/**
 * Adapter events reported to the rewarded-video mediator.
 */
public interface IMediationRewardedVideoAdListener {
    void onInitializationSucceeded(AbsMediationRewardedVideoAdAdapter adapter, UnitInfo.NetworkMeta meta);

    void onInitializationFailed(AbsMediationRewardedVideoAdAdapter adapter, AdiscopeError error, UnitInfo.NetworkMeta meta);

    /**
     * Load events carry no unit id, unlike the show-phase events below.
     */
    void onAdLoaded(UnitInfo.NetworkMeta meta);

    void onAdFailedToLoad(UnitInfo.NetworkMeta meta, AdiscopeError error, Bundle extra);

    void onAdOpened(String unitId, UnitInfo.NetworkMeta meta);

    void onClicked(String unitId, UnitInfo.NetworkMeta meta);

    void onAdClosed(String unitId, UnitInfo.NetworkMeta meta);

    void onRewarded(String unitId, UnitInfo.NetworkMeta meta, RewardItem rewardItem);

    void onAdFailedToShow(String unitId, UnitInfo.NetworkMeta meta, AdiscopeError error, Bundle bundle);
}
