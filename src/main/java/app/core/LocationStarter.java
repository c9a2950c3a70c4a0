/*
 * Runnable that acts on a DisplayManager according to its mode. Mode 0 clears the owner's
 * actionInProgress flag. Any other mode, while the owner is running, starts location tracking on
 * its LocationTracker: it resets locationUpdated, works out which of the passive, network and gps
 * providers count as usable, and subscribes the tracker to the usable ones. It then passes the
 * last known location to tracker.notifyCms.
 */
package app.core;

import android.content.Context;
import android.location.LocationManager;

import app.device.PlatformFactory;

import timber.log.Timber;

public final class LocationStarter implements Runnable {
    public final int mode;
    public final DisplayManager owner;

    public LocationStarter(DisplayManager owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                owner.actionInProgress = false;
                return;

            default:
                if (owner.running) {
                    LocationTracker tracker = owner.locationListener;
                    // Cleared first, so LayoutSchedule.checkLocation fails for location-bound
                    // schedules until a new location is recorded.
                    LocationTracker.locationUpdated = false;
                    // A missing location feature is only logged; the providers are still queried.
                    if (!tracker.context.getPackageManager().hasSystemFeature("android.hardware.location")) {
                        Timber.tag("XFA:GeoManager").i("Location Feature not enabled on this device - we will try but may not succeed.");
                    }
                    tracker.locationManager = (LocationManager) tracker.context.getSystemService(Context.LOCATION_SERVICE);
                    // on these devices providers are taken as present rather than checked for being enabled
                    if (PlatformFactory.isTpvDevice()) {
                        // All three flags start false, so only providers listed by getAllProviders
                        // count, whether or not they are enabled.
                        tracker.passiveEnabled = false;
                        tracker.networkEnabled = false;
                        tracker.gpsEnabled = false;
                        for (String provider : tracker.locationManager.getAllProviders()) {
                            if (provider.equals("passive")) {
                                tracker.passiveEnabled = true;
                            } else if (provider.equals("network")) {
                                tracker.networkEnabled = true;
                            } else if (provider.equals("gps")) {
                                tracker.gpsEnabled = true;
                            }
                        }
                    } else {
                        // On other devices a provider counts only if the LocationManager reports
                        // it as enabled.
                        tracker.passiveEnabled = tracker.locationManager.isProviderEnabled("passive");
                        tracker.networkEnabled = tracker.locationManager.isProviderEnabled("network");
                        tracker.gpsEnabled = tracker.locationManager.isProviderEnabled("gps");
                    }
                    // Passive updates are requested only when passive is the sole usable provider.
                    // If passive and gps are both usable, only gps is subscribed.
                    if (tracker.networkEnabled || tracker.gpsEnabled || !tracker.passiveEnabled) {
                        Timber.tag("XFA:GeoManager").i("Passive provider not enabled on this device.");
                    } else {
                        try {
                            // Updates come at least 2000 ms and 45 metres apart, and the tracker
                            // itself is the listener.
                            tracker.locationManager.requestLocationUpdates("passive", 2000L, 45.0f, tracker);
                        } catch (SecurityException e) {
                            Timber.tag("XFA:GeoManager").w("Security exception with passive provider");
                        }
                    }
                    if (tracker.networkEnabled) {
                        try {
                            tracker.locationManager.requestLocationUpdates("network", 2000L, 45.0f, tracker);
                        } catch (SecurityException e) {
                            Timber.tag("XFA:GeoManager").w("Security exception with network provider");
                        }
                    } else {
                        Timber.tag("XFA:GeoManager").i("Network provider not enabled on this device.");
                    }
                    if (tracker.gpsEnabled) {
                        try {
                            tracker.locationManager.requestLocationUpdates("gps", 2000L, 45.0f, tracker);
                        } catch (SecurityException e) {
                            Timber.tag("XFA:GeoManager").w("Security exception with gps provider");
                        }
                    } else {
                        Timber.tag("XFA:GeoManager").i("GPS provider not enabled on this device.");
                    }
                    try {
                        // Sends the last known location at once. Any exception is logged, and the
                        // subscriptions already made stay in place.
                        tracker.notifyCms(tracker.getLastKnownLocation());
                        return;
                    } catch (Exception e) {
                        Timber.tag("XFA:GeoManager").w("start: exception getting initial location. e = %s", e.getMessage());
                        return;
                    }
                }
                // An owner that is not running gets no subscriptions.
                return;
        }
    }
}
