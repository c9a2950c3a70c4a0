/*
 * A checked exception that carries an optional message and no other state.
 */
package exceptions;

public class EmptyScheduleException extends Exception {
    public EmptyScheduleException() {
    }

    public EmptyScheduleException(String message) {
        super(message);
    }
}
