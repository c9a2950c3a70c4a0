/*
 * Checked exception for layout failures, with or without a message.
 */
package app.errors;

public class LayoutException extends Exception {
    public LayoutException() {
    }

    public LayoutException(String message) {
        super(message);
    }
}
