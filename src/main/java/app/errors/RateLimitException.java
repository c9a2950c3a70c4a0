/*
 * Checked exception for rate limiting, with or without a message.
 */
package app.errors;

public class RateLimitException extends Exception {
    public RateLimitException() {
    }

    public RateLimitException(String message) {
        super(message);
    }
}
