package app.schedule;

/**
 * The "currentGeoLocation" command: asks for the current location to be sent to the CMS.
 */
public final class GeoLocationRequest {
}
