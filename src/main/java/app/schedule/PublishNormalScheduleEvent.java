package app.schedule;

/**
 * Asks the sync lead to tell its followers to go back to normal scheduling.
 */
public final class PublishNormalScheduleEvent {
}
