/*
 * Turns AppLovin SDK callbacks into the mediation layer's init, load and show listener calls. Each
 * getter creates its listener once and caches it in the base-class field, so repeated calls return
 * the same object. The reward listener and the playback listener share state: userRewardVerified
 * stores the amount and currency and sets isRewardVerified. videoPlaybackEnded reads that state to
 * decide whether to report onRewarded before onAdClosed. A load result or a rejection clears the
 * flag, so the verification must arrive before playback ends for a reward to be reported.
 */
package com.fendabex.adiscope.adapter.applovin

import android.app.Activity
import android.os.Bundle
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdRewardListener
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.applovin.sdk.AppLovinSdk
import com.fendabex.adiscope.AdiscopeError
import com.fendabex.adiscope.AdiscopeNetworkResult
import com.fendabex.adiscope.mediation.AbsMediationEventForwarder
import com.fendabex.adiscope.reward.RewardItem
import com.fendabex.adiscope.util.Utils

class AppLovinMediationEventForwarder(activity: Activity) : AbsMediationEventForwarder<AppLovinSdk.SdkInitializationListener, AppLovinAdLoadListener, AppLovinAdVideoPlaybackListener, AppLovinAdRewardListener>(activity) {
    /**
     * Amount and currency of the last verified reward, read at call time by the RewardItem built
     * in videoPlaybackEnded.
     */
    private var mRewardedAmount: Long = 0
    private var mRewardedUnit: String? = null

    /**
     * Set only by userRewardVerified; cleared by any load result and by userRewardRejected.
     */
    private var isRewardVerified: Boolean = false

    override fun getNetworkInitListener(): AppLovinSdk.SdkInitializationListener {
        if (networkInitListener == null) {
            networkInitListener = AppLovinSdk.SdkInitializationListener { configuration ->
                initAdapterListener?.onResultInit(AppLovinSdk.getInstance(mActivity).isEnabled)
            }
        }
        return networkInitListener
    }

    override fun getNetworkLoadListener(): AppLovinAdLoadListener {
        if (networkLoadListener == null) {
            networkLoadListener = object : AppLovinAdLoadListener {
                override fun adReceived(appLovinAd: AppLovinAd) {
                    // Clears verification left from an earlier show so a newly loaded ad cannot
                    // inherit it.
                    isRewardVerified = false
                    if (loadAdapterListener != null) {
                        loadAdapterListener?.onSuccessLoad()
                    }
                }

                override fun failedToReceiveAd(errorCode: Int) {
                    isRewardVerified = false
                    if (loadAdapterListener != null) {
                        val networkData = Bundle()
                        // The raw code travels with the classified result in the same Bundle.
                        networkData.putInt("network_error_code", errorCode)
                        // For example, 204 gives RESULT_NO_FILL, while any other code such as -1
                        // gives RESULT_COMMON_FAIL; both are sent as MEDIATION_ERROR.
                        if (errorCode == 204) { //no fill
                            networkData.putInt("result", AdiscopeNetworkResult.RESULT_NO_FILL)
                        } else {
                            networkData.putInt("result", AdiscopeNetworkResult.RESULT_COMMON_FAIL)
                        }
                        loadAdapterListener?.onFailedLoad(AdiscopeError.MEDIATION_ERROR, networkData)
                    }
                }
            }
        }

        return networkLoadListener
    }

    override fun getNetworkRewardListener(): AppLovinAdRewardListener {
        if (networkRewardListener == null) {
            networkRewardListener = object : AppLovinAdRewardListener {
                override fun userRewardVerified(appLovinAd: AppLovinAd, map: MutableMap<String, String>) {
                    isRewardVerified = true
                    // The amount arrives as a string, for example "10", which becomes 10L for
                    // RewardItem.getAmount.
                    mRewardedAmount = Utils.convertStringToInt(map[AppLovinAdapter.APPLOVIN_AMOUNT]).toLong()
                    // Null if the map has no currency entry.
                    mRewardedUnit = map[AppLovinAdapter.APPLOVIN_CURRENCY]
                }

                // No state change here: isRewardVerified keeps whatever value it had.
                override fun userOverQuota(appLovinAd: AppLovinAd, map: MutableMap<String, String>) {

                }

                override fun userRewardRejected(appLovinAd: AppLovinAd, map: MutableMap<String, String>) {
                    // With the flag cleared, the end of playback reports only onAdClosed.
                    isRewardVerified = false
                }

                // Leaves isRewardVerified unchanged.
                override fun validationRequestFailed(appLovinAd: AppLovinAd, errorCode: Int) {

                }
            }
        }

        return networkRewardListener
    }


    override fun getNetworkShowListener(): AppLovinAdVideoPlaybackListener {
        if (networkShowListener == null) {
            networkShowListener = object : AppLovinAdVideoPlaybackListener {
                override fun videoPlaybackBegan(appLovinAd: AppLovinAd) {
                    if (showAdapterListener != null) {
                        showAdapterListener?.onAdOpened()
                    }

                }

                override fun videoPlaybackEnded(appLovinAd: AppLovinAd, percentViewed: Double, wasFullyViewed: Boolean) {
                    if (showAdapterListener != null) {
                        // Both conditions are needed. A verified reward with wasFullyViewed false,
                        // or a full view without verification, reports only onAdClosed.
                        if (isRewardVerified && wasFullyViewed) {
                            // The getters read the fields when called rather than copying them, so
                            // a later verification changes what this item returns.
                            showAdapterListener?.onRewarded(object : RewardItem {
                                override fun getType(): String? {
                                    return mRewardedUnit
                                }

                                override fun getAmount(): Long {
                                    return mRewardedAmount
                                }
                            })
                        }
                        // Sent after any reward, whether or not one was granted.
                        showAdapterListener?.onAdClosed()
                    }
                }
            }
        }
        return networkShowListener
    }


}
