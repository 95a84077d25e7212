/*
 * Turns Pangle SDK callbacks for rewarded video into the mediation layer's init, load and show
 * events. Each getter builds its SDK listener once and caches it in the inherited field, so later
 * calls return the same object. Those listeners forward to initAdapterListener,
 * loadAdapterListener and showAdapterListener; when the matching one is null, the callback is
 * dropped. PangleAdapter sets a PangleLoadListener before each load, so a loaded ad is passed back
 * to it.
 */
package com.fendabex.adiscope.adapter.pangle

import android.app.Activity
import android.os.Bundle
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionListener
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadListener
import com.fendabex.adiscope.AdiscopeError
import com.fendabex.adiscope.AdiscopeNetworkResult
import com.fendabex.adiscope.mediation.AbsMediationEventForwarder
import com.fendabex.adiscope.reward.RewardItem

class PangleMediationEventForwarder(activity: Activity): AbsMediationEventForwarder<PAGSdk.PAGInitCallback, PAGRewardedAdLoadListener, PAGRewardedAdInteractionListener, Void>(activity) {
    override fun getNetworkInitListener(): PAGSdk.PAGInitCallback {
        if(this.networkInitListener == null) {
            this.networkInitListener = object : PAGSdk.PAGInitCallback {
                // Only success or failure reaches the mediation layer; the code and message from
                // fail are not forwarded.
                override fun success() {
                    initAdapterListener?.onResultInit(true)
                }

                override fun fail(code: Int, msg: String?) {
                    initAdapterListener?.onResultInit(false)
                }
            }
        }
        return this.networkInitListener
    }

    /**
     * Set by PangleAdapter.loadPlacement before each rewarded load; it receives the ad so the
     * adapter can keep it.
     */
    private var loadListener: PangleAdapter.PangleLoadListener? = null

    override fun getNetworkLoadListener(): PAGRewardedAdLoadListener {
        if(this.networkLoadListener == null) {
            this.networkLoadListener = object :  PAGRewardedAdLoadListener {
                override fun onAdLoaded(item : PAGRewardedAd?) {
                    // With no load listener attached, a loaded ad is neither stored nor reported.
                    loadAdapterListener?.let { listener ->
                        if(item != null) {
                            // The ad reaches the adapter's map before success is reported, so the
                            // adapter already holds it when the mediation layer learns of the
                            // load.
                            loadListener?.onLoadSuccess(item)
                            listener.onSuccessLoad()
                        } else {
                            // A null ad counts as a failed load, with PAG_REWARD_EMPTY as the
                            // network description.
                            val bundle = Bundle()
                            bundle.putString("network_desc", PangleAdapter.PAG_REWARD_EMPTY)
                            listener.onFailedLoad(AdiscopeError.MEDIATION_ERROR, bundle)
                        }
                    }
                }

                override fun onError(errorCode: Int, errorMsg: String?) {
                    loadAdapterListener?.let { listener ->
                        val bundle = Bundle()
                        // Same mapping as the interstitial path: PANGLE_NO_FILL_ERROR_CODE becomes
                        // RESULT_NO_FILL, and every other code becomes RESULT_COMMON_FAIL.
                        if(errorCode == PangleAdapter.PANGLE_NO_FILL_ERROR_CODE) {
                            bundle.putInt("result", AdiscopeNetworkResult.RESULT_NO_FILL)
                        } else {
                            bundle.putInt("result", AdiscopeNetworkResult.RESULT_COMMON_FAIL)
                        }
                        bundle.putString("network_desc", errorMsg)
                        bundle.putInt("network_error_code", errorCode)
                        listener.onFailedLoad(AdiscopeError.MEDIATION_ERROR, bundle)
                    }
                }
            }
        }
        return this.networkLoadListener
    }

    override fun getNetworkShowListener(): PAGRewardedAdInteractionListener {
        if(this.networkShowListener == null) {
            this.networkShowListener = object : PAGRewardedAdInteractionListener {
                override fun onAdClicked() {
                    showAdapterListener?.onAdClick()
                }

                override fun onAdDismissed() {
                    showAdapterListener?.onAdClosed()
                }

                override fun onAdShowed() {
                    showAdapterListener?.onAdOpened()
                }

                override fun onUserEarnedReward(item: PAGRewardItem?) {
                    showAdapterListener?.onRewarded(object : RewardItem {
                        // A null reward item or amount yields 0, and a null name yields the empty
                        // string; an amount of 10, for example, is reported as 10L.
                        override fun getAmount(): Long {
                            return item?.rewardAmount?.toLong() ?: 0L
                        }
                        override fun getType(): String {
                            return item?.rewardName ?: ""
                        }
                    })
                }

                // A failed reward is not passed on, so the mediation layer gets no reward event
                // for it.
                override fun onUserEarnedRewardFail(code: Int, message: String?) {
                }
            }
        }
        return this.networkShowListener
    }

    fun setLoadListener(listener: PangleAdapter.PangleLoadListener) {
        this.loadListener = listener
    }

    override fun setUnitId(unitId: String?) {
        super.setUnitId(unitId)
    }
}
