/*
 * A single shared manager owns the REST client for the ad server and the session built on it. The
 * constructor sets the base URL, the form content type, JSON parsing of responses and an
 * interceptor that adds the Authorization and user-agent headers to each connection. init starts
 * an InitTask that signs the app key, device id, ad id and a timestamp with the app secret, calls
 * initSession and stores the returned key as a bearer token. executeWithSession sends requests
 * with that token: it queues them while an InitTask is running or no token exists, and on a 401 it
 * starts a new InitTask and then sends the request again. Queued requests are sent in
 * onPostExecute after the listener is told the result.
 */
package com.fendabex.adiscope.core.network;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.fendabex.adiscope.core.AdiscopeCore;
import com.fendabex.adiscope.core.event.ReportQueue;
import com.fendabex.adiscope.core.util.AdIdProvider;
import com.fendabex.adiscope.core.util.ClientConfig;
import com.fendabex.adiscope.core.util.PackageUtils;
import com.fendabex.adiscope.core.util.SignatureUtils;
import com.fendabex.adiscope.core.util.Logger;
import com.fendabex.adiscope.core.model.SessionInit;
import com.fendabex.adiscope.core.model.UserAgent;
import com.fendabex.adiscope.listener.AdiscopeInitializeListener;
import com.fendabex.adiscope.util.Utils;
import com.fendabex.adiscope.util.nrest.Callback;
import com.fendabex.adiscope.util.nrest.ConnectionInterceptor;
import com.fendabex.adiscope.util.nrest.Executor;
import com.fendabex.adiscope.util.nrest.NRest;
import com.fendabex.adiscope.util.nrest.Response;
import com.fendabex.adiscope.util.nrest.ResponseBodyConverter;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SessionManager {
    /**
     * Requests deferred until the running InitTask finishes; onPostExecute runs them in the order
     * added and then clears the list.
     */
    private final ArrayList<Runnable> pendingRunnables = new ArrayList<>();
    private final NetworkApi apiService;
    private final NRest restClient = new NRest();
    private String appSecret;
    private String appKey;
    /**
     * Empty until the first successful init, so the interceptor adds no Authorization header to
     * the init request itself.
     */
    private String authToken;
    private InitTask initTask;
    private Activity activity;
    private Boolean initFlag = true;

    /**
     * After a successful init this stays true only when the server marks the media as child media
     * and the child flag is not "NO"; in the other cases it is set back to false.
     */
    private boolean sessionReady = false;
    /**
     * Read by getApiService on each call to choose between the edge-cf and default endpoints
     * outside dev mode.
     */
    private boolean cfEdgeEnabled = false;
    private static SessionManager instance;

    public SessionManager() {
        restClient.setShowDebugLog(true);
        if (ClientConfig.isDevMode()) {
            restClient.setBaseUrl("https://edge-dev.ads-platform.example");
        } else {
            restClient.setBaseUrl("https://edge.ads-platform.example");
        }
        restClient.addDefaultHeader("Content-Type", "application/x-www-form-urlencoded");
        // Every response body is parsed from JSON into the type the API method asks for.
        restClient.setBodyConverter(new ResponseBodyConverter() {
            @Override
            public <T> T convert(Class<T> type, String string) {
                return Utils.getNson().fromJson(string, type);
            }
        });

        // Runs for each connection, so a token stored by a later InitTask applies to all requests
        // made after it.
        restClient.setConnectionInterceptor(new ConnectionInterceptor() {
            @Override
            public void intercept(HttpURLConnection urlConnection) {
                if (!TextUtils.isEmpty(authToken)) {
                    urlConnection.setRequestProperty("Authorization", authToken);
                }

                // The user agent is built from the current activity and sent as JSON; with no
                // activity the header is left out.
                if (AdiscopeCore.getInstance().getActivity() != null) {
                    UserAgent userAgent = Utils.getUserAgent(AdiscopeCore.getInstance().getActivity());
                    urlConnection.setRequestProperty("user-agent", Utils.getNson().toJson(userAgent));
                }
            }
        });

        // Created after the client is configured, so the API object is built on the same client
        // that getApiService later points at an endpoint.
        apiService = restClient.create(NetworkApi.class);
    }

    public interface SessionCallback {
        void onReady();
    }

    /**
     * Creates the instance on first use; all other methods reach the client through this one
     * object.
     */
    public static SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /**
     * Sets the base URL on every call: the dev endpoint in dev mode, else the endpoint chosen by
     * setCfEdgeEnabled.
     */
    public static NetworkApi getApiService() {
        if (ClientConfig.isDevMode()) {
            getInstance().restClient.setBaseUrl("https://edge-dev.ads-platform.example");
        } else if (getInstance().cfEdgeEnabled) {
            getInstance().restClient.setBaseUrl("https://edge-cf.ads-platform.example");
        } else {
            getInstance().restClient.setBaseUrl("https://edge.ads-platform.example");
        }

        // Because the base URL is reset here, a URL set some other way lasts only until the next
        // call.
        return getInstance().apiService;
    }

    /**
     * Keeps the activity and credentials so that later re-inits (on 401, on a missing token, or
     * via retryInit) can reuse them.
     */
    public void init(Activity activity, String appKey, String appSecret, AdiscopeInitializeListener listener) {
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.activity = activity;

        this.initTask = new InitTask(activity, appKey, appSecret, listener);
        this.initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void executeWithSession(final Executor executor, final Callback callback) {
        final Executor e = executor;
        // Wraps the caller's callback for the direct path only; failures pass straight through.
        final Callback cb = new Callback() {
            @Override
            public void onFailure(Executor executor, Throwable throwable) {
                callback.onFailure(executor, throwable);
            }

            @Override
            public void onResponse(final Executor executor, Response response) {
                // Session expired: re-initialize and retry the request afterwards
                if (response.code() == 401) {
                    // The listener ignores the completed flag, so the retry is sent even if the
                    // re-init failed. The retry uses the caller's own callback, so a second 401 is
                    // returned to the caller with no further re-init.
                    initTask = new InitTask(activity, appKey, appSecret, new AdiscopeInitializeListener() {
                        @Override
                        public void onInitialized(boolean completed) {
                            e.executeAsync(callback);
                        }
                    });
                    initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // After a 401 the caller receives only the retried request's answer.
                    callback.onResponse(executor, response);
                }
            }
        };

        // Requests made while the session is being initialized wait until it finishes
        if (this.initTask != null && this.initTask.getStatus() != AsyncTask.Status.FINISHED) {
            pendingRunnables.add(new Runnable() {
                @Override
                public void run() {
                    executor.executeAsync(callback);
                }
            });
        } else if (TextUtils.isEmpty(authToken)) {
            // With no token and no running init, the request is queued and a new InitTask is
            // started with no listener. It runs even if that init fails, and is then sent with no
            // Authorization header.
            pendingRunnables.add(new Runnable() {
                @Override
                public void run() {
                    executor.executeAsync(callback);
                }
            });
            initTask = new InitTask(activity, appKey, appSecret, null);
            initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Only this path goes through cb, so only a direct request triggers the 401 re-init.
            e.executeAsync(cb);
        }
    }

    public void setAdid(String adid) {
        restClient.addDefaultHeader("adid", adid);
    }

    /**
     * Has no effect in dev mode; otherwise later requests go to the chosen endpoint.
     */
    public void setCfEdgeEnabled(boolean enabled) {
        cfEdgeEnabled = enabled;
        if (!ClientConfig.isDevMode()) {
            if (enabled) {
                restClient.setBaseUrl("https://edge-cf.ads-platform.example");
            } else {
                restClient.setBaseUrl("https://edge.ads-platform.example");
            }
        }
    }

    public void setOfferwallGuid(String guid) {
        restClient.addDefaultHeader("offerwallGuid", guid);
    }

    public String getBaseUrl() {
        return restClient.getBaseUrl();
    }

    /**
     * Works only after init has stored an activity, app key and app secret. Otherwise it returns
     * false and starts nothing.
     */
    public boolean retryInit() {
        if (activity != null && !TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(appSecret)){
            initTask = new InitTask(activity, appKey, appSecret, null);
            initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        } else {
            return false;
        }

    }

    boolean isLiveServer() {
        // True only for the exact default endpoint; the edge-cf and dev URLs both count as not
        // live.
        return restClient.getBaseUrl().equals("https://edge.ads-platform.example");
    }

    public String getAuthToken() {
        return authToken;
    }

    public boolean isSessionReady() {
        return sessionReady;
    }

    /**
     * doInBackground builds the signed request and calls initSession synchronously off the main
     * thread; onPostExecute then reports the result and sends the queued requests.
     */
    private class InitTask extends AsyncTask<Void, Integer, Boolean> {
        private final Context context;
        private final String appId;
        private final String appSecret;
        private final AdiscopeInitializeListener listener;

        private InitTask(Context context, String appId, String appSecret, AdiscopeInitializeListener listener) {
            this.context = context;
            this.appId = appId;
            this.appSecret = appSecret;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(final Void... voids) {
            final String udid = PackageUtils.getUdid(context);
            String packageName = context.getPackageName();

            // The overriding package name is used only when the override is enabled and the value
            // is not empty.
            if (ClientConfig.isPackageNameOverridden()) {
                String overridePackageName = ClientConfig.getPackageNameOverride();
                if (!TextUtils.isEmpty(overridePackageName)) {
                    packageName = overridePackageName;
                }
            }

            // Starts with AdIdProvider.ZERO_AD_ID; the id from getAdvertisingId replaces it only
            // after a successful response, in the cases below.
            String adid = AdIdProvider.ZERO_AD_ID;
            if (TextUtils.isEmpty(adid)) {
                Logger.debug("google adid is empty");
            }

            // Set before the request so that initSession already carries the udid and adid
            // headers.
            restClient.addDefaultHeader("udid", udid);
            restClient.addDefaultHeader("adid", adid);

            AdiscopeCore.getInstance().setExtraData(udid);
            AdiscopeCore.getInstance().setAdId(adid);

            boolean completed = false;

            // A 14-digit local-time stamp; Locale.US keeps the digits ASCII whatever the device
            // locale.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            String timestamp = formatter.format(new Date());

            // The four values are joined with colons in this order and signed with the app secret.
            // The same appId, udid, adid and timestamp are also sent with the request.
            String sign = String.format("%s:%s:%s:%s", appId, udid, adid, timestamp);
            String signature = "";
            try {
                // If signing throws, the signature stays empty, no request is sent and the task
                // returns false.
                signature = SignatureUtils.sign(appSecret, sign);
            } catch (Throwable t) {
                Logger.error("generating signature failed: ", t);
            }

            if (!TextUtils.isEmpty(signature)) {
                // getApiService picks the endpoint first; execute is a blocking call, which is
                // allowed here because this runs on a background thread.
                Executor<SessionInit> executor = getApiService().initSession(appId, udid, adid, timestamp, signature, packageName);
                try {
                    Response<SessionInit> response = executor.execute();
                    if (response.isSuccessful()) {
                        // The "Bearer " prefix is stored with the key, so the interceptor can send
                        // the value as it is.
                        SessionManager.this.authToken = "Bearer " + response.body().getSessionKey();
                        SessionManager.this.sessionReady = true;

                        // The real advertising id is only used when ad tracking for children does not apply
                        if (response.body().isChildMedia()) {
                            // Only the exact string "NO" unlocks the real advertising id for child
                            // media.
                            if ("NO".equals(AdiscopeCore.getInstance().getChildYn())) {
                                SessionManager.this.sessionReady = false;
                                adid = AdIdProvider.getAdvertisingId(context);
                            }
                        } else {
                            SessionManager.this.sessionReady = false;
                            adid = AdIdProvider.getAdvertisingId(context);
                        }

                        // Sends whichever adid ended up chosen: the fetched id, or ZERO_AD_ID
                        // again when child rules kept it.
                        restClient.addDefaultHeader("adid", adid);
                        AdiscopeCore.getInstance().setAdId(adid);

                        ReportQueue.getInstance().enqueue("successInit", null);

                        completed = true;
                    } else {
                        // On a failed response completed stays false and authToken keeps its
                        // earlier value, if any.
                        Logger.debug("sessionInit is failed: " + response.errorBody());
                    }
                } catch (Exception e) {
                    Logger.error("sessionInit onFailure: ", e);
                }
            }

            return completed;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The listener is null for retryInit and for the inits that executeWithSession starts.
            if (listener != null) {
                listener.onInitialized(result);
            }

            // Queued requests run after the listener is called, whether init succeeded or not;
            // clearing afterwards makes each one run only once.
            for (Runnable runnable : pendingRunnables) {
                runnable.run();
            }

            pendingRunnables.clear();
        }
    }
}
