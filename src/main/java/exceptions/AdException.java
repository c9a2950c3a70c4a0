package exceptions;

/**
 * No ad can be shown now: an AdspaceUnavailableException, so the ad slot stays in the schedule.
 */
public class AdException extends AdspaceUnavailableException {
    public AdException() {
    }

    public AdException(String message) {
        super(message);
    }
}
