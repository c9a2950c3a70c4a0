package app.schedule;

/**
 * The library moves from one storage location to another.
 */
public final class LibraryMoveEvent {
    public final String source;
    public final String destination;

    public LibraryMoveEvent(String source, String destination) {
        this.source = source;
        this.destination = destination;
    }
}
