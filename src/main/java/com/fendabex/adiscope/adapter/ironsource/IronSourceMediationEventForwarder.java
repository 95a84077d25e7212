/*
 * Turns IronSource SDK callbacks into calls on the framework's adapter listeners. The init
 * listener and the rewarded-video listener are each created on first request and then cached. The
 * init listener sets the flag that the adapter reads through getSDKInit. The rewarded-video
 * listener sends open, close, reward, click and show-failure events to showAdapterListener, and
 * ready or load-failure events to loadAdapterListener. Each event is dropped when its target
 * listener is null. isVideoOpened is true between the open and close callbacks, and it decides
 * whether a ready event also reports a load failure.
 */
package com.fendabex.adiscope.adapter.ironsource;

import android.app.Activity;
import android.os.Bundle;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoManualListener;
import com.fendabex.adiscope.AdiscopeDescription;
import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.AdiscopeNetworkResult;
import com.fendabex.adiscope.mediation.AbsMediationEventForwarder;
import com.fendabex.adiscope.reward.RewardItem;
import com.fendabex.adiscope.util.OpenLogger;

public class IronSourceMediationEventForwarder extends AbsMediationEventForwarder<InitializationListener, Void, Void, RewardedVideoManualListener> {

    /**
     * This is true from onRewardedVideoAdOpened until onRewardedVideoAdClosed and is read only in
     * onRewardedVideoAdReady.
     */
    private boolean isVideoOpened = false;
    /**
     * This is set only on init completion; nothing here clears it.
     */
    private boolean isSDKInitSuccess = false;

    public IronSourceMediationEventForwarder(Activity activity) {
        super(activity);
    }

    @Override
    public InitializationListener getNetworkInitListener() {
        // The listener is cached, so the adapter can call this more than once and still pass
        // IronSource the same instance.
        if (networkInitListener == null) {
            networkInitListener = new InitializationListener() {
                @Override
                public void onInitializationComplete() {
                    // The flag is set before notifying, so isSDKInitialized already returns true
                    // inside onResultInit.
                    isSDKInitSuccess = true;
                    initAdapterListener.onResultInit(true);
                }
            };
        }
        return networkInitListener;
    }

    @Override
    public RewardedVideoManualListener getNetworkRewardListener() {
        if (networkRewardListener == null) {
            networkRewardListener = new RewardedVideoManualListener() {
                @Override
                public void onRewardedVideoAdOpened() {
                    // The open state is recorded even when no show listener is attached, so later
                    // ready events still see it.
                    isVideoOpened = true;
                    if (showAdapterListener != null) {
                        showAdapterListener.onAdOpened();
                    }
                }

                @Override
                public void onRewardedVideoAdClosed() {
                    isVideoOpened = false;
                    if (showAdapterListener != null) {
                        showAdapterListener.onAdClosed();
                    }
                }

                @Override
                public void onRewardedVideoAvailabilityChanged(boolean b) {
                }

                @Override
                public void onRewardedVideoAdStarted() {
                }

                @Override
                public void onRewardedVideoAdEnded() {
                }

                @Override
                public void onRewardedVideoAdRewarded(final Placement placement) {
                    if (showAdapterListener != null) {
                        showAdapterListener.onRewarded(
                                new RewardItem() {
                                    @Override
                                    public String getType() {
                                        return placement.getRewardName();
                                    }

                                    @Override
                                    public long getAmount() {
                                        return placement.getRewardAmount();
                                    }
                                }
                        );
                    }
                }

                @Override
                public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
                    // The log line combines the SDK error message with its numeric code turned
                    // into a string.
                    OpenLogger.logw(
                            "Ironsource.onRewardedVideoAdShowFailed : " +
                                    AdiscopeDescription
                                            .getNetworkDescription(ironSourceError.getErrorMessage(),
                                                    String.valueOf(ironSourceError.getErrorCode())));

                    // The bundle uses the same keys as the load-failure bundle, so consumers read
                    // network details the same way for both.
                    Bundle bundle = new Bundle();
                    bundle.putString("network_desc", ironSourceError.getErrorMessage());
                    bundle.putInt("network_error_code", ironSourceError.getErrorCode());

                    if (showAdapterListener != null) {
                        showAdapterListener.onAdShowFailed(AdiscopeError.MEDIATION_ERROR, bundle);
                    }
                }

                @Override
                public void onRewardedVideoAdReady() {
                    OpenLogger.logw("Ironsource.onRewardedVideoAdReady");

                    // A ready ad is reported as a load success. Only while a video is open is a
                    // load failure with IRONSOURCE_LOAD_FAILED sent right after it on the same
                    // listener.
                    if (loadAdapterListener != null) {
                        loadAdapterListener.onSuccessLoad();
                        if (isVideoOpened) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("result", AdiscopeNetworkResult.RESULT_COMMON_FAIL);
                            bundle.putString("desc", AdiscopeDescription.IRONSOURCE_LOAD_FAILED);
                            loadAdapterListener.onFailedLoad(AdiscopeError.MEDIATION_ERROR, bundle);
                        }
                    }
                }

                @Override
                public void onRewardedVideoAdLoadFailed(IronSourceError ironSourceError) {
                    // Without a load listener, the failure is dropped without logging.
                    if (loadAdapterListener != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("network_desc", ironSourceError.getErrorMessage());
                        bundle.putInt("network_error_code", ironSourceError.getErrorCode());

                        // error codes 1058 and 509 are reported as no fill
                        if (ironSourceError.getErrorCode() == 1058 || ironSourceError.getErrorCode() == 509) {
                            bundle.putInt("result", AdiscopeNetworkResult.RESULT_NO_FILL);
                        } else {
                            bundle.putInt("result", AdiscopeNetworkResult.RESULT_COMMON_FAIL);
                        }
                        // In both branches the error is MEDIATION_ERROR, and only the bundle's
                        // result tells no fill apart from other failures. For example, code 509
                        // gives RESULT_NO_FILL, while any code other than 1058 or 509 gives
                        // RESULT_COMMON_FAIL.
                        loadAdapterListener.onFailedLoad(AdiscopeError.MEDIATION_ERROR, bundle);
                    }
                }

                @Override
                public void onRewardedVideoAdClicked(final Placement placement) {
                    if (showAdapterListener != null) {
                        // The placement argument is ignored, and the click is forwarded without
                        // details.
                        showAdapterListener.onAdClick();
                    }
                }
            };
        }
        return networkRewardListener;
    }

    /**
     * This is package-private and is read by the adapter's isSDKInitialized.
     */
    boolean getSDKInit() {
        return isSDKInitSuccess;
    }
}
