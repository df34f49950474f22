/*
 * Supplies one string naming the runtime platform for backend requests.
 */
package context;

/**
 * Names the platform the SDK runs on, as sent to the backend.
 */
public interface PlatformProvider {
    String platform();
}
