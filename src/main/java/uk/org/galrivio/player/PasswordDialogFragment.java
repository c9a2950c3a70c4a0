package uk.org.galrivio.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.primaria.player.R;

/**
 * Asks for a password and reports either the entered text or a cancel to the host activity, which
 * must implement PasswordDialogListener.
 */
public final class PasswordDialogFragment extends DialogFragment {
    public int menuItemId;

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface PasswordDialogListener {
        void onPasswordEntered(PasswordDialogFragment dialog, String password);
        void onPasswordCancelled();
    }

    // Use this instance of the interface to deliver action events
    public PasswordDialogListener listener;

    // Override the Fragment.onAttach() method to instantiate the PasswordDialogListener
    @Override
    public final void onAttach(Activity activity) {
        // The host is cast once here, so every button callback can use listener without checking
        // it again.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the PasswordDialogListener so we can send events to the host
            listener = (PasswordDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The root is null because the AlertDialog supplies the container for the view set below.
        View dialogView = inflater.inflate(R.layout.settings_password_dialog, null);
        builder.setView(dialogView);
        final EditText passwordField = dialogView.findViewById(R.id.settings_password);

        // Because the dialog is not cancelable, back and outside touches do nothing. Every close
        // goes through one of the two buttons, so the listener always hears the outcome. The
        // fragment's own flag is set too, since it overrides the builder's when the dialog shows.
        setCancelable(false);
        builder.setTitle(R.string.password_text)
                .setCancelable(false)

                        // Set the action buttons
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Passed as typed and may be an empty string. Checking it is left to the
                        // listener.
                        String password = passwordField.getText().toString();
                        listener.onPasswordEntered(PasswordDialogFragment.this, password);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        dialog.dismiss();
                        listener.onPasswordCancelled();
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
