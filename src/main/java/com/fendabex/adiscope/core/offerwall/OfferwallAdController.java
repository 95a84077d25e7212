/*
 * Runs one offerwall show at a time. tryShow claims the isShowing flag, waits for the advertising
 * id, and refuses sessions that fall under the children's policy. It then fetches the unit's
 * settings and starts AdvancedOfferwallActivity once the needed permissions are held. If
 * permissions are missing, PermissionMgmtActivity is started instead, and its broadcast, caught by
 * the one-shot ResumeReceiver, resumes the open. Results reach the listener on the UI thread
 * through the notify methods, which also release isShowing; the close is detected by application
 * lifecycle callbacks when AdvancedOfferwallActivity is destroyed. Fields such as activity,
 * isShowing and sponsorshipId are shared across these asynchronous steps.
 */
package com.fendabex.adiscope.core.offerwall;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.core.AdiscopeCore;
import com.fendabex.adiscope.core.event.ReportQueue;
import com.fendabex.adiscope.core.util.Logger;
import com.fendabex.adiscope.core.util.PermissionUtil;
import com.fendabex.adiscope.core.model.adv.OfferwallUnitInfo;
import com.fendabex.adiscope.core.network.SessionManager;
import com.fendabex.adiscope.core.offerwall.adv.act.AdvancedOfferwallActivity;
import com.fendabex.adiscope.core.offerwall.adv.widget.OfferwallResourceUtils;
import com.fendabex.adiscope.offerwall.OfferwallAd;
import com.fendabex.adiscope.offerwall.OfferwallAdListener;
import com.fendabex.adiscope.util.nrest.Callback;
import com.fendabex.adiscope.util.nrest.Executor;
import com.fendabex.adiscope.util.nrest.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

public class OfferwallAdController implements OfferwallAd {

    /**
     * This is the host of the current show, set by tryShow and by showDetail's failure paths, not
     * by the constructor; the notify methods deliver nothing while it is null.
     */
    private Activity activity;



    /**
     * Last opened unit; with openedAt it is read by onActivityDestroyed to report how long the
     * offerwall ran.
     */
    private String unitId;
    /**
     * Filled only by a successful unit info response, then sent to AdvancedOfferwallActivity as an
     * extra.
     */
    private OfferwallUnitInfo unitInfo;
    private long openedAt;

    private OfferwallAdListener listener;
    /**
     * Set by tryShow and cleared inside the notify runnables (and by showDetail before it hands
     * off), so only one show runs at a time.
     */
    private boolean isShowing = false;

    /**
     * One list reused across shows: tryShow clears and refills it, and it is passed whole as an
     * intent extra.
     */
    private ArrayList<String> excludeAdTypes = new ArrayList<>();
    private String[] permissions = new String[0];
    /**
     * -1 means no sponsorship. It applies to one show only: it is cleared when attached to the
     * intent and on every failure path.
     */
    private int sponsorshipId = -1;

    /**
     * Registered only while the permission screen is up, and unregistered in its own onReceive.
     */
    private ResumeReceiver unitReceiver = new ResumeReceiver();

    public class ResumeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering first makes each registration fire once per permission request.
            unregisterUnitReceiver();
            if (activity == null) {
                return;
            }
            String unitId = intent.getStringExtra("BUNDLE_UNIT_ID");
            // Permissions are checked again there, and if they are still missing the show fails
            // with NO_FILL.
            openAdvancedOfferwall(unitId);


        }
    }

    public OfferwallAdController(Activity activity) {
        // The passed activity is used only to reach the Application; nothing here unregisters
        // these callbacks.
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    private void registerUnitReceiver() {
        IntentFilter filter = new IntentFilter();
        // This action must match the one PermissionMgmtActivity.sendUnitBroadcast sends.
        filter.addAction(OfferwallAdController.class.getName());
        // RECEIVER_NOT_EXPORTED exists from API 33; with it, only broadcasts from inside this app
        // reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(unitReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(unitReceiver, filter);
        }
    }

    private void unregisterUnitReceiver() {
        activity.unregisterReceiver(unitReceiver);
    }

    @Override
    public void setOfferwallAdListener(OfferwallAdListener listener) {
        Logger.debug("input.setOfferwallAdListener");
        this.listener = listener;
    }

    @Override
    public boolean show(final Activity activity, final String unitId, String[] excludeAdTypes) {
        Logger.debug("input.offerwall.show : " + unitId);
        return tryShow(activity, unitId, excludeAdTypes);
    }

    @Override
    public boolean showDetail(Activity activity, String url) {
        // Refused like a second show() while one is in progress, leaving that show's state alone.
        if (isShowing) {
            return false;
        }
        // For example, "/m/u/5/7" becomes "m/u/5/7" and then [m, u, 5, 7], giving unit u, excluded
        // types CPI and CPA, and sponsorship 7.
        Uri uri = Uri.parse(url);
        // Expected path: /mediaId/unitId/excludeBits/sponsorshipId. Only the first '/' is dropped
        // before splitting; a link without a unit id fails below as an invalid request.
        String[] arrayData = (uri.getPath() == null ? "" : uri.getPath()).replaceFirst("/", "").split("/");
        String mediaId = arrayData[0];
        // A missing unit id stays null, and tryShow then fails it as INVALID_REQUEST.
        String unitId = arrayData.length > 1 ? arrayData[1] : null;
        ArrayList<String> excludeAdTypeList = new ArrayList<>();
        try {
            // A missing or non-numeric exclude segment is ignored, leaving the list empty.
            excludeAdTypeList.addAll(parseExcludeAdTypes(Integer.parseInt(arrayData[2])));
        } catch (Exception e) {

        }

        int sponsorshipId = -1;
        try {

            // Unlike the exclude bits, this segment is required; if it is missing or not an int,
            // the request is rejected.
            sponsorshipId = Integer.parseInt(arrayData[3]);
        } catch (Exception e) {
            // The flag and activity are set so that notifyFailedToShow's runnable passes its
            // isShowing check, reaches the listener, and then clears the flag.
            isShowing = true;
            this.activity = activity;
            notifyFailedToShow(unitId, AdiscopeError.INVALID_REQUEST);
            return false;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // This proceeds only if some installed activity can handle ACTION_VIEW for this uri.
        ComponentName resolveInfo = intent.resolveActivity(activity.getPackageManager());
        if (resolveInfo == null) {
            isShowing = true;
            this.activity = activity;
            notifyFailedToShow(unitId, AdiscopeError.INVALID_REQUEST);
            return false;
        }
        // No show is in progress here (checked above); tryShow sets both again.
        isShowing = false;
        this.activity = null;
        return showDetail(activity, unitId, excludeAdTypeList.toArray(new String[0]), sponsorshipId);
    }

    @Override
    public boolean showDetail(Activity activity, String unitId, String[] excludeAdTypes, int sponsorshipId) {
        // Stored before show() so openAdvancedOfferwall can attach it; if tryShow refuses or
        // fails, the id is reset to -1.
        this.sponsorshipId = sponsorshipId;
        return show(activity, unitId, excludeAdTypes);
    }





    // Local Logic

    private synchronized boolean tryShow(final Activity activity, final String unitId, final String[] excludeAdTypes) {

        // Together with synchronized, this makes claiming the flag atomic across callers. A
        // refused call returns false without notifying the listener and drops the sponsorship id
        // it brought.
        if (isShowing == true) {
            sponsorshipId = -1;
            return false;
        }

        // Both are set before any failure can occur, so the notify methods have an activity to
        // post to and a flag to clear.
        this.activity = activity;
        this.isShowing = true;
        this.excludeAdTypes.clear();
        // The array must not be null, because Collections.addAll throws on a null array.
        Collections.addAll(this.excludeAdTypes, excludeAdTypes);

        // This returns false, yet the listener still receives onOfferwallAdFailedToShow later on
        // the UI thread.
        if (TextUtils.isEmpty(unitId)) {
            sponsorshipId = -1;
            notifyFailedToShow(unitId, AdiscopeError.INVALID_REQUEST);
            return false;
        }

        // Returning true only means the request was accepted; the outcome arrives later through
        // the listener.
        AdiscopeCore.getInstance().fetchAdvertisingId(new SessionManager.SessionCallback() {
            @Override
            public void onReady() {
                // The show is blocked when a session is ready and childYn is anything but "NO",
                // null included. Without a ready session it goes on, and the server's
                // isAllowedFamilyPolicy check below still applies.
                boolean isFamilyPolicy = SessionManager.getInstance().isSessionReady() && !"NO".equals(AdiscopeCore.getInstance().getChildYn());
                if (isFamilyPolicy) {
                    sponsorshipId = -1;
                    notifyFailedToShow(unitId, AdiscopeError.GOOGLE_FAMILY_ERROR);
                } else {
                    requestUnitInfo(unitId);
                }
            }
        });
        return true;
    }

    private void tryOpen(String unitId) {
        checkPermissionsAndOpen(unitId);
    }

    private void checkPermissionsAndOpen(String unitId) {
        if (PermissionUtil.hasPermissions(activity, permissions)) {
            openAdvancedOfferwall(unitId);

        } else {
            // The array is copied into an ArrayList because putStringArrayListExtra needs one.
            openPermissionRequest(unitId, new ArrayList<String>(Arrays.asList(permissions)));

        }
    }

    private void openAdvancedOfferwall(String unitId) {
        // Checked again because this is also the path ResumeReceiver takes after the permission
        // screen.
        if (PermissionUtil.hasPermissions(activity, permissions)) {


            Intent intent = new Intent(activity, AdvancedOfferwallActivity.class);
            intent.putExtra("BUNDLE_OFFERWALL_UNIT_INFO", unitInfo);
            intent.putExtra("BUNDLE_UNIT_ID", unitId);
            intent.putExtra("BUNDLE_EXCLUDE_AD_TYPE_LIST", excludeAdTypes);
            // Attached at most once; clearing it keeps a later plain show() from carrying it.
            if(sponsorshipId != -1) {
                intent.putExtra("BUNDLE_SPONSORSHIP_ID", sponsorshipId);
                sponsorshipId = -1;
            }

            activity.startActivity(intent);

            // This does not clear isShowing; the flag stays set until notifyClosed runs.
            notifyOpened(unitId);

            // Recorded after startActivity so the destroy callback can compute runtime and name
            // the unit.
            this.openedAt = System.currentTimeMillis();
            this.unitId = unitId;

            Bundle bundle = new Bundle();
            bundle.putString("userId", AdiscopeCore.getInstance().getEncodedUserId());
            bundle.putString("unitId", unitId);
            ReportQueue.getInstance().enqueue("offerwallView", bundle);

        } else {
            // Reached when permissions are still missing after the permission screen returns.
            notifyFailedToShow(unitId, AdiscopeError.NO_FILL);
        }

    }

    private void openPermissionRequest(String unitId, ArrayList<String> permissions) {
        // Registered before the permission screen starts, so its broadcast cannot be missed.
        registerUnitReceiver();

        Intent intent = new Intent(activity, PermissionMgmtActivity.class);

        intent.putStringArrayListExtra("Permission", permissions);
        intent.putExtra("BUNDLE_UNIT_ID", unitId);

        // The activity result is never read; the open resumes only through the broadcast.
        activity.startActivityForResult(intent, 0);
    }

    private void requestUnitInfo(final String unitId) {

        // The full encoded id for this unit is sent as the userId query.
        String encodedUserId = AdiscopeCore.getInstance().getEncodedFullUserId(unitId);
        Executor<OfferwallUnitInfo> executor = SessionManager.getApiService().getOfferwallUnitInfo(unitId, AdiscopeCore.getInstance().getChildYn(), encodedUserId);
        SessionManager.getInstance().executeWithSession(executor, new Callback<OfferwallUnitInfo>() {
            @Override
            public void onFailure(Executor<OfferwallUnitInfo> call, Throwable t) {
                sponsorshipId = -1;
                notifyFailedToShow(unitId, AdiscopeError.NETWORK_ERROR);
            }

            @Override
            public void onResponse(Executor<OfferwallUnitInfo> call, Response<OfferwallUnitInfo> response) {
                // The checks run in order: a missing or unsuccessful body gives INTERNAL_ERROR, an
                // inactive unit gives SERVER_SETTING_ERROR, and a disallowed family policy gives
                // GOOGLE_FAMILY_ERROR.
                if (response.isSuccessful() && response.body() != null) {
                    if (!response.body().isUnitActive()) {
                        sponsorshipId = -1;
                        notifyFailedToShow(unitId, AdiscopeError.SERVER_SETTING_ERROR);
                    } else if (!response.body().isAllowedFamilyPolicy()) {
                        sponsorshipId = -1;
                        notifyFailedToShow(unitId, AdiscopeError.GOOGLE_FAMILY_ERROR);
                    } else {
                        // The domain and theme are set before tryOpen, so they are in place when
                        // AdvancedOfferwallActivity starts.
                        unitInfo = response.body();
                        AdiscopeCore.getInstance().setCloudFrontDomain(unitInfo.getGuid());
                        OfferwallResourceUtils.setThemeType(unitInfo.getApiOfferwallThemeType());
                        tryOpen(unitId);
                    }
                } else {
                    sponsorshipId = -1;
                    notifyFailedToShow(unitId, AdiscopeError.INTERNAL_ERROR);
                }
            }

        });
    }

    /**
     * Reads the value's four lowest binary digits as flags: 8 is CPS, 4 is CPI, 2 is CPE and 1 is
     * CPA.
     */
    public ArrayList<String> parseExcludeAdTypes(int value) {
        ArrayList<String> excludeAdTypeList = new ArrayList<>();
        // The binary digits are reread as a decimal int: 5 gives "101", which becomes 101 and then
        // "0101". From 1024 on, the 11 digits overflow int and parseInt throws, as it does for
        // negative values.
        int binaryValue = Integer.parseInt(Integer.toBinaryString(value));
        // Locale.US keeps ASCII digits, which the '1' checks below read.
        String binaryStr = String.format(Locale.US, "%04d", binaryValue);
        // For values of 16 and above the string is longer than four digits and the leftmost four
        // are read, so 16 gives "10000" and only CPS.
        if (binaryStr.charAt(0) == '1') {
            excludeAdTypeList.add("CPS");
        }
        if (binaryStr.charAt(1) == '1') {
            excludeAdTypeList.add("CPI");
        }
        if (binaryStr.charAt(2) == '1') {
            excludeAdTypeList.add("CPE");
        }
        if (binaryStr.charAt(3) == '1') {
            excludeAdTypeList.add("CPA");
        }

        return excludeAdTypeList;
    }





    // Notify

    public void notifyOpened(final String unitId) {
        // Unlike the other notify methods, this does not check isShowing.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        Logger.debug("output.onOfferwallAdOpened : " + unitId);
                        listener.onOfferwallAdOpened(unitId);
                    }
                }
            });
        }
    }

    public void notifyFailedToShow(final String unitId, final AdiscopeError error) {
        Logger.error("fireOfferwallAdFailedToShow. error:" + error);

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Results are dropped when no show is claimed, so only the first failure or
                    // close of a show reaches the listener.
                    if (!isShowing) {
                        return;
                    }
                    if (listener != null) {
                        Logger.debug("output.onOfferwallAdFailedToShow : " + unitId + ", " + error);
                        listener.onOfferwallAdFailedToShow(unitId, error);
                    }

                    // The flag is cleared only after the listener returns, so a show() called from
                    // inside the callback is refused.
                    isShowing = false;
                }
            });
        }
    }

    public void notifyClosed(final String unitId) {

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Once a failure has released the flag, a later close for that show is not
                    // reported.
                    if (!isShowing) {
                        return;
                    }
                    if (listener != null) {
                        Logger.debug("output.onOfferwallAdClosed : " + unitId);
                        listener.onOfferwallAdClosed(unitId);
                    }
                    isShowing = false;
                }
            });
        }
    }



    // Lifecycle

    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Only an exact class match counts; subclasses are not treated as the offerwall.
            if (activity.getClass() == AdvancedOfferwallActivity.class) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("userId", AdiscopeCore.getInstance().getEncodedUserId());
                    // For example, opened at 1000 ms and destroyed at 61000 ms gives 60000. Errors
                    // while reporting are swallowed so the close still gets notified.
                    bundle.putLong("offerwallRuntime", System.currentTimeMillis() - openedAt);
                    bundle.putString("unitId", unitId);
                    ReportQueue.getInstance().enqueue("offerwallViewClose", bundle);
                } catch (Exception e) {

                }

                // The unit is read from the destroyed activity's own intent rather than from the
                // unitId field.
                if (activity.getIntent() != null && activity.getIntent().getExtras() != null) {
                    String unitId = activity.getIntent().getStringExtra("BUNDLE_UNIT_ID");
                    if (!TextUtils.isEmpty(unitId)) {
                        notifyClosed(unitId);
                    }
                }
            }
        }
    };
}
