/*
 * An IOException whose message says a sample queue could not be bound to a track group of the
 * given MIME type.
 */
package app.media;

import java.io.IOException;

public final class UnbindableTrackException extends IOException {
    public UnbindableTrackException(String mimeType) {
        super("Unable to bind a sample queue to TrackGroup with MIME type " + mimeType + ".");
    }

    public UnbindableTrackException() {}
}
