/*
 * Adapts Chartboost rewarded ads to the mediation base class. Init reads the app id and signature
 * from mInitServerParameters and starts Chartboost with the forwarder's init listener, or reports
 * a server setting error. Load creates a Rewarded for the "location" parameter, stores it in
 * mRewardVideoMap and the rewarded field, and caches it. isLoaded checks isCached, and show calls
 * show(). Cache and show outcomes arrive through the forwarder's reward listener given to each
 * Rewarded.
 */
package com.fendabex.adiscope.adapter.chartboost

import android.content.Context
import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.LoggingLevel
import com.chartboost.sdk.ads.Rewarded
import com.fendabex.adiscope.AdiscopeError
import com.fendabex.adiscope.core.model.UnitInfo.NetworkMeta
import com.fendabex.adiscope.mediation.AbsMediationRewardedVideoAdAdapter

class ChartboostAdapter : AbsMediationRewardedVideoAdAdapter<ChartboostMediationEventForwarder, Rewarded>(){

    /**
     * Holds the most recently created Rewarded; loadPlacement calls cache() on it.
     */
    private var rewarded: Rewarded? = null

    private val mDangerousPermissions: Array<String> = arrayOf()

    companion object {
        // Server parameter key whose value is used as the Chartboost location.
        private const val PLACEMENT_ID = "location"
        private const val APP_ID = "app_id"
        private const val APP_SIGNATURE = "app_signature"
    }

    override fun getName(): String {
        return "chartboost"
    }

    override fun getVersionName(): String {
        return "9.2.1"
    }

    override fun getPlacementIdKey(): String {
        return PLACEMENT_ID
    }

    override fun getMediationEventForwarder(): ChartboostMediationEventForwarder {
        return ChartboostMediationEventForwarder(mActivity)
    }

    override fun getRequiredPermissions(): Array<out String> {
        return mDangerousPermissions
    }

    override fun isSDKInitialized(): Boolean {
        // A static SDK check that needs no activity or context.
        return Chartboost.isSdkStarted()
    }

    override fun sdkInitialize(networkMeta: NetworkMeta) {
        val appId: String? = mInitServerParameters.getString(APP_ID)
        val appSignature: String? = mInitServerParameters.getString(APP_SIGNATURE)
        Chartboost.setLoggingLevel(LoggingLevel.ALL)
        // Both values must be present; if either is null, nothing is started and the failure is
        // reported with networkMeta.
        if (appId != null && appSignature != null) {
            // The application context is passed instead of the activity.
            val appContext: Context = mActivity.applicationContext
            Chartboost.startWithAppId(appContext, appId, appSignature, mForwarder.networkInitListener)
        } else {
            mMediationRewardedVideoAdListener.onInitializationFailed(this, AdiscopeError.SERVER_SETTING_ERROR, networkMeta)
        }
    }

    override fun isLoaded(networkMeta: NetworkMeta): Boolean {
        val placementId: String? = networkMeta.serverParameters[placementIdKey] as String?
        return if (mRewardVideoMap.containsKey(placementId)) {
            val rewardedVideo: Rewarded? = mRewardVideoMap[placementId]
            rewardedVideo != null && rewardedVideo.isCached
        } else {
            false
        }
    }

    override fun loadPlacement(networkMeta: NetworkMeta) {
        val placementId: String? = networkMeta.serverParameters[placementIdKey] as String?

        if (placementId != null) {
            // The forwarder's reward listener is bound here, so later cache and show results reach
            // the mediation layer through it.
            rewarded = Rewarded(placementId, mForwarder.networkRewardListener)
            mRewardVideoMap[placementId] = rewarded
        }
        rewarded?.cache()
    }

    override fun showPlacement(rewarded: Rewarded, unitId: String, networkMeta: NetworkMeta) {
        // unitId and networkMeta are unused; results come through the listener bound when the
        // Rewarded was created.
        rewarded.show()
    }

    override fun reloadAd(networkMeta: NetworkMeta?) {

    }

    override fun onResume() {

    }

    override fun onPause() {

    }

    override fun onDestroy() {

    }
}
