/*
 * A checked exception that carries an optional message and no other state.
 */
package exceptions;

public class ScheduleException extends Exception {
    public ScheduleException() {
    }

    public ScheduleException(String message) {
        super(message);
    }
}
