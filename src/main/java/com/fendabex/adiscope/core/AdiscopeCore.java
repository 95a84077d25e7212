/*
 * Holds the process-wide SDK state behind one lock and drives start-up: initialize resolves
 * credentials, sets up the report and transaction queues, then hands a wrapped listener to the
 * session manager, whose result becomes the initialized flag. Until that flag is true, the ad
 * controller getters return null and unit status requests return without calling back; once it is
 * true, each controller is created lazily on first request and reused. The user id, advertising
 * id, extra data and callback tag are combined into the encoded full user id, and advertising id
 * changes are pushed to the session manager. The option setter writes the child flag and proxy
 * setting here, so they can precede initialization.
 */
package com.fendabex.adiscope.core;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.core.adapter.RewardedVideoAdFactory;
import com.fendabex.adiscope.core.adapter.RewardedVideoMediator;
import com.fendabex.adiscope.core.event.ReportQueue;
import com.fendabex.adiscope.core.util.AdIdProvider;
import com.fendabex.adiscope.core.util.ClientConfig;
import com.fendabex.adiscope.core.util.CrashReporter;
import com.fendabex.adiscope.core.util.Logger;
import com.fendabex.adiscope.core.interstitial.InterstitialAdController;
import com.fendabex.adiscope.core.network.SessionManager;
import com.fendabex.adiscope.core.offerwall.OfferwallAdController;
import com.fendabex.adiscope.core.transaction.TransactionQueue;
import com.fendabex.adiscope.interstitial.InterstitialAd;
import com.fendabex.adiscope.listener.AdiscopeInitializeListener;
import com.fendabex.adiscope.model.IUnitStatus;
import com.fendabex.adiscope.model.UnitStatus;
import com.fendabex.adiscope.offerwall.OfferwallAd;
import com.fendabex.adiscope.reward.RewardedVideoAd;
import com.fendabex.adiscope.util.Utils;
import com.fendabex.adiscope.util.nrest.Callback;
import com.fendabex.adiscope.util.nrest.Executor;
import com.fendabex.adiscope.util.nrest.Response;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AdiscopeCore {
    /**
     * Guards singleton creation, the start-up sequence and the lazy controller getters; Java
     * monitors are reentrant, so isInitialized can be called while this lock is already held.
     */
    private static final Object LOCK = new Object();

    private static AdiscopeCore instance = null;

    private Activity activity;
    /**
     * Empty until set; then either the zeroed id or a fetched one. updateAdId and
     * fetchAdvertisingId also push it to the session manager, setAdId does not.
     */
    private String adId = "";
    private String mediaId = "";
    private String userId = "";
    private String cloudFrontDomain;
    private String extraData = "";
    private String callbackTag = "";
    /**
     * When the session is ready, any value other than "NO", including the empty default, makes
     * fetchAdvertisingId use the zeroed advertising id.
     */
    private String childYn = "";
    /**
     * Written only by the wrapped listener from the session result, so a failed start leaves it
     * false and a later initialize call runs the whole sequence again.
     */
    private boolean initialized;

    private OfferwallAdController offerwallAd;
    private InterstitialAdController interstitialAd;
    private RewardedVideoAd rewardedVideoAd;
    private OptionSetterImpl optionSetter;

    public static AdiscopeCore getInstance() {
        synchronized(LOCK) {
            if (instance == null) {
                instance = new AdiscopeCore();
            }

            return instance;
        }
    }

    /**
     * Builds encodedUserId|adId|extraData from the parameter, not the extraData field; with extra
     * data "x" and no tag the result is E|A|x, where E is the Base64 user id and A the advertising
     * id.
     */
    private String buildFullUserId(String extraData) {
        StringBuffer userIdSb = new StringBuffer(getEncodedUserId());
        userIdSb.append("|").append(adId);
        userIdSb.append("|").append(extraData);

        // The callback tag is only appended when one was given
        if (!TextUtils.isEmpty(callbackTag)) userIdSb.append("|").append(callbackTag);
        return userIdSb.toString();
    }

    public OfferwallAd getOfferwallAd(Activity activity) {
        synchronized(LOCK) {
            // Returns null until initialization succeeds; after that, the first activity passed
            // builds the controller and later arguments are ignored.
            if (!isInitialized()) {
                return null;
            }

            if (offerwallAd == null) {
                offerwallAd = new OfferwallAdController(activity);
            }

            return offerwallAd;
        }
    }

    /**
     * The shorter forms pass null for what is omitted; a null callback tag is stored as is, and a
     * null child flag keeps any earlier value.
     */
    public void initialize(final Activity activity, final AdiscopeInitializeListener listener) {
        initialize(activity, listener, null, null);
    }

    public void initialize(final Activity activity, final AdiscopeInitializeListener listener, String callbackTag) {
        initialize(activity, listener, callbackTag, null);
    }

    public void initialize(final Activity activity, final AdiscopeInitializeListener listener, String callbackTag, String childYN) {
        try {
            // Reads app manifest meta-data; a missing bundle makes getInt throw a
            // NullPointerException, which the catch below turns into a false result, just like a
            // missing secret.
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            int mediaId = bundle.getInt("adiscope_media_id", 0);
            String mediaSecret = bundle.getString("adiscope_media_secret");
            // Both values are required and the id must be positive; the integer is turned back
            // into a string for the credential overload, so meta-data 1234 becomes "1234".
            if (mediaSecret != null && mediaId > 0) {
                initialize(activity, String.valueOf(mediaId), mediaSecret, callbackTag, childYN, listener);
            } else {
                listener.onInitialized(false);
            }
        } catch (Exception e) {
            listener.onInitialized(false);
            Logger.logError("Failed to initialize", e);
        }
    }


    /**
     * Deprecated credential overloads fill an omitted callback tag or child flag with an empty
     * string before reaching the full form.
     */
    public void initialize(Activity activity, String mediaId, String mediaSecret,
                    AdiscopeInitializeListener listener) {
        initialize(activity, mediaId, mediaSecret, "", listener);
    }

    public void initialize(Activity activity, String mediaId, String mediaSecret, String callbackTag, AdiscopeInitializeListener listener) {
        initialize(activity, mediaId, mediaSecret, callbackTag, "", listener);
    }

    public void initialize(Activity activity, String mediaId, String mediaSecret, final String callbackTag, String childYN, final AdiscopeInitializeListener listener) {
        Logger.debug("input.initialize mediaId:" + mediaId + ", callbackTag:" + callbackTag);
        synchronized(LOCK) {
            Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.UncaughtExceptionHandler newHandler = CrashReporter.wrap(oldHandler);
            Thread.setDefaultUncaughtExceptionHandler(newHandler);

            // After a successful start, the listener is told true at once and no fields, queues or
            // session calls are touched.
            if (initialized) {
                listener.onInitialized(true);
                return;
            }

            this.activity = activity;
            this.mediaId = mediaId;
            this.callbackTag = callbackTag;
            // Stored as given, unless none was given: a value set earlier through the option setter
            // is kept. Only setChildYn upper-cases it; fetchAdvertisingId compares against "NO".
            if (!TextUtils.isEmpty(childYN)) this.childYn = childYN;

            // The config is loaded from this activity first, so isEnabled and the credential
            // getters below reflect it.
            ClientConfig.load(activity);
            if (ClientConfig.isEnabled()) {
                // Credentials from the client config take precedence when it is enabled
                mediaId = ClientConfig.getMediaId();
                mediaSecret = ClientConfig.getMediaSecret();
            }

            // The media id must parse as an integer here; a non-numeric id throws
            // NumberFormatException out of this overload, which has no catch.
            ReportQueue.getInstance().initialize(activity.getApplicationContext(), Integer.parseInt(mediaId));
            TransactionQueue.getInstance().initialize(activity.getApplicationContext());

            Logger.info("sdk version: " + Utils.getSdkVersion());

            // Records the session result in initialized before the caller hears it, so a caller
            // reacting to true already sees isInitialized return true; a null caller listener is
            // tolerated.
            AdiscopeInitializeListener wrappedListener = new AdiscopeInitializeListener() {
                @Override
                public void onInitialized(boolean isSuccess) {
                    initialized = isSuccess;

                    if (listener != null ) {
                        listener.onInitialized(isSuccess);
                    }
                }
            };

            SessionManager.getInstance().init(activity, mediaId, mediaSecret, wrappedListener);
        }
    }

    /**
     * When the session is ready and childYn isn't "NO", the zeroed id is applied and the callback
     * runs synchronously; otherwise the id is fetched asynchronously.
     */
    public void fetchAdvertisingId(final SessionManager.SessionCallback callback) {

        // A zeroed advertising ID is used unless childYN is "NO"
        if (SessionManager.getInstance().isSessionReady() && !"NO".equals(this.childYn)) {
            this.adId = AdIdProvider.ZERO_AD_ID;
            SessionManager.getInstance().setAdid(this.adId);
            callback.onReady();
        } else {
            // A Handler built from a callback binds to the calling thread's Looper, so the fetched
            // id, which must arrive as a String in msg.obj, is applied and onReady runs on that
            // thread.
            final Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    AdiscopeCore.this.adId = (String) msg.obj;
                    SessionManager.getInstance().setAdid(AdiscopeCore.this.adId);
                    callback.onReady();
                    return true;
                }
            });
            AdIdProvider.fetch(activity, handler);
            // Pushes the current, possibly empty, id right away; the handler replaces it when the
            // fetch reports back.
            SessionManager.getInstance().setAdid(this.adId);
        }
    }

    /**
     * Returns silently when not initialized, so iUnitStatus is never invoked in that case.
     */
    public void getUnitStatus(final String unitId, final IUnitStatus iUnitStatus) {
        Logger.debug("input.getUnitStatus : " + unitId);
        if (!isInitialized()) return;
        final Executor<UnitStatus> executor = SessionManager.getApiService().getUnitStatus(unitId, this.mediaId);
        SessionManager.getInstance().executeWithSession(executor, new Callback<UnitStatus>() {
            @Override
            public void onResponse(Executor<UnitStatus> executor, Response<UnitStatus> response) {
                // Success passes the body with a null error. Only an unsuccessful response tries
                // the offerwall status request; a transport failure on the first request reports
                // NETWORK_ERROR with no second try.
                if (response.isSuccessful()) {
                    UnitStatus unitStatus = response.body();
                    Logger.debug("output.getUnitStatus : "+unitId+", unitStatus : "+unitStatus);
                    iUnitStatus.onResult(null, unitStatus);
                } else {
                    // Retry once with the fallback request
                    final Executor<UnitStatus> fallbackExecutor = SessionManager.getApiService().getOfferwallStatus(unitId, AdiscopeCore.this.mediaId);
                    SessionManager.getInstance().executeWithSession(fallbackExecutor, new Callback<UnitStatus>() {
                        @Override
                        public void onResponse(Executor<UnitStatus> executor, Response<UnitStatus> response) {
                            if (response.isSuccessful()) {
                                UnitStatus unitStatus = response.body();
                                Logger.debug("output.getUnitStatus : "+unitId+", unitStatus : "+unitStatus);
                                iUnitStatus.onResult(null, unitStatus);
                            } else {
                                Logger.warn("getUnitStatus onResponse fail : "+response.errorBody());
                                Logger.debug("output.getUnitStatus : "+unitId+", " + AdiscopeError.INVALID_REQUEST);
                                // Error results carry a freshly built UnitStatus rather than null.
                                iUnitStatus.onResult(AdiscopeError.INVALID_REQUEST, new UnitStatus());
                            }
                        }

                        @Override
                        public void onFailure(Executor<UnitStatus> executor, Throwable t) {
                            Logger.warn("getUnitStatus onFailure : "+t);
                            Logger.debug("output.getUnitStatus : "+unitId+", " + AdiscopeError.NETWORK_ERROR);
                            iUnitStatus.onResult(AdiscopeError.NETWORK_ERROR, new UnitStatus());
                        }
                    });
                }
            }

            @Override
            public void onFailure(Executor<UnitStatus> executor, Throwable t) {
                Logger.warn("getUnitStatus onFailure : "+t);
                Logger.debug("output.getUnitStatus : "+unitId+", " + AdiscopeError.NETWORK_ERROR);
                iUnitStatus.onResult(AdiscopeError.NETWORK_ERROR, new UnitStatus());
            }
        });
    }

    public void setUseCloudFrontProxy(boolean useCloudFrontProxy) {
        Logger.debug("input.setUseCloudFrontProxy : " + useCloudFrontProxy);
        SessionManager.getInstance().setCfEdgeEnabled(useCloudFrontProxy);
    }

    /**
     * Always returns true; the new id is stored even when no rewarded ad exists yet, and
     * RewardedVideoAd implementations other than the mediator are not reset.
     */
    public boolean setUserId(String userId) {
        Logger.debug("input.setUserId userId:" + userId);

        if (!this.userId.equals(userId)) {   // a different user resets the rewarded video mediator
            if (rewardedVideoAd != null) {
                if (rewardedVideoAd instanceof RewardedVideoMediator) {
                    ((RewardedVideoMediator)rewardedVideoAd).reset();
                }
            }
        }
        this.userId = userId;
        return true;
    }

    public RewardedVideoAd getRewardedVideoAd(Activity activity) {
        synchronized(LOCK) {
            if (!isInitialized()) {
                return null;
            }

            if (rewardedVideoAd == null) {
                // The factory picks the concrete RewardedVideoAd; setUserId resets it only when it
                // is a RewardedVideoMediator.
                rewardedVideoAd = RewardedVideoAdFactory.getInstance().create(activity);
            }

            return rewardedVideoAd;
        }
    }

    /**
     * URL-encodes the full user id as UTF-8, which turns each | separator into %7C; the unencoded
     * string is returned only if UTF-8 is reported unsupported.
     */
    public String getEncodedFullUserId(String extraData) {
        try {
            return URLEncoder.encode(buildFullUserId(extraData), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.warn("getEncodedFullUserId error : " + e);
            return buildFullUserId(extraData);
        }
    }

    /**
     * Unlike the ad getters, this needs no initialization and does not use the activity argument.
     */
    public OptionSetterImpl getOptionSetter(Activity activity) {
        synchronized (LOCK) {
            if (optionSetter == null) {
                optionSetter = new OptionSetterImpl();
            }
            return optionSetter;
        }
    }

    public boolean isInitialized() {
        synchronized(LOCK) {
            return initialized;
        }
    }

    public InterstitialAd getInterstitialAd(Activity activity) {
        synchronized(LOCK) {
            if (!isInitialized()) {
                return null;
            }

            if (interstitialAd == null) {
                interstitialAd = new InterstitialAdController(activity);
            }

            return interstitialAd;
        }
    }

    public String getEncodedUserId() {
        // Base64 without padding or line breaks, over the user id's bytes in the platform default
        // charset.
        return Base64.encodeToString(userId.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public void setCloudFrontDomain(String domain) {
        this.cloudFrontDomain = domain;
        // Also forwarded to the session manager as its offerwall guid.
        SessionManager.getInstance().setOfferwallGuid(domain);
    }

    public String getEncodedUserIdWithAdId() {
        // Same encoded id as getEncodedUserId followed by |adId, without URL encoding.
        return Base64.encodeToString(userId.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP) + "|" + adId;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public String getCloudFrontDomain() {
        return this.cloudFrontDomain;
    }

    /**
     * Only stores the id; updateAdId also pushes it to the session manager.
     */
    public void setAdId(String advertisingId) {
        this.adId = advertisingId;
    }

    public Activity getActivity() {
        return activity;
    }

    public void updateAdId(String adId) {
        this.adId = adId;
        SessionManager.getInstance().setAdid(this.adId);
    }

    public void setChildYn(String childYN) {
        if (childYN != null) {
            // Upper-casing makes "no" become "NO", which matches the check in fetchAdvertisingId;
            // null leaves the current value.
            this.childYn = childYN.toUpperCase();
        }
    }


    public boolean hasActivity() {
        return activity != null;
    }

    public String getMediaId() {
        return mediaId;
    }

    public String getChildYn() {
        return childYn;
    }
}
