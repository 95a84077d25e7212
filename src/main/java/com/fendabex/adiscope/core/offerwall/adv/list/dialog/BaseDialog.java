/*
 * Builds the alert dialogs of the offerwall, which subclasses create in onCreateDialog through
 * buildDialog, and routes their button clicks to one optional DialogListener. A caller creates a
 * subclass, may set the listener, and then shows it. The listener field is read only when a button
 * is clicked.
 */
package com.fendabex.adiscope.core.offerwall.adv.list.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;

/**
 * Base of the offerwall dialogs. The buttons call the listener, if one is set, and the dialog is
 * then dismissed in every case.
 */
public abstract class BaseDialog extends DialogFragment {

    public interface DialogListener {
        void onConfirm(DialogFragment dialog);

        void onCancel(DialogFragment dialog);
    }

    /**
     * Not saved in the arguments, so a dialog that the framework recreates, for example after
     * rotation, comes back with no listener and its buttons only dismiss.
     */
    DialogListener listener;

    public void setDialogListener(DialogListener listener) {
        this.listener = listener;
    }

    /**
     * Builds an alert with a confirm button and, when withCancel is set, a cancel button. An
     * AlertDialog dismisses itself after a button click.
     */
    Dialog buildDialog(CharSequence title, CharSequence message, boolean withCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Read at click time, so a listener set by setDialogListener even after
                        // show still receives the click.
                        if (listener != null) {
                            listener.onConfirm(BaseDialog.this);
                        }
                    }
                });
        if (withCancel) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onCancel(BaseDialog.this);
                    }
                }
            });
        }
        return builder.create();
    }
}
