package app.schedule;

/**
 * The settings screen asks to send the configuration to the backup service (backup).
 */
public final class BackupRequestEvent {
}
