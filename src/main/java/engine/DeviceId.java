/*
 * Immutable holder for a device id string, read through getValue.
 */
package engine;

public final class DeviceId {
    private final String value;

    public DeviceId(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }
}
