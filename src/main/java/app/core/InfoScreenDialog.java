/*
 * Builds the player's status dialog: with no status reporter it shows only a registration error
 * message, otherwise the reporter's licence message as the title and its status text as the body.
 * onDismiss records closing in the dismissed flag.
 */
package app.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.primaria.player.R;

/**
 * The status dialog: the registration or licence message over the player's status text.
 */
public final class InfoScreenDialog extends DialogFragment {
    /** Null until the Player has started with a CMS address. */
    public StatusReporter statusReporter;
    /**
     * Set to true by onDismiss and never cleared in this class.
     */
    public boolean dismissed = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (statusReporter == null) {
            builder.setMessage(R.string.infoscreen_dialog_register_error);
        } else {
            String licenceMessage = statusReporter.getLicenceMessage();
            // An empty licence message falls back to the general information title.
            builder.setTitle(licenceMessage.isEmpty() ? getString(R.string.status_general_information) : licenceMessage);
            builder.setMessage(statusReporter.getStatus());
        }
        builder.setNegativeButton("Close", new CloseClickListener());
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        dismissed = true;
        super.onDismiss(dialog);
    }
}
