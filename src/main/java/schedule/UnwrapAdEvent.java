package schedule;

/**
 * A wrapper ad waits to be followed to its inline ad.
 */
public final class UnwrapAdEvent {
}
