/*
 * Turns Unity Ads SDK callbacks into calls on the base class's adapter listeners, with one Unity
 * listener each for init, load and show. The fourth type argument is Void, so no reward listener
 * is built; the reward comes from the show listener when an ad completes. Each getter creates its
 * listener on the first call and returns the same object after. Every callback drops the event
 * when the matching adapter listener is null.
 */
package com.fendabex.adiscope.adapter.unityads;

import android.app.Activity;
import android.os.Bundle;

import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.AdiscopeNetworkResult;
import com.fendabex.adiscope.mediation.AbsMediationEventForwarder;
import com.fendabex.adiscope.reward.RewardItem;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

/**
 * Turns Unity Ads SDK callbacks into the base class's adapter listener calls. Each listener is
 * built once and reused.
 */
public class UnityAdsMediationEventForwarder extends AbsMediationEventForwarder<IUnityAdsInitializationListener, IUnityAdsLoadListener, IUnityAdsShowListener, Void> {
    /**
     * Only hands the activity to the base class; no listener exists until a getter is called.
     */
    public UnityAdsMediationEventForwarder(Activity activity) {
        super(activity);
    }

    @Override
    public IUnityAdsInitializationListener getNetworkInitListener() {
        // The init result is a plain boolean: complete gives true and failure gives false, and the
        // error and message are dropped.
        if (networkInitListener == null) {
            networkInitListener = new IUnityAdsInitializationListener() {
                @Override
                public void onInitializationComplete() {
                    if (initAdapterListener != null) {
                        initAdapterListener.onResultInit(true);
                    }
                }

                @Override
                public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                    if (initAdapterListener != null) {
                        initAdapterListener.onResultInit(false);
                    }
                }
            };
        }
        return networkInitListener;
    }

    @Override
    public IUnityAdsLoadListener getNetworkLoadListener() {
        if (networkLoadListener == null) {
            networkLoadListener = new IUnityAdsLoadListener() {
                @Override
                public void onUnityAdsAdLoaded(String placementId) {
                    if (loadAdapterListener != null) {
                        // The placement id is the ad object: UnityAdsAdapter.isLoaded looks it up
                        // in mRewardVideoMap.
                        loadAdapterListener.onSuccessLoad(placementId);
                    }
                }

                @Override
                public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                    if (loadAdapterListener != null) {
                        // Besides the message and code, the result is set: NO_FILL gives
                        // RESULT_NO_FILL and every other load error gives RESULT_COMMON_FAIL. The
                        // placement id is not passed on.
                        Bundle errorBundle = new Bundle();
                        errorBundle.putString("network_desc", message);
                        // The enum's ordinal is sent, as on the interstitial path.
                        errorBundle.putInt("network_error_code", error.ordinal());
                        if (error == UnityAds.UnityAdsLoadError.NO_FILL) {
                            errorBundle.putInt("result", AdiscopeNetworkResult.RESULT_NO_FILL);
                        } else {
                            errorBundle.putInt("result", AdiscopeNetworkResult.RESULT_COMMON_FAIL);
                        }
                        loadAdapterListener.onFailedLoad(AdiscopeError.MEDIATION_ERROR, errorBundle);
                    }
                }
            };
        }
        return networkLoadListener;
    }

    @Override
    public IUnityAdsShowListener getNetworkShowListener() {
        if (networkShowListener == null) {
            networkShowListener = new IUnityAdsShowListener() {
                @Override
                public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                    if (showAdapterListener != null) {
                        // A show failure carries the text and the ordinal but no result key,
                        // unlike a load failure.
                        Bundle bundle = new Bundle();
                        bundle.putString("network_desc", message);
                        bundle.putInt("network_error_code", error.ordinal());
                        showAdapterListener.onAdShowFailed(AdiscopeError.MEDIATION_ERROR, bundle);
                    }
                }

                @Override
                public void onUnityAdsShowStart(String placementId) {
                    // The start of a show counts as opened; the placement id is not passed on.
                    if (showAdapterListener != null) {
                        showAdapterListener.onAdOpened();
                    }
                }

                @Override
                public void onUnityAdsShowClick(String placementId) {
                    if (showAdapterListener != null) {
                        showAdapterListener.onAdClick();
                    }
                }

                @Override
                public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                    if (showAdapterListener != null) {
                        // Only a watched-through ad is rewarded, with the same fixed reward as
                        // Vungle; the reward comes before the close.
                        if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
                            // A new RewardItem is made for each completion, with an empty type and
                            // an amount of 1.
                            showAdapterListener.onRewarded(new RewardItem() {
                                @Override
                                public String getType() {
                                    return "";
                                }

                                @Override
                                public long getAmount() {
                                    return 1;
                                }
                            });
                        }
                        // Close is sent for every completion state, so a skipped ad still closes
                        // but earns no reward.
                        showAdapterListener.onAdClosed();
                    }
                }
            };
        }
        return networkShowListener;
    }
}
