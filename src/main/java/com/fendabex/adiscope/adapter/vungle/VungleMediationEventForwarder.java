/*
 * Turns Vungle SDK callbacks into calls on the mediation layer's init, load and show adapter
 * listeners for the rewarded path. Each getter builds its callback on first use and caches it in
 * the inherited field, so every init, load or play gets the same object. An event is passed on
 * only if the matching adapter listener is set when it fires; if not, it is dropped. Errors become
 * bundles with the network's message and exception code.
 */
package com.fendabex.adiscope.adapter.vungle;

import android.app.Activity;
import android.os.Bundle;

import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.AdiscopeNetworkResult;
import com.fendabex.adiscope.mediation.AbsMediationEventForwarder;
import com.fendabex.adiscope.reward.RewardItem;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.error.VungleException;

public class VungleMediationEventForwarder extends AbsMediationEventForwarder<InitCallback, LoadAdCallback, PlayAdCallback, Void> {
    /**
     * The activity is only passed on to the base class.
     */
    public VungleMediationEventForwarder(Activity activity) {
        super(activity);
    }

    @Override
    public InitCallback getNetworkInitListener() {
        // Built once; later calls return the cached callback.
        if (networkInitListener == null) {
            networkInitListener = new InitCallback() {
                @Override
                public void onSuccess() {
                    if (initAdapterListener != null) {
                        // Success and error become onResultInit(true) and onResultInit(false); the
                        // exception itself is not passed on.
                        initAdapterListener.onResultInit(true);
                    }
                }

                @Override
                public void onError(VungleException e) {
                    if (initAdapterListener != null) {
                        initAdapterListener.onResultInit(false);
                    }
                }

                // Auto-cache notices are ignored.
                @Override
                public void onAutoCacheAdAvailable(String placementId) {
                }
            };
        }
        return networkInitListener;
    }

    @Override
    public LoadAdCallback getNetworkLoadListener() {
        if (networkLoadListener == null) {
            networkLoadListener = new LoadAdCallback() {
                @Override
                public void onAdLoad(String placementReferenceId) {
                    if(loadAdapterListener != null) {
                        // The placement id reported by Vungle is handed on as the loaded id.
                        loadAdapterListener.onSuccessLoad(placementReferenceId);
                    }
                }

                @Override
                public void onError(String placementReferenceId, VungleException e) {
                    if (loadAdapterListener != null) {
                        Bundle errorBundle = new Bundle();
                        errorBundle.putString("network_desc", e.getLocalizedMessage());
                        errorBundle.putInt("network_error_code", e.getExceptionCode());

                        // Exception code 1 goes out as RESULT_NO_FILL and every other code as
                        // RESULT_COMMON_FAIL, beside the message and raw code.
                        if (e.getExceptionCode() == 1) {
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
    public PlayAdCallback getNetworkShowListener() {
        if (networkShowListener == null) {
            networkShowListener = new PlayAdCallback() {
                @Override
                public void onAdStart(String placementId) {
                    if (showAdapterListener != null) {
                        showAdapterListener.onAdOpened();
                    }
                }

                // The three-argument end event is ignored; the one-argument onAdEnd reports the
                // close.
                @Override
                public void onAdEnd(String placementId, boolean wasSuccessfulView, boolean wasCallToActionClicked) {

                }

                @Override
                public void onAdEnd(String placementReferenceId) {
                    if (showAdapterListener != null) {
                        showAdapterListener.onAdClosed();
                    }
                }

                @Override
                public void onAdClick(String placementId) {
                    if (showAdapterListener != null) {
                        showAdapterListener.onAdClick();
                    }
                }

                @Override
                public void onAdRewarded(String placementId) {
                    if (showAdapterListener != null) {
                        // Every reward goes out as one item with an empty type and amount 1,
                        // whatever the placement.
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
                }

                // Left-application, viewed and creative-id events are not passed on.
                @Override
                public void onAdLeftApplication(String placementId) {

                }

                @Override
                public void onAdViewed(String placementId) {

                }

                // Play errors reach showAdapterListener as a show failure, with the network's
                // message and code.
                @Override
                public void onError(String placementId, VungleException e) {
                    if (showAdapterListener != null) {
                        // Unlike load errors, no result code is added to this bundle.
                        Bundle bundle = new Bundle();
                        bundle.putString("network_desc", e.getLocalizedMessage());
                        bundle.putInt("network_error_code", e.getExceptionCode());
                        showAdapterListener.onAdShowFailed(AdiscopeError.MEDIATION_ERROR, bundle);
                    }
                }

                @Override
                public void creativeId(String creativeId) {

                }
            };
        }
        return networkShowListener;
    }
}
