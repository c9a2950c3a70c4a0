package app.schedule;

/**
 * The settings screen asks whether a root shell is available (checkSu).
 */
public final class SuCheckRequestEvent {
}
