/*
 * Builds the About dialog from the about-screen layout. It writes the app name, version name and
 * version code into the dialog's header, and adds a Close button whose CloseClickListener
 * dismisses the dialog.
 */
package app.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.settings.LicenceState;

import com.primaria.player.R;

public final class AboutDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.aboutscreen_dialog, null);
        builder.setView(dialogView).setTitle(R.string.about_dialog_heading);
        TextView headerView = dialogView.findViewById(R.id.aboutscreen_dialog_header);
        // The header reads name, version name, then R and the code, so version code 42 ends in
        // R42.
        headerView.setText(getResources().getString(R.string.app_name) + " " + LicenceState.getVersionName(getActivity()) + " R" + LicenceState.getVersionCode(getActivity()));
        builder.setNegativeButton("Close", new CloseClickListener());
        return builder.create();
    }
}
