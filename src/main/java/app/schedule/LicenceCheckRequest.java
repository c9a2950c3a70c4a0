package app.schedule;

/**
 * The "licenceCheck" command: asks for the licence to be checked now.
 */
public final class LicenceCheckRequest {
}
