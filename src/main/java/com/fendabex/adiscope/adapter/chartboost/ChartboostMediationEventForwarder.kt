/*
 * Adapts Chartboost SDK callbacks to the base class's adapter listeners. A StartCallback reports
 * init, and one RewardedCallback reports load, open, click, reward and close. The load and show
 * type arguments are Void, so only the init and reward getters are overridden. Every forward goes
 * through a nullable adapter listener, so an event that comes while that listener is null is
 * dropped.
 */
package com.fendabex.adiscope.adapter.chartboost

import android.app.Activity
import android.os.Bundle
import com.chartboost.sdk.callbacks.RewardedCallback
import com.chartboost.sdk.callbacks.StartCallback
import com.chartboost.sdk.events.CacheError
import com.chartboost.sdk.events.CacheEvent
import com.chartboost.sdk.events.ClickError
import com.chartboost.sdk.events.ClickEvent
import com.chartboost.sdk.events.DismissEvent
import com.chartboost.sdk.events.ImpressionEvent
import com.chartboost.sdk.events.RewardEvent
import com.chartboost.sdk.events.ShowError
import com.chartboost.sdk.events.ShowEvent
import com.fendabex.adiscope.AdiscopeError
import com.fendabex.adiscope.AdiscopeNetworkResult
import com.fendabex.adiscope.mediation.AbsMediationEventForwarder
import com.fendabex.adiscope.reward.RewardItem

/**
 * Chartboost's show() takes no listener, so the one RewardedCallback given to every Rewarded
 * carries both load and show events. Each network listener is created on first request and then
 * reused.
 */
class ChartboostMediationEventForwarder(activity: Activity) : AbsMediationEventForwarder<StartCallback, Void, Void, RewardedCallback>(activity) {

    /**
     * Built on the first call; later calls return the same StartCallback.
     */
    override fun getNetworkInitListener(): StartCallback {
        if (networkInitListener == null) {
            networkInitListener = StartCallback { startError ->
                // A null error means the SDK started.
                initAdapterListener?.onResultInit(startError == null)
            }
        }
        return networkInitListener
    }

    override fun getNetworkRewardListener(): RewardedCallback {
        if (networkRewardListener == null) {
            networkRewardListener = object : RewardedCallback {
                override fun onAdLoaded(event: CacheEvent?, error: CacheError?) {
                    // The Rewarded is already in the adapter's map, so the plain success is used.
                    if (error == null) {
                        loadAdapterListener?.onSuccessLoad()
                    } else {
                        // The failure bundle holds the SDK's text, its numeric code and a result:
                        // NO_AD_FOUND gives RESULT_NO_FILL and any other code gives
                        // RESULT_COMMON_FAIL. The error passed is always MEDIATION_ERROR.
                        val bundle = Bundle()
                        bundle.putString("network_desc", error.toString())
                        bundle.putInt("network_error_code", error.code.errorCode)
                        if (error.code == CacheError.Code.NO_AD_FOUND) {
                            bundle.putInt("result", AdiscopeNetworkResult.RESULT_NO_FILL)
                        } else {
                            bundle.putInt("result", AdiscopeNetworkResult.RESULT_COMMON_FAIL)
                        }
                        loadAdapterListener?.onFailedLoad(AdiscopeError.MEDIATION_ERROR, bundle)
                    }
                }

                // Requested-to-show and impression events carry nothing the adapter listeners
                // take, so they are ignored.
                override fun onAdRequestedToShow(event: ShowEvent?) {
                }

                // A null error means the ad opened; a show failure carries only network_desc, with
                // no code or result key.
                override fun onAdShown(event: ShowEvent?, error: ShowError?) {
                    if (error == null) {
                        showAdapterListener?.onAdOpened()
                    } else {
                        val bundle = Bundle()
                        bundle.putString("network_desc", error.toString())
                        showAdapterListener?.onAdShowFailed(AdiscopeError.MEDIATION_ERROR, bundle)
                    }
                }

                // Every click event is forwarded; the ClickError argument is not read.
                override fun onAdClicked(event: ClickEvent?, error: ClickError?) {
                    showAdapterListener?.onAdClick()
                }

                override fun onImpressionRecorded(event: ImpressionEvent?) {
                }

                override fun onRewardEarned(event: RewardEvent?) {
                    // The type is always empty; the amount is the event's reward as a Long, or 0
                    // when the event or its reward is null.
                    showAdapterListener?.onRewarded(object : RewardItem {
                        override fun getType(): String {
                            return ""
                        }

                        override fun getAmount(): Long {
                            return event?.reward?.toLong() ?: 0L
                        }
                    })
                }

                // Dismiss is the only close signal, so onAdClosed comes from here whether or not a
                // reward was earned.
                override fun onAdDismiss(event: DismissEvent?) {
                    showAdapterListener?.onAdClosed()
                }
            }
        }
        return networkRewardListener
    }
}
