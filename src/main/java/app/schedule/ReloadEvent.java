/*
 * An empty marker event; only its type carries any meaning.
 */
package app.schedule;

public final class ReloadEvent {
}
