package app.schedule;

/**
 * A region has switched to its next media item.
 */
public final class MediaSwitchedEvent {
}
