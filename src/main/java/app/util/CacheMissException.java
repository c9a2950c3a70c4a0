/*
 * A checked exception that carries an optional message and no other state.
 */
package app.util;

public class CacheMissException extends Exception {
    public CacheMissException() {
    }

    public CacheMissException(String message) {
        super(message);
    }
}
