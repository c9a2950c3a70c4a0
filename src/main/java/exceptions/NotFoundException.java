/*
 * A checked exception that carries an optional message and no other state.
 */
package exceptions;

public class NotFoundException extends Exception {
    public NotFoundException() {
    }

    public NotFoundException(String message) {
        super(message);
    }
}
