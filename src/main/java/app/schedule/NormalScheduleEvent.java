package app.schedule;

/**
 * Asks the display to go back to normal scheduling (a sync follower told so by its lead, or a
 * sync region that waited too long for its lead).
 */
public final class NormalScheduleEvent {
}
