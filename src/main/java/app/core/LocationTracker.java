package app.core;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import org.json.JSONObject;

import app.log.LogEntry;
import app.schedule.FlagState;
import app.schedule.GeoLocationRequest;
import app.settings.SettingEvent;
import timber.log.Timber;
import de.greenrobot.event.EventBus;
import app.settings.ErrorReporter;

/**
 * Listens for provider updates and keeps the best-known fix in static fields, so every instance
 * shares one currentLocation, scheduleLocation and locationUpdated.
 */
public final class LocationTracker implements LocationListener {
    public final Context context;

    public LocationTracker(Context context) {
        this.context = context;
    }

    public LocationManager locationManager;

    /**
     * These flags choose the provider in getLastKnownLocation and are flipped by onProviderEnabled
     * and onProviderDisabled; all start false.
     */
    public boolean gpsEnabled;
    public boolean networkEnabled;
    public boolean passiveEnabled;

    /** Best-known location.*/
    public static Location currentLocation;
    /** Location last taken for the schedule. */
    public static Location scheduleLocation;
    /** Notify the schedule logic that there's better location data.*/
    public static boolean locationUpdated;

    /**
     * Get the last known location, first choice is GPS, second choice is network.
     */
    public final Location getLastKnownLocation() {
        if (locationManager == null) {
            Timber.tag("XFA:GeoManager").e("getLastKnownLocation: location manager not running.");
            return null;
        }

        if (!gpsEnabled && !networkEnabled && !passiveEnabled) {
            Timber.tag("XFA:GeoManager").d("getLastKnownLocation: no providers enabled.");
            return null;
        }

        // Only the first enabled provider in the order GPS, network, passive is asked. If GPS is
        // enabled but has no fix, null is returned without trying the others.
        String provider = gpsEnabled ? LocationManager.GPS_PROVIDER : networkEnabled ? LocationManager.NETWORK_PROVIDER : LocationManager.PASSIVE_PROVIDER;

        // SecurityException comes from a missing location permission; any other exception is also
        // swallowed and null returned.
        try {
            return locationManager.getLastKnownLocation(provider);
        } catch (SecurityException e) {
            // Could not obtain location from this provider.
            Timber.tag("XFA:GeoManager").e("Security exception with %s provider", provider);
        } catch (Exception e) {
            // intentionally blank
        }

        return null;
    }

    /**
     * Notify the CMS of our new geo location.
     */
    public final void notifyCms(Location location) {
        if (location == null) {
            Timber.tag("XFA:GeoManager").d("notifyLocationToCms: location is null");
            return;
        }

        // Only latitude and longitude are sent; accuracy, time and provider are left out.
        try {
            JSONObject data = new JSONObject();
            data.put("latitude", location.getLatitude());
            data.put("longitude", location.getLongitude());

            // enqueue the update payload
            ErrorReporter.post(new SettingEvent(context, data));

        } catch (Exception e) {
            ErrorReporter.report(new LogEntry(context, 2, "XFA:GeoManager", e.getMessage()), true);
        }
    }

    /**
     * Decide whether a new location is better than the current best one.
     */
    private static boolean isBetterLocation(Location location, Location currentBestLocation) {
        // The logging dereferences location, so callers must pass a non-null fix.
        Timber.tag("XFA:GeoManager")
                .d("isBetterLocation: new: time=%s, lat=%s, long=%s, provider=%s, altitude=%s, accuracy=%s, bearing=%s, speed=%s",
                        location.getTime(), location.getLatitude(), location.getLongitude(), location.getProvider(), location.getAltitude(),
                        location.getAccuracy(), location.getBearing(), location.getSpeed());

        if (currentBestLocation == null) {
            // any location is better than none
            return true;
        }

        Timber.tag("XFA:GeoManager")
                .d("isBetterLocation: current: time=%s, lat=%s, long=%s, provider=%s, altitude=%s, accuracy=%s, bearing=%s, speed=%s",
                        currentBestLocation.getTime(), currentBestLocation.getLatitude(), currentBestLocation.getLongitude(), currentBestLocation.getProvider(), currentBestLocation.getAltitude(),
                        currentBestLocation.getAccuracy(), currentBestLocation.getBearing(), currentBestLocation.getSpeed());

        // Times are in milliseconds: 120000 is two minutes, 900000 is fifteen.
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > 120000L;
        boolean isSignificantlyOlder = timeDelta < -120000L;
        boolean isNewer = timeDelta > 0L;

        Timber.tag("XFA:GeoManager")
                .v("isBetterLocation: timeDelta=%s, isSignificantlyNewer=%s, isSignificantlyOlder=%s, isNewer=%s",
                        timeDelta, isSignificantlyNewer, isSignificantlyOlder, isNewer);

        // Checked before isSignificantlyOlder, so a gap over fifteen minutes in either direction
        // is accepted. A fix 20 minutes older than the current one still replaces it.
        if (Math.abs(timeDelta) > 900000L) {
            Timber.tag("XFA:GeoManager").d("isBetterLocation: timeDelta exceeds max variance, accept update.");
            return true;
        }

        if (isSignificantlyNewer) {
            return true;
        }

        if (isSignificantlyOlder) {
            return false;
        }

        // Accuracy is a radius in metres, so smaller is better. The int cast truncates: 10.6
        // against 10.0 gives 0, which counts as neither more nor less accurate.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        boolean isFromSameProvider = location.getProvider().equals(currentBestLocation.getProvider());

        Timber.tag("XFA:GeoManager")
                .v("isBetterLocation: accuracyDelta=%s, isLessAccurate=%s, isMoreAccurate=%s, isSignificantlyLessAccurate=%s, isFromSameProvider=%s",
                        accuracyDelta, isLessAccurate, isMoreAccurate, isSignificantlyLessAccurate, isFromSameProvider);

        // && binds tighter than ||. Within two minutes a more accurate fix always wins, even an
        // older one. A newer fix wins unless it is less accurate, or when it is at most 200 m less
        // accurate and from the same provider.
        return isMoreAccurate
                || isNewer && !isLessAccurate
                || isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
    }

    /**
     * Accept the new location when it is better than the current one.
     */
    @Override
    public void onLocationChanged(Location location) {
        boolean betterLocation = false;

        if (location != null) {
            // location exists, compare with current location
            if (isBetterLocation(location, currentLocation)) {
                Timber.tag("XFA:GeoManager").d("onLocationChanged: accepting better location");
                betterLocation = true;
            }
        }

        // Example: a fix 90 s newer and 150 m away is taken; one 90 s newer and 50 m away keeps
        // the old schedule location.
        if (betterLocation) {
            // for schedule updates only take a new location once it is more than 2 minutes newer
            // or more than 100 metres away from the one last taken.
            boolean takeForSchedule =
                    (scheduleLocation == null)
                            || (location.getTime() - scheduleLocation.getTime()) > 2 * 60 * 1000 // 120 seconds
                            || location.distanceTo(scheduleLocation) > 100;

            if (takeForSchedule) {
                Timber.tag("XFA:GeoManager").d("onLocationChanged: taking location update for schedule");
                // scheduleLocation is assigned before the CMS update and the schedule event are
                // sent, so both work from the new fix.
                scheduleLocation = location;
                notifyCms(scheduleLocation);
                // notify schedule manager
                EventBus.getDefault().post(new FlagState());
            } else {
                Timber.tag("XFA:GeoManager").d("onLocationChanged: keeping original schedule location");
            }

            // persist best known location
            currentLocation = location;

            // Set for every accepted fix, including when the schedule location was kept.
            locationUpdated = true;
        } else {
            Timber.tag("XFA:GeoManager").d("onLocationChanged: discarding worse location");
        }
    }

    /**
     * Need this as a switch in case one of our request providers gets disabled.
     *
     * @param provider the name of the location provider that was disabled
     */
    @Override
    public void onProviderDisabled(String provider) {
        Timber.tag("XFA:GeoManager").d("onProviderDisabled: %s", provider);

        // Unknown provider names leave all flags unchanged.
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            gpsEnabled = false;
        } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
            networkEnabled = false;
        } else if (provider.equals(LocationManager.PASSIVE_PROVIDER)) {
            passiveEnabled = false;
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        Timber.tag("XFA:GeoManager").d("onProviderEnabled: %s", provider);

        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            gpsEnabled = true;
        } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
            networkEnabled = true;
        } else if (provider.equals(LocationManager.PASSIVE_PROVIDER)) {
            passiveEnabled = true;
        }

        // Registers this listener with a 2000 ms minimum interval and a 45 m minimum distance.
        // This happens on every enable, the passive provider included.
        try {
            // [Listener] onLocationChanged
            locationManager.requestLocationUpdates(provider, 2000, 45, this);
        } catch (SecurityException e) {
            // Could not obtain location from this provider.
            Timber.tag("XFA:GeoManager").e("Security exception with %s provider", provider);
        }
    }

    /**
     * The "currentGeoLocation" command: send the best-known location (else the last known one) to
     * the CMS.
     */
    public void onEventBackgroundThread(GeoLocationRequest request) {
        notifyCms(currentLocation != null ? currentLocation : getLastKnownLocation());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Timber.tag("XFA:GeoManager").d("onStatusChanged: %s, status: %s", provider, status);
    }
}
