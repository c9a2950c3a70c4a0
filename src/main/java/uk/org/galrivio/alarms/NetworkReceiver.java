package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.device.NetworkManager;

/**
 * Connectivity changes (registered by the Player): logs the network going down and coming back.
 */
public class NetworkReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        NetworkManager.trackNetworkState(context);
    }
}
