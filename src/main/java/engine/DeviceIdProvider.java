package engine;

import app.storage.Preference;

/**
 * The id comes from DeviceIdInitializer, held in the ug.i_2.a holder. getDeviceId returns that
 * holder's value.
 */
public final class DeviceIdProvider implements DeviceIdSource {
    private final ug.h_2 lazyDeviceId;

    public DeviceIdProvider(Preference<String> repository, gh.a_2<String> deviceIdGeneratorFunc) {
        this.lazyDeviceId = ug.i_2.a(new DeviceIdInitializer(repository, deviceIdGeneratorFunc));
    }

    @Override
    public DeviceId getDeviceId() {
        return (DeviceId) this.lazyDeviceId.getValue();
    }
}
