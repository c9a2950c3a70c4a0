/*
 * A checked exception with an optional message. AdException extends it, so catching this one also
 * catches that.
 */
package exceptions;

public class AdspaceUnavailableException extends Exception {
    public AdspaceUnavailableException() {
    }

    public AdspaceUnavailableException(String message) {
        super(message);
    }
}
