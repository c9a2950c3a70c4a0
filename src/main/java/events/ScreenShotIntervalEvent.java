/*
 * An event type with no fields. Only its type tells the receiver what happened.
 */
package events;

public final class ScreenShotIntervalEvent {
}
