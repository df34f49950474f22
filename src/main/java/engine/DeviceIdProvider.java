package engine;

import app.storage.Preference;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

/**
 * The id comes from DeviceIdInitializer, held in the LazyKt.lazy holder. getDeviceId returns that
 * holder's value.
 */
public final class DeviceIdProvider implements DeviceIdSource {
    private final Lazy lazyDeviceId;

    public DeviceIdProvider(Preference<String> repository, Function0<String> deviceIdGeneratorFunc) {
        this.lazyDeviceId = LazyKt.lazy(new DeviceIdInitializer(repository, deviceIdGeneratorFunc));
    }

    @Override
    public DeviceId getDeviceId() {
        return (DeviceId) this.lazyDeviceId.getValue();
    }
}
