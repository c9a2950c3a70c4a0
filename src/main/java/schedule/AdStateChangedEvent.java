package schedule;

/**
 * An ad was taken from the exchange's list, or none was ready.
 */
public final class AdStateChangedEvent {
}
