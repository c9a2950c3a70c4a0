package config;

/**
 * Watches a transport session's heartbeats (TipcSession).
 */
public interface HeartbeatMonitor {
}
