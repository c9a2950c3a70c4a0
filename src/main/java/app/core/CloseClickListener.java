/*
 * Dismisses the dialog it is attached to, whichever button was pressed.
 */
package app.core;

import android.content.DialogInterface;

public final class CloseClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
