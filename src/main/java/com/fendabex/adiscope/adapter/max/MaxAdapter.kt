/*
 * Connects AppLovin MAX rewarded and interstitial ads to the mediation framework's adapter
 * contracts. Rewarded ads are looked up with MaxRewardedAd.getInstance, keyed by the placement id
 * from the server parameters, and their events go through the MaxMediationEventForwarder's
 * listeners. For interstitials, initializeInterstitial stores the activity and listener, and
 * loadInterstitial initializes the SDK first when needed. maxInterstitialLoad then builds a fresh
 * MaxInterstitialAd whose MAX callbacks are turned into MediationInterstitialAdListener calls.
 * Loaded interstitials are kept in mInterstitialBidMap by placement id, and showInterstitial plays
 * from that map only for bidding instances.
 */
package com.fendabex.adiscope.adapter.max

import android.app.Activity
import android.os.Bundle
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.fendabex.adiscope.AdiscopeError
import com.fendabex.adiscope.core.model.InterstitialInfo
import com.fendabex.adiscope.core.model.UnitInfo
import com.fendabex.adiscope.mediation.AbsMediationRewardedVideoAdAdapter
import com.fendabex.adiscope.mediation.interstitial.MediationInterstitialAdAdapter
import com.fendabex.adiscope.mediation.interstitial.MediationInterstitialAdListener

class MaxAdapter : AbsMediationRewardedVideoAdAdapter<MaxMediationEventForwarder, String>(), MediationInterstitialAdAdapter {
    private var mServerParameters: Bundle? = null
    private var mInterstitialListener: MediationInterstitialAdListener? = null
    /**
     * Set true only once loadInterstitial sees an initialized SDK, and isInitializedInterstitial
     * also requires the SDK to still report initialized.
     */
    private var isInterstitialInitialize = false
    /**
     * Set just before loadAd and cleared on load success or failure, so onAdLoaded reports at most
     * once per load and ignores callbacks arriving when no load is pending.
     */
    private var isLoading = false
    // The interstitial of the load in progress, which loadInterstitialCancel destroys.
    private var mLoadingInterstitialAd: MaxInterstitialAd? = null

    /**
     * Placement id to the interstitial that last finished loading; an entry is written only on a
     * successful load, replacing any earlier ad for that placement.
     */
    private val mInterstitialBidMap = HashMap<String, MaxInterstitialAd>()

    companion object {
        private const val NETWORK_NAME = "max"
        // Used when the server parameters carry no priceFloor entry; the chosen value is sent to
        // MAX as an extra parameter under ECPM_PARAM_KEY.
        const val PRICE_FLOOR_DEFAULT = "0"
        const val PRICE_FLOOR_KEY = "priceFloor"

        @JvmStatic
        fun showDebug(activity: Activity) {
            AppLovinSdk.getInstance(activity).setMediationProvider(NETWORK_NAME)
            AppLovinSdk.getInstance(activity)
            AppLovinSdk.getInstance(activity).showMediationDebugger()
        }

        const val APPLOVIN_CURRENCY = "currency"
        const val APPLOVIN_AMOUNT = "amount"

        const val TIME_OUT = 10000L

        private const val PLACEMENT_ID = "placement_id"

        const val ECPM_PARAM_KEY = "jC7Fp"
    }

    override fun getName(): String {
        return NETWORK_NAME
    }

    override fun reloadAd(networkMeta: UnitInfo.NetworkMeta?) {
    }

    override fun getVersionName(): String {
        return "11.9.1"
    }

    /**
     * The mediation provider is set before initializeSdk, and the init outcome is reported to the
     * forwarder's networkInitListener.
     */
    override fun sdkInitialize(networkMeta: UnitInfo.NetworkMeta?) {
        AppLovinSdk.getInstance(mActivity).setMediationProvider(NETWORK_NAME)
        AppLovinSdk.initializeSdk(mActivity, mForwarder.networkInitListener)
    }

    override fun getRequiredPermissions(): Array<String> {
        return arrayOf()
    }

    override fun isInitializedInterstitial(): Boolean {
        return isInterstitialInitialize && AppLovinSdk.getInstance(mActivity).isInitialized
    }

    override fun isSDKInitialized(): Boolean {
        return  AppLovinSdk.getInstance(mActivity).isInitialized
    }

    override fun getMediationEventForwarder(): MaxMediationEventForwarder {
        return MaxMediationEventForwarder(mActivity)
    }

    override fun onResume() {

    }

    override fun onPause() {

    }

    override fun onDestroy() {

    }

    override fun isLoaded(networkMeta: UnitInfo.NetworkMeta): Boolean {
        // The cast requires the placement id to be present as a String; a not-ready or absent
        // instance yields false.
        val rewardedAd = MaxRewardedAd.getInstance(networkMeta.serverParameters[getPlacementIdKey()] as String, mActivity)
        return rewardedAd?.isReady ?: false
    }

    override fun getPlacementIdKey(): String {
        return PLACEMENT_ID
    }

    override fun showPlacement(placementId: String, unitId: String?, networkMeta: UnitInfo.NetworkMeta?) {
        // The trace id is set as the SDK user identifier before every rewarded show.
        AppLovinSdk.getInstance(mActivity).setUserIdentifier(mAdiscopeTraceId)
        // A missing placement id falls back to an empty string instead of failing.
        val rewardedAd = MaxRewardedAd.getInstance(networkMeta?.serverParameters?.get(getPlacementIdKey()) ?: "", mActivity)
        rewardedAd.setAdReviewListener(mForwarder.networkRewardListener)
        rewardedAd?.showAd()
    }

    override fun loadPlacement(networkMeta: UnitInfo.NetworkMeta) {
        val rewardedAd = MaxRewardedAd.getInstance(networkMeta.serverParameters[getPlacementIdKey()] as String, mActivity)
        rewardedAd.setListener(mForwarder.networkLoadListener)

        // For example, parameters without priceFloor give "0", while a priceFloor of "1.5" is
        // passed through as is.
        val priceFloor = (networkMeta.serverParameters[PRICE_FLOOR_KEY] ?: PRICE_FLOOR_DEFAULT) as String
        rewardedAd.setExtraParameter(ECPM_PARAM_KEY, priceFloor)

        rewardedAd.loadAd()
    }

    override fun loadAdCancel(networkMeta: UnitInfo.NetworkMeta) {
        // The nullable cast allows a missing id, and both null and empty ids skip the destroy.
        val placementId = networkMeta.serverParameters[getPlacementIdKey()] as String?
        if (placementId != null && placementId.isNotEmpty()) {
            val rewardedAd = MaxRewardedAd.getInstance(placementId, mActivity)
            rewardedAd?.destroy()
        }
    }

    override fun loadFail(networkMeta: UnitInfo.NetworkMeta?, error: AdiscopeError?, params: Bundle?, isCheckContain: Boolean?) {
        // The base failure handling runs first, then the rewarded instance for that placement is
        // destroyed.
        super.loadFail(networkMeta, error, params, isCheckContain)
        networkMeta?.serverParameters?.get(getPlacementIdKey())?.let {
            val rewardedAd = MaxRewardedAd.getInstance(it, mActivity)
            rewardedAd?.destroy()
        }
    }


    /**
     * Interstitial
     */

    /**
     * 전면 광고
     */
    override fun initializeInterstitial(
        activity: Activity?,
        listener: MediationInterstitialAdListener?,
        serverParameters: Bundle?
    ) {
        mInterstitialListener = listener
        mActivity = activity
        mServerParameters = serverParameters
    }

    override fun getInterstitialPlacementId(): String {
        return PLACEMENT_ID
    }

    override fun loadInterstitial(instanceMeta: InterstitialInfo.InstanceMeta) {
        // Already initialized: the init callbacks are skipped and loading starts at once.
        if (AppLovinSdk.getInstance(mActivity).isInitialized) {
            isInterstitialInitialize = true
            maxInterstitialLoad(instanceMeta)
        } else {
            AppLovinSdk.getInstance(mActivity).mediationProvider = NETWORK_NAME

            // The callback checks isInitialized again instead of reading the configuration,
            // reporting success and then loading, or reporting failure with MEDIATION_ERROR and
            // not loading.
            AppLovinSdk.initializeSdk(mActivity) { configuration: AppLovinSdkConfiguration? ->
                val listener = this.mInterstitialListener
                if (AppLovinSdk.getInstance(mActivity).isInitialized) {
                    isInterstitialInitialize = true
                    listener?.onInitializationSucceeded(this, instanceMeta)
                    maxInterstitialLoad(instanceMeta)
                } else {
                    listener?.onInitializationFailed(this, AdiscopeError.MEDIATION_ERROR, instanceMeta)
                }
            }
        }
    }

    /**
     * Only the most recently started interstitial is destroyed, because each load overwrites
     * mLoadingInterstitialAd.
     */
    override fun loadInterstitialCancel(instanceMeta: InterstitialInfo.InstanceMeta) {
        mLoadingInterstitialAd?.destroy()
    }

    private fun maxInterstitialLoad(instanceMeta: InterstitialInfo.InstanceMeta) {
        // Each load creates a new instance, so listeners and extra parameters never carry over
        // between loads.
        val maxInterstitialAd = MaxInterstitialAd(instanceMeta.placementId, mActivity)
        mLoadingInterstitialAd = maxInterstitialAd
        maxInterstitialAd.setListener(object: MaxAdListener {
            override fun onAdLoaded(ad: MaxAd?) {
                if (isLoading) {
                    try {
                        // The ad is stored before the bidding info is built, so it stays showable
                        // even if building that info throws.
                        mInterstitialBidMap[instanceMeta.placementId] = maxInterstitialAd
                        val biddingInfo = HashMap<String, Any>()
                        ad?.let {
                            // Null MAX fields become empty strings, while revenue is stored as the
                            // SDK's number.
                            biddingInfo["bid_network_ad_unit_id"] = it.adUnitId ?: ""
                            biddingInfo["bid_network_creative_id"] = it.creativeId ?: ""
                            biddingInfo["bid_network_name"] = it.networkName ?: ""
                            biddingInfo["bid_network_revenue"] = it.revenue
                            biddingInfo["bid_network_placement_id"] = it.networkPlacement ?: ""
                            biddingInfo["bid_network_revenue_precision"] = it.revenuePrecision ?: ""
                        }
                        instanceMeta.biddingInfo = biddingInfo
                    } catch (e: Exception) {
                    }
                    isLoading = false
                    mInterstitialListener?.onAdLoaded(instanceMeta)
                }
            }

            override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
                isLoading = false
                // MAX error details are not forwarded; the listener always gets MEDIATION_ERROR
                // and an empty Bundle.
                mInterstitialListener?.onAdFailedToLoad(instanceMeta, AdiscopeError.MEDIATION_ERROR, Bundle())
            }

            override fun onAdDisplayed(ad: MaxAd?) {
                mInterstitialListener?.onAdOpened(instanceMeta)
            }

            override fun onAdHidden(ad: MaxAd?) {
                mInterstitialListener?.onAdClosed(instanceMeta)
            }

            override fun onAdClicked(ad: MaxAd?) {

            }

            override fun onAdDisplayFailed(ad: MaxAd?, maxError: MaxError?) {
                Bundle().apply {
                    // Display failures are reported with MEDIATION_ERROR and an empty Bundle.
                    mInterstitialListener?.onAdFailedToShow(instanceMeta, AdiscopeError.MEDIATION_ERROR, this)
                }
            }
        })

        val priceFloor = (instanceMeta.serverParameters[PRICE_FLOOR_KEY] ?: PRICE_FLOOR_DEFAULT) as String
        maxInterstitialAd.setExtraParameter(ECPM_PARAM_KEY, priceFloor)

        // Set before loadAd so that the onAdLoaded for this load is accepted.
        isLoading = true
        maxInterstitialAd.loadAd()
    }

    override fun isLoadedInterstitial(instanceMeta: InterstitialInfo.InstanceMeta?): Boolean {
        // A null instanceMeta looks up a null key and gives false, as does a stored ad that is no
        // longer ready.
        return mInterstitialBidMap[instanceMeta?.placementId]?.isReady ?: false
    }

    override fun showInterstitial(
        unitId: String?,
        instanceMeta: InterstitialInfo.InstanceMeta?
    ) {
        // When a bidding instance has no stored ad, showAd is skipped and no listener is called.
        if (instanceMeta != null && instanceMeta.isBidding) {
            mInterstitialBidMap[instanceMeta.placementId]?.showAd()
        } else {
            // Non-bidding or null instance metas are refused with SERVER_SETTING_ERROR.
            mInterstitialListener?.onAdFailedToShow(instanceMeta, AdiscopeError.SERVER_SETTING_ERROR, Bundle())
        }
    }
}
