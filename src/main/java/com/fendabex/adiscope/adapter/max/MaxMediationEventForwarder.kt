/*
 * Maps AppLovin MAX callbacks onto the base class's adapter listeners. One MaxRewardedAdListener,
 * returned as the load listener, covers the whole ad: a load is reported as a bid load with bid
 * details, a failure with an error bundle, then open, click, reward and close. Init success comes
 * from the SDK's isInitialized, and the MaxAdReviewListener in the reward slot does nothing. Each
 * listener is built once and reused.
 */
package com.fendabex.adiscope.adapter.max

import android.app.Activity
import android.os.Bundle
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdReviewListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.sdk.AppLovinSdk
import com.fendabex.adiscope.AdiscopeError
import com.fendabex.adiscope.AdiscopeNetworkResult
import com.fendabex.adiscope.mediation.AbsMediationEventForwarder
import com.fendabex.adiscope.reward.RewardItem

/**
 * MAX reports load and show events through one MaxRewardedAdListener, so the load listener also
 * drives the show listener. Each network listener is created on first request and then reused.
 */
class MaxMediationEventForwarder(activity: Activity) : AbsMediationEventForwarder<AppLovinSdk.SdkInitializationListener, MaxRewardedAdListener, Void, MaxAdReviewListener>(activity) {

    override fun getNetworkInitListener(): AppLovinSdk.SdkInitializationListener {
        if (networkInitListener == null) {
            // The configuration argument is not read; the result comes from the SDK instance for
            // mActivity.
            networkInitListener = AppLovinSdk.SdkInitializationListener { configuration ->
                initAdapterListener?.onResultInit(AppLovinSdk.getInstance(mActivity).isInitialized)
            }
        }
        return networkInitListener
    }

    override fun getNetworkLoadListener(): MaxRewardedAdListener {
        if (networkLoadListener == null) {
            networkLoadListener = object : MaxRewardedAdListener {
                override fun onAdLoaded(ad: MaxAd?) {
                    // The ad unit id is stored as the ad object (MaxAdapter.showPlacement needs a
                    // non-null one), with the same bid info as the interstitial path.
                    val biddingInfo = HashMap<String, Any>()
                    // With a null ad the map stays empty and the id passed on is "". Null text
                    // fields become "", so every key present has a non-null value; revenue goes in
                    // as the ad's number.
                    ad?.let {
                        biddingInfo["bid_network_ad_unit_id"] = it.adUnitId ?: ""
                        biddingInfo["bid_network_creative_id"] = it.creativeId ?: ""
                        biddingInfo["bid_network_name"] = it.networkName ?: ""
                        biddingInfo["bid_network_revenue"] = it.revenue
                        biddingInfo["bid_network_placement_id"] = it.networkPlacement ?: ""
                        biddingInfo["bid_network_revenue_precision"] = it.revenuePrecision ?: ""
                    }
                    loadAdapterListener?.onSuccessBidLoad(ad?.adUnitId ?: "", biddingInfo)
                }

                override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
                    // errorBundle fills in the code and the text; the result key is added only
                    // here, so show failures carry none.
                    val bundle = errorBundle(error)
                    // MAX code 204 is no fill, as for AppLovin.
                    if (error?.code == 204) {
                        bundle.putInt("result", AdiscopeNetworkResult.RESULT_NO_FILL)
                    } else {
                        bundle.putInt("result", AdiscopeNetworkResult.RESULT_COMMON_FAIL)
                    }
                    loadAdapterListener?.onFailedLoad(AdiscopeError.MEDIATION_ERROR, bundle)
                }

                // Displayed and hidden map to opened and closed, so the close arrives even when no
                // reward was given.
                override fun onAdDisplayed(ad: MaxAd?) {
                    showAdapterListener?.onAdOpened()
                }

                override fun onAdHidden(ad: MaxAd?) {
                    showAdapterListener?.onAdClosed()
                }

                override fun onAdClicked(ad: MaxAd?) {
                    showAdapterListener?.onAdClick()
                }

                override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
                    showAdapterListener?.onAdShowFailed(AdiscopeError.MEDIATION_ERROR, errorBundle(error))
                }

                // Video start and completion are ignored; the reward comes only from
                // onUserRewarded.
                override fun onRewardedVideoStarted(ad: MaxAd?) {
                }

                override fun onRewardedVideoCompleted(ad: MaxAd?) {
                }

                // The type is the reward's label and the amount its amount as a Long; a null
                // reward gives "" and 0.
                override fun onUserRewarded(ad: MaxAd?, reward: MaxReward?) {
                    showAdapterListener?.onRewarded(object : RewardItem {
                        override fun getType(): String {
                            return reward?.label ?: ""
                        }

                        override fun getAmount(): Long {
                            return reward?.amount?.toLong() ?: 0L
                        }
                    })
                }
            }
        }
        return networkLoadListener
    }

    override fun getNetworkRewardListener(): MaxAdReviewListener {
        if (networkRewardListener == null) {
            // Both arguments are ignored.
            networkRewardListener = MaxAdReviewListener { _, _ -> }
        }
        return networkRewardListener
    }

    /**
     * A null error gives code 0 and a null network_desc.
     */
    private fun errorBundle(error: MaxError?): Bundle {
        val bundle = Bundle()
        bundle.putInt("network_error_code", error?.code ?: 0)
        bundle.putString("network_desc", error?.message)
        return bundle
    }
}
