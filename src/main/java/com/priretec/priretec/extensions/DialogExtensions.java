/*
 * Shows simple alert dialogs in the given context. Each dialog is shown at once and also returned,
 * so the caller can dismiss it.
 */
package com.priretec.priretec.extensions;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

public class DialogExtensions {
    private Context context;

    public DialogExtensions(Context context) {
        this.context = context;
    }

    /** A message with a single "Tamam" button that closes it. */
    public AlertDialog showNeutralDialog(String title, String message) {
        // A null listener on the neutral button means a tap only closes the dialog.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton("Tamam", null)
                .show();
    }
}
