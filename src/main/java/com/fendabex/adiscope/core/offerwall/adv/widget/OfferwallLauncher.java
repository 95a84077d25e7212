/*
 * Starts CommonActivity with intent extras for either an item detail or the inquiry form, and
 * shows notices as message dialogs. Every notice goes through notice, which drops it when the
 * activity is gone and otherwise appends an optional detail line to a string resource's text.
 * showError then makes its dialog end the activity.
 */
package com.fendabex.adiscope.core.offerwall.adv.widget;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;

import com.fendabex.adiscope.AdiscopeError;
import com.fendabex.adiscope.core.model.adv.CampaignDone;
import com.fendabex.adiscope.core.model.adv.OfferwallItem;
import com.fendabex.adiscope.core.offerwall.adv.act.CommonActivity;
import com.fendabex.adiscope.core.offerwall.adv.list.dialog.BaseDialog;
import com.fendabex.adiscope.core.offerwall.adv.list.dialog.MessageDialog;

import java.util.ArrayList;

/**
 * Opens the offerwall's sub-screens in CommonActivity (an item's detail, the inquiry form) and
 * shows its notices.
 */
public class OfferwallLauncher {
    /** Intent extra naming the screen CommonActivity shows; absent means the item detail. */
    public static final String EXTRA_SCREEN = "BUNDLE_SCREEN";
    public static final String SCREEN_INQUIRY = "inquiry";
    /** The inquiry screen's ArrayList<CampaignDone> extras. */
    public static final String EXTRA_ATTENDED_LIST = "BUNDLE_ATTENDED_LIST";
    public static final String EXTRA_DONE_LIST = "BUNDLE_DONE_LIST";

    /**
     * Opens the detail screen (DetailFragment) of item; a sponsorship is passed as
     * new OfferwallItem(sponsorshipItem). status: 0 offered, 1 participating, 2 done, 3-5 ended.
     */
    public static void openDetail(Activity activity, int status, OfferwallItem item, String unitId, String tabName, int index) {
        // The keys are literal strings with no shared constant, so the receiving side must use the
        // same text; putExtra accepts item only because it is Parcelable or Serializable.
        activity.startActivity(new Intent(activity, CommonActivity.class)
                .putExtra("BUNDLE_OFFERWALL_ITEM", item)
                .putExtra("BUNDLE_UNIT_ID", unitId)
                .putExtra("BUNDLE_PROCESSING_STATUS", status)
                .putExtra("BUNDLE_ITEM_INDEX", index)
                .putExtra("BUNDLE_TAB_NAME", tabName));
    }

    /** Opens the inquiry form with the user's attended and done campaigns. */
    public static void launch(Activity activity, ArrayList<CampaignDone> attended, ArrayList<CampaignDone> done) {
        // No BUNDLE_OFFERWALL_ITEM is put here; EXTRA_SCREEN alone marks the inquiry screen.
        activity.startActivity(new Intent(activity, CommonActivity.class)
                .putExtra(EXTRA_SCREEN, SCREEN_INQUIRY)
                .putExtra(EXTRA_ATTENDED_LIST, attended)
                .putExtra(EXTRA_DONE_LIST, done));
    }

    /** Builds, without showing, a dialog with the server's title and message. */
    public static MessageDialog showMessageDialog(String title, String message) {
        return MessageDialog.newInstance(title, message);
    }

    /** The unit could not be opened from a link: tells why, then closes the activity. */
    public static void showError(final Activity activity, AdiscopeError error) {
        // notice has already shown the dialog; the listener still takes effect because BaseDialog
        // reads it only when a button is clicked.
        MessageDialog dialog = notice(activity, "nps_offerwall_error", error.getDescription());
        // With no live activity nothing is shown, and the activity is not finished here.
        if (dialog == null) return;
        // With back presses and outside touches ignored, the OK button is the only way out, and it
        // finishes the activity. MessageDialog has no cancel button, so no button reaches
        // onCancel.
        dialog.setCancelable(false);
        dialog.setDialogListener(new BaseDialog.DialogListener() {
            @Override
            public void onConfirm(DialogFragment d) {
                activity.finish();
            }

            @Override
            public void onCancel(DialogFragment d) {
                activity.finish();
            }
        });
    }

    public static void showErrorCode(Activity activity, String code) {
        notice(activity, "nps_offerwall_error", code);
    }

    public static void handleInvalidLink(Activity activity) {
        notice(activity, "nps_offerwall_invalid_link", null);
    }

    public static void showUnavailable(Activity activity) {
        notice(activity, "nps_offerwall_unavailable", null);
    }

    public static void showNetworkError(Activity activity) {
        notice(activity, "nps_offerwall_network_error", null);
    }

    /**
     * Shows the string resource name, with detail on a second line, in a message dialog. Nothing
     * is shown without a live activity (a late network answer).
     */
    private static MessageDialog notice(Activity activity, String name, Object detail) {
        if (activity == null || activity.isFinishing()) return null;
        // Example: showErrorCode(activity, "E1") gives the error text, a newline and E1. A null
        // detail adds nothing, not the word null.
        MessageDialog dialog = showMessageDialog(null,
                OfferwallUtils.getStringOrDefault(activity, name, 0) + (detail == null ? "" : "\n" + detail));
        // With the empty tag, findFragmentByTag cannot tell these dialogs apart.
        dialog.show(activity.getFragmentManager(), "");
        return dialog;
    }
}
