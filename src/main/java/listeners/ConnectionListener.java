package listeners;

/**
 * Told about a transport session's connection (TipcSession).
 */
public interface ConnectionListener {
}
