/*
 * Connects the Pangle SDK to the mediation layer for two ad formats: rewarded video through the
 * inherited rewarded-video base class, and interstitials through MediationInterstitialAdAdapter.
 * Rewarded init, load and show go through a PangleMediationEventForwarder, whose listeners report
 * back to the base class, while loaded rewarded ads are kept in mRewardVideoMap by placement id.
 * Interstitials are handled here directly. initializeInterstitial must run first to store the
 * activity, listener and server parameters. loadInterstitial then initializes the SDK if needed
 * and loads into mInterstitialMap, and showInterstitial takes the ad out of that map and shows it.
 */
package com.fendabex.adiscope.adapter.pangle

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest
import com.fendabex.adiscope.AdiscopeDescription
import com.fendabex.adiscope.AdiscopeError
import com.fendabex.adiscope.AdiscopeNetworkResult
import com.fendabex.adiscope.core.model.InterstitialInfo
import com.fendabex.adiscope.core.model.UnitInfo
import com.fendabex.adiscope.mediation.AbsMediationRewardedVideoAdAdapter
import com.fendabex.adiscope.mediation.interstitial.MediationInterstitialAdAdapter
import com.fendabex.adiscope.mediation.interstitial.MediationInterstitialAdListener

class PangleAdapter : AbsMediationRewardedVideoAdAdapter<PangleMediationEventForwarder, PAGRewardedAd>(), MediationInterstitialAdAdapter {

    /**
     * A new forwarder is built on each call, bound to whatever activity mActivity holds at that
     * moment.
     */
    override fun getMediationEventForwarder(): PangleMediationEventForwarder = PangleMediationEventForwarder(mActivity)

    /**
     * Loaded interstitials keyed by placement id; an entry is added on load success and removed
     * when shown.
     */
    private val mInterstitialMap = HashMap<String, PAGInterstitialAd>()
    private var mInterstitialListener: MediationInterstitialAdListener? = null
    private var mServerParameters: Bundle? = null
    private var isInterstitialInitialize = false
    private val mDangerousPermissions = arrayOf<String>()

    companion object {
        // The two paths read the app id from different bundles under different keys: "appId" from
        // the bundle given to initializeInterstitial, and "app_id" from mInitServerParameters for
        // rewarded video.
        private const val APP_ID_FOR_INTERSTITIAL = "appId" // PAGConfig.Builder().appId() 을 사용하기 위해
        private const val APP_ID_FOR_RV = "app_id" // PAGConfig.Builder().appId() 을 사용하기 위해
        private const val NETWORK_NAME = "pangle"
        const val PAG_REWARD_EMPTY = "PAG_REWARD_EMPTY"
        // Pangle error code reported as no fill; any other load error code is reported as a common
        // failure, both here and in the forwarder.
        const val PANGLE_NO_FILL_ERROR_CODE = 20001
    }
    private val PARAMS_KEY_USER_ID = "user_id"
    private val PARAMS_KEY_MEDIA_EXTRA = "media_extra"
    private val PLACEMENT_ID = "placement_id"

    override fun getPlacementIdKey(): String = PLACEMENT_ID

    override fun isSDKInitialized(): Boolean {
        return PAGSdk.isInitSuccess()
    }

    override fun isLoaded(networkMeta: UnitInfo.NetworkMeta?): Boolean {
        if (networkMeta == null) {
            return false
        }

        // Uses the same placement id key that loadPlacement stores under, so true means a rewarded
        // load for this placement succeeded and its ad is held.
        val placementId = networkMeta.serverParameters[placementIdKey] as String?
        return mRewardVideoMap.containsKey(placementId)
    }

    override fun loadInterstitial(instanceMeta: InterstitialInfo.InstanceMeta) {
        if (!PAGSdk.isInitSuccess()) {
            // With no stored server parameters or no "appId" entry, appId becomes the empty
            // string, which then fails the check below.
            val appId = if(mServerParameters?.getString(APP_ID_FOR_INTERSTITIAL) != null) {
                mServerParameters?.getString(APP_ID_FOR_INTERSTITIAL)!!
            } else {
                ""
            }
            val config = PAGConfig.Builder()
                    .appId(appId)
                    .supportMultiProcess(false)
                    .build()
            // Checked after the config is built, so an empty app id reports SERVER_SETTING_ERROR
            // without calling PAGSdk.init and without loading.
            if(TextUtils.isEmpty(appId)) {
                mInterstitialListener?.onInitializationFailed(this, AdiscopeError.SERVER_SETTING_ERROR, instanceMeta)
                return
            }
            // The load only starts from the success callback, so an interstitial load waits for
            // SDK init; on failure no load is attempted and only the initialization failure is
            // reported.
            PAGSdk.init(mActivity, config, object : PAGSdk.PAGInitCallback {
                override fun success() {
                    isInterstitialInitialize = true
                    mInterstitialListener?.onInitializationSucceeded(this@PangleAdapter, instanceMeta)
                    _loadInterstitial(instanceMeta)
                }
                override fun fail(code: Int, message: String?) {
                    mInterstitialListener?.onInitializationFailed(this@PangleAdapter, AdiscopeError.SERVER_SETTING_ERROR, instanceMeta)
                }
            })
        } else {
            // PAGSdk init state is global, so an init done earlier by either the interstitial or
            // the rewarded path lets the load go straight ahead.
            _loadInterstitial(instanceMeta)
        }
    }


    override fun getInterstitialPlacementId(): String {
        return PLACEMENT_ID
    }

    override fun getName(): String {
        return NETWORK_NAME
    }

    override fun getRequiredPermissions(): Array<String> {
        return mDangerousPermissions
    }

    override fun getVersionName(): String {
        return "5.1.0.8.0"
    }

    /**
     * Only stores state; no SDK call happens until loadInterstitial.
     */
    override fun initializeInterstitial(activity: Activity, listener: MediationInterstitialAdListener, serverParameters: Bundle) {
        mActivity = activity
        mInterstitialListener = listener
        mServerParameters = serverParameters
    }

    override fun isInitializedInterstitial(): Boolean {
        return PAGSdk.isInitSuccess()
    }

    override fun isLoadedInterstitial(instanceMeta: InterstitialInfo.InstanceMeta): Boolean {
        return mInterstitialMap[instanceMeta.serverParameters[placementIdKey] as String?] != null
    }

    override fun loadInterstitialCancel(instanceMeta: InterstitialInfo.InstanceMeta?) {
        // do nothing
    }

    override fun onDestroy() {}

    override fun onPause() {
    }

    override fun onResume() {
    }

    override fun sdkInitialize(networkMeta: UnitInfo.NetworkMeta?) {
        // A missing "app_id" ends the attempt with SERVER_SETTING_ERROR after
        // destroyLoadEventWaiter; otherwise the outcome arrives later through the forwarder's init
        // callback.
        val appId = mInitServerParameters.getString(APP_ID_FOR_RV)
        if(appId == null){
            destroyLoadEventWaiter()
            mMediationRewardedVideoAdListener.onInitializationFailed(this, AdiscopeError.SERVER_SETTING_ERROR, networkMeta)
        } else {
            val config = PAGConfig.Builder().appId(appId).supportMultiProcess(false).build()
            PAGSdk.init(mActivity, config, mForwarder.networkInitListener)
        }
    }

    override fun reloadAd(networkMeta: UnitInfo.NetworkMeta?) {
    }

    override fun showInterstitial(unitId: String, instanceMeta: InterstitialInfo.InstanceMeta) {
        val placementId = instanceMeta.placementId
        // An unknown placement makes show do nothing, with no open or close callback. The ad is
        // taken out of the map, so a shown ad is no longer loaded and is not shown again.
        mInterstitialMap.remove(placementId)?.let { interstitial ->
            interstitial.setAdInteractionListener(object : PAGInterstitialAdInteractionListener {
                override fun onAdClicked() {
                    // unused
                }
                override fun onAdDismissed() {
                    mInterstitialListener?.onAdClosed(instanceMeta)
                }
                override fun onAdShowed() {
                    mInterstitialListener?.onAdOpened(instanceMeta)
                }
            })
            interstitial.show(mActivity)
        }
    }

    override fun loadPlacement(networkMeta: UnitInfo.NetworkMeta) {
        // A missing placement id falls back to the empty string, which then serves as both the
        // request id and the map key.
        val placementId = networkMeta.serverParameters[placementIdKey] as String? ?: ""

        // setLoadListener replaces the forwarder's previous listener, so a success is stored under
        // the placement id of the most recent loadPlacement call.
        mForwarder.setLoadListener(object : PangleAdapter.PangleLoadListener {
            override fun onLoadSuccess(item: PAGRewardedAd) {
                mRewardVideoMap[placementId] = item
            }
        })
        val request = PAGRewardedRequest()
        val extraMap: MutableMap<String, Any> = HashMap()
        // The trace id travels to Pangle as the media_extra entry of the request's extra info.
        extraMap[PARAMS_KEY_MEDIA_EXTRA] = mAdiscopeTraceId
        request.setExtraInfo(extraMap)
        PAGRewardedAd.loadAd(placementId, request, mForwarder.networkLoadListener)
    }

    override fun showPlacement(rewardVideo: PAGRewardedAd?, unitId: String?, networkMeta: UnitInfo.NetworkMeta?) {
        // A null ad makes both calls no-ops, so nothing is shown and no callback fires.
        rewardVideo?.setAdInteractionListener(mForwarder.networkShowListener)
        rewardVideo?.show(mActivity)
    }

    /**
     * Lets the forwarder hand a loaded rewarded ad back to the adapter, which keeps it in
     * mRewardVideoMap.
     */
    interface PangleLoadListener {
        fun onLoadSuccess(item: PAGRewardedAd)
    }

    private fun _loadInterstitial(instanceMeta: InterstitialInfo.InstanceMeta) {
        val placementId = instanceMeta.placementId
        // An empty placement id fails at once with SERVER_SETTING_ERROR and diagnostic extras,
        // without any request to Pangle.
        if(!TextUtils.isEmpty(placementId)){
            PAGInterstitialAd.loadAd(placementId, PAGInterstitialRequest(), object : PAGInterstitialAdLoadListener {
                override fun onAdLoaded(ad: PAGInterstitialAd) {
                    // The ad is stored before the listener hears of the load, so a show started
                    // from that callback finds it in the map.
                    mInterstitialMap[placementId] = ad
                    mInterstitialListener?.onAdLoaded(instanceMeta)
                }

                override fun onError(errorCode: Int, errorMessage: String) {
                    val bundle = Bundle()
                    bundle.putString("network_desc", errorMessage)
                    bundle.putInt("network_error_code", errorCode)
                    // Example: code 20001 gives RESULT_NO_FILL, and any other code gives
                    // RESULT_COMMON_FAIL; the raw code and message are sent along in both cases.
                    if(errorCode == PANGLE_NO_FILL_ERROR_CODE) {
                        bundle.putInt("result", AdiscopeNetworkResult.RESULT_NO_FILL)
                    } else {
                        bundle.putInt("result", AdiscopeNetworkResult.RESULT_COMMON_FAIL)
                    }
                    mInterstitialListener!!.onAdFailedToLoad(instanceMeta, AdiscopeError.MEDIATION_ERROR, bundle)
                }
            })
        } else {
            val bundle = Bundle()
            bundle.putString("PLACEMENT_EMPTY_ADAPTER_NAME", this.name)
            // The count of server parameter entries is sent along, so zero shows the instance
            // carried no parameters at all.
            bundle.putInt("PLACEMENT_EMPTY_ENTRY_SIZE", instanceMeta.serverParameters.entries.size)
            bundle.putString("desc", AdiscopeDescription.NETWORK_LOAD_PLACEMENT_EMPTY)
            mInterstitialListener!!.onAdFailedToLoad(instanceMeta, AdiscopeError.SERVER_SETTING_ERROR, bundle)
        }
    }
}
