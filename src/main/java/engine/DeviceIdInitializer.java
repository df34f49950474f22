package engine;

import app.storage.Preference;
import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import arrow.core.None;
import arrow.core.Option;
import arrow.core.OptionKt;
import arrow.core.Some;

/**
 * Resolves the device id from the preference and falls back to the generator.
 */
final class DeviceIdInitializer extends Lambda<DeviceId> implements Function0<DeviceId> {
    final Function0<String> deviceIdGeneratorFunc;
    final Preference<String> repository;

    DeviceIdInitializer(Preference<String> repository, Function0<String> generator) {
        super(0);
        this.repository = repository;
        this.deviceIdGeneratorFunc = generator;
    }

    // Reuses the stored id, or generates and stores a new one when none is saved
    @Override
    public final DeviceId invoke() {
        Option storedId = OptionKt.toOption(this.repository.get());
        DeviceId deviceId;
        // A None result means nothing is stored. The generated id is saved before returning so
        // later reads reuse it.
        if (storedId instanceof None) {
            String generatedId = this.deviceIdGeneratorFunc.invoke();
            this.repository.set(generatedId);
            deviceId = new DeviceId(generatedId);
        } else {
            // Any subtype other than None or Some throws NoWhenBranchMatchedException.
            if (!(storedId instanceof Some)) {
                throw new NoWhenBranchMatchedException();
            }
            String existingId = (String) ((Some) storedId).getT();
            deviceId = new DeviceId(existingId);
        }
        return deviceId;
    }
}
