/*
 * Holds a JSON status object built from a key and value, a ready object or system information.
 * When run on ErrorReporter's executor, it sends that object with notifyStatus if the CMS XMDS
 * version is above 3.
 */
package app.settings;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.SystemInfo;
import timber.log.Timber;
import app.player.soap.XmdsClientFactory;

/**
 * A status message for the CMS (notifyStatus): a key and value, or a JSON object of them.
 */
public final class SettingEvent implements Runnable {
    public final Context context;
    public final JSONObject status;

    public SettingEvent(Context context, String key, String value) {
        this(context, new JSONObject());
        try {
            // On failure the error is logged and the status stays an empty object.
            status.put(key, value);
        } catch (JSONException e) {
            Timber.tag("SettingEvent").e("Unable to set %s: %s", key, e.getMessage());
        }
    }

    public SettingEvent(Context context, JSONObject status) {
        this.context = context;
        this.status = status;
    }

    public SettingEvent(Context context, SystemInfo systemInfo) {
        this.context = context;
        JSONObject json;
        try {
            json = systemInfo.toJson();
        } catch (JSONException e) {
            Timber.tag("SettingEvent").e("Unable to read the system information: %s", e.getMessage());
            // Unreadable system information still leaves an empty object to send.
            json = new JSONObject();
        }
        this.status = json;
    }

    @Override
    public void run() {
        try {
            // Version 3 and below get no status message; each getXmds call builds a new client
            // from the stored version.
            if (XmdsClientFactory.getXmds(context).getVersion() > 3) {
                XmdsClientFactory.getXmds(context).notifyStatus(status.toString());
            }
        } catch (Exception e) {
            Timber.tag("SettingEvent").e("Unable to send status: %s", e.getMessage());
        } finally {
            // Runs however the send ends, so the count raised by ErrorReporter.post falls back.
            ErrorReporter.pendingStatusMessages.decrementAndGet();
        }
    }
}
