/*
 * Adapts AppLovin incentivized interstitials to the mediation base class. The SDK is started with
 * the forwarder's init listener. Each load builds an interstitial for the server-supplied
 * placement id, preloads it and stores it in mRewardVideoMap. isLoaded and show then work on that
 * stored object, so a placement must be loaded before it can report ready or be shown. Reward and
 * playback events go through the forwarder, while clicks go straight to
 * mMediationRewardedVideoAdListener.
 */
package com.fendabex.adiscope.adapter.applovin

import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinSdk
import com.fendabex.adiscope.core.model.UnitInfo.NetworkMeta
import com.fendabex.adiscope.mediation.AbsMediationRewardedVideoAdAdapter

class AppLovinAdapter : AbsMediationRewardedVideoAdAdapter<AppLovinMediationEventForwarder, AppLovinIncentivizedInterstitial>()  {
    companion object {
        private const val NETWORK_NAME = "applovin"
        private const val PLACEMENT_ID = "placement_id"

        /**
         * Keys read from the reward map in the forwarder's userRewardVerified.
         */
        const val APPLOVIN_AMOUNT = "amount"
        const val APPLOVIN_CURRENCY = "currency"
    }

    override fun getName(): String {
        return NETWORK_NAME
    }

    override fun getVersionName(): String {
        return "11.9.0.0"
    }

    override fun getPlacementIdKey(): String {
        return PLACEMENT_ID
    }

    override fun getMediationEventForwarder(): AppLovinMediationEventForwarder {
        return AppLovinMediationEventForwarder(mActivity)
    }

    override fun getRequiredPermissions(): Array<String> {
        // No runtime permissions are required for this network.
        return arrayOf()
    }

    override fun isSDKInitialized(): Boolean {
        return AppLovinSdk.getInstance(mActivity).isInitialized
    }

    override fun sdkInitialize(networkMeta: NetworkMeta?) {
        // networkMeta is not used; the forwarder's init listener reports the SDK's isEnabled as
        // the init result.
        AppLovinSdk.initializeSdk(mActivity, mForwarder.networkInitListener)
    }

    override fun isLoaded(networkMeta: NetworkMeta): Boolean {
        val placementId = networkMeta.serverParameters[placementIdKey] as String?
        val rewardedVideo = mRewardVideoMap[placementId]
        // If no interstitial was stored for this placement id, the elvis operator returns false.
        return rewardedVideo?.isAdReadyToDisplay ?: false
    }

    override fun loadPlacement(networkMeta: NetworkMeta) {
        val placementId: String? = networkMeta.serverParameters[placementIdKey] as String?
        val sdk = AppLovinSdk.getInstance(mActivity)

        // A new interstitial on every load replaces any earlier one stored under the same id, so
        // isLoaded and show only see the latest.
        val incent = AppLovinIncentivizedInterstitial(placementId, sdk)
        incent.preload(mForwarder.networkLoadListener)

        mRewardVideoMap[placementId] = incent
    }

    override fun showPlacement(rewardVideo: AppLovinIncentivizedInterstitial, unitId: String?, networkMeta: NetworkMeta?) {
        val sdk = AppLovinSdk.getInstance(mActivity)
        sdk.setUserIdentifier(mAdiscopeTraceId)

        // The fourth argument is the display listener and is left null, so open and close come
        // only from the playback listener.
        rewardVideo.show(mActivity, mForwarder.networkRewardListener, mForwarder.networkShowListener, null, AppLovinAdClickListener { ad ->
            mMediationRewardedVideoAdListener.onClicked(unitId, networkMeta)
        })
    }

    override fun onResume() {

    }

    override fun onPause() {

    }

    override fun onDestroy() {

    }

}
