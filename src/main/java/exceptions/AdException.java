package exceptions;

public class AdException extends Exception {
    public AdException() {
    }

    public AdException(String message) {
        super(message);
    }
}
