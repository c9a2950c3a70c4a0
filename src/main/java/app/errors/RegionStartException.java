/*
 * Checked exception for a region failing to start, optional message.
 */
package app.errors;

public class RegionStartException extends Exception {
    public RegionStartException() {
    }

    public RegionStartException(String message) {
        super(message);
    }
}
