package app.schedule;

/**
 * The settings screen asks to check, and if needed install, the Let's Encrypt root CA (checkLeRootCa).
 */
public final class LeRootCaCheckEvent {
}
