package services;

/**
 * The HTTP side a transport client uses (TipcClient).
 */
public interface HttpService {
}
