package engine;

import app.storage.Preference;
import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Resolves the device id from the preference and falls back to the generator.
 */
final class DeviceIdInitializer extends Lambda<DeviceId> implements Function0<DeviceId> {
    final Function0<String> $deviceIdGeneratorFunc;
    final Preference<String> $repository;

    DeviceIdInitializer(Preference<String> repository, Function0<String> generator) {
        super(0);
        this.$repository = repository;
        this.$deviceIdGeneratorFunc = generator;
    }

    // Reuses the stored id, or generates and stores a new one when none is saved
    @Override
    public final DeviceId invoke() {
        g6.e_2 storedId = g6.f_2.c(this.$repository.get());
        Function0<String> generator = this.$deviceIdGeneratorFunc;
        Preference<String> preference = this.$repository;
        DeviceId deviceId;
        // A g6.d_2 result means nothing is stored. The generated id is saved before returning so
        // later reads reuse it.
        if (storedId instanceof g6.d_2) {
            String generatedId = generator.invoke();
            preference.set(generatedId);
            deviceId = new DeviceId(generatedId);
        } else {
            // Any subtype other than g6.d_2 or g6.h_2 throws NoWhenBranchMatchedException.
            if (!(storedId instanceof g6.h_2)) {
                throw new NoWhenBranchMatchedException();
            }
            String existingId = (String) ((g6.h_2) storedId).g();
            deviceId = new DeviceId(existingId);
        }
        return deviceId;
    }
}
