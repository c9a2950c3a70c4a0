package events;

/**
 * The prepared next Layout was dropped because its files changed: prepare another.
 */
public final class NextLayoutDiscardedEvent {
}
