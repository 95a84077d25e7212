/*
 * Shows the invalid advertising id notice with no title and with both OK and cancel buttons,
 * leaving what each button does to the listener the caller sets.
 */
package com.fendabex.adiscope.core.offerwall.adv.list.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.fendabex.adiscope.util.ResId;

/**
 * Tells the user that the advertising id is not available, so the offer cannot be joined.
 */
public class ConfirmDialog extends BaseDialog {

    public static ConfirmDialog newInstance() {
        return new ConfirmDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return buildDialog(null,
                getString(ResId.getStringId(getActivity(), "nps_offerwall_adid_invalid_message")), true);
    }
}
