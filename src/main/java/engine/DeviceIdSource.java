/*
 * Provides, on request, the device id for outgoing state syncs.
 */
package engine;

/**
 * Source of the device id sent with the state syncs.
 */
public interface DeviceIdSource {
    DeviceId getDeviceId();
}
