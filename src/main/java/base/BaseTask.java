package base;

/**
 * Base of the background tasks (SonyTask).
 */
public abstract class BaseTask {
}
