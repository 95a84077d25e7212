/*
 * Keeps the title and message in the fragment arguments, so a recreated dialog shows the same
 * text, then builds an OK-only alert from them.
 */
package com.fendabex.adiscope.core.offerwall.adv.list.dialog;

import android.app.Dialog;
import android.os.Bundle;

/**
 * Shows a title and message sent by the server, with a confirm button.
 */
public class MessageDialog extends BaseDialog {

    public static MessageDialog newInstance(String title, String message) {
        MessageDialog dialog = new MessageDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null title leaves the alert without title text.
        return buildDialog(getArguments().getString("title"), getArguments().getString("message"), false);
    }
}
