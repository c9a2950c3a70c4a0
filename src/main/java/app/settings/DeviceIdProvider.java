/*
 * Returns the installation id, reading it once from the "XIBO" preferences or making a random
 * UUID, and keeps it in LicenceState for later calls.
 */
package app.settings;

import android.content.Context;

import com.google.common.base.Strings;

import java.util.UUID;

/**
 * The installation id: made once, kept in the "XIBO" preferences under "INSTALLATION".
 */
public final class DeviceIdProvider {

    public static synchronized String getDeviceId(Context context) {
        if (Strings.isNullOrEmpty(LicenceState.installation_id)) {
            String id = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE).getString("INSTALLATION", null);
            // A missing or empty stored id is replaced by a new random UUID.
            LicenceState.setInstallationId(context, Strings.isNullOrEmpty(id) ? UUID.randomUUID().toString() : id);
        }
        return LicenceState.installation_id;
    }
}
