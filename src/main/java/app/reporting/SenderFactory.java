package app.reporting;

/**
 * Handed to crash reporting as its build-config class.
 */
public final class SenderFactory {
}
