/*
 * Tracks network connectivity in static state. trackNetworkState stores the moment the network is
 * first seen down in disconnectTime, clears it when connectivity returns, and reports both
 * transitions through ErrorReporter; getDowntime measures from that moment to now. cycleWifi
 * switches Wi-Fi off and on, optionally only when no network is connected.
 */
package app.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.joda.time.DateTime;
import org.joda.time.Period;

import app.settings.LicenceState;
import timber.log.Timber;
import app.settings.ErrorReporter;

public final class NetworkManager {
    /**
     * Non-null only during an outage seen by trackNetworkState; shared static state that every
     * caller reads and writes.
     */
    public static DateTime disconnectTime;

    public static Period getDowntime() {
        if (disconnectTime == null) {
            return null;
        }

        // For example, 90 seconds down gives a Period that prints as PT1M30S in the "Network up
        // after" report.
        return new Period(disconnectTime, new DateTime());
    }

    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
            // Connecting counts as connected, so a link still being set up neither starts a
            // downtime period nor triggers a Wi-Fi cycle.
            return activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        } catch (NullPointerException npe) {
            // Treated as connected when the connectivity service is unavailable
            return true;
        }
    }

    public static WifiInfo getWifiInfo(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        return wifiManager.getConnectionInfo();
    }

    public static void cycleWifi(Context context, boolean onlyOnDisconnect) {
        Timber.tag("NetworkManager").d("cycleWifi");

        try {
            // With onlyOnDisconnect set, a connected or connecting network skips the cycle
            // entirely.
            if (onlyOnDisconnect && isNetworkConnected(context)) {
                Timber.tag("NetworkManager").i("cycleWifi: already connected and onlyIfDisconnected is true");
                return;
            }

            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            // Wi-Fi is switched off only when it is on and then always switched on, so a disabled
            // radio is simply enabled.
            if (wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(false);
            }

            wifiManager.setWifiEnabled(true);

            ErrorReporter.report(context, "Network Cycle", "both", null, "Wifi cycled");
            Timber.tag("NetworkManager").i("cycleWifi: Wifi cycled after %s failed connections", LicenceState.call_count);
        } catch (Exception e) {
            Timber.tag("NetworkManager").e("cycleWifi: Unable to cycle wifi after %s failed connections", LicenceState.call_count);
        }
    }

    public static void trackNetworkState(Context context) {
        // Only the first failing check stores the time and reports "start"; later down checks keep
        // the original time, so the downtime covers the whole outage.
        if (!isNetworkConnected(context)) {
            if (disconnectTime == null) {
                disconnectTime = new DateTime();
                ErrorReporter.report(context, "Network Cycle", "start", null, "Network down");
            }
        } else if (disconnectTime != null) {
            // The report reads the downtime before disconnectTime is cleared; swapping these lines
            // would make getDowntime return null.
            ErrorReporter.report(context, "Network Cycle", "end", null, "Network up after " + getDowntime());
            disconnectTime = null;
        }
    }
}
