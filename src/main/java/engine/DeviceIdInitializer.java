package engine;

import app.storage.Preference;

/**
 * Resolves the device id from the preference and falls back to the generator.
 */
final class DeviceIdInitializer extends hh.l_2<DeviceId> implements gh.a_2<DeviceId> {
    final gh.a_2<String> $deviceIdGeneratorFunc;
    final Preference<String> $repository;

    DeviceIdInitializer(Preference<String> repository, gh.a_2<String> generator) {
        super(0);
        this.$repository = repository;
        this.$deviceIdGeneratorFunc = generator;
    }

    // Reuses the stored id, or generates and stores a new one when none is saved
    @Override
    public final DeviceId a() {
        g6.e_2 storedId = g6.f_2.c(this.$repository.get());
        gh.a_2<String> generator = this.$deviceIdGeneratorFunc;
        Preference<String> preference = this.$repository;
        DeviceId deviceId;
        // A g6.d_2 result means nothing is stored. The generated id is saved before returning so
        // later reads reuse it.
        if (storedId instanceof g6.d_2) {
            String generatedId = generator.a();
            preference.set(generatedId);
            deviceId = new DeviceId(generatedId);
        } else {
            // Any subtype other than g6.d_2 or g6.h_2 throws ug.m_2.
            if (!(storedId instanceof g6.h_2)) {
                throw new ug.m_2();
            }
            String existingId = (String) ((g6.h_2) storedId).g();
            deviceId = new DeviceId(existingId);
        }
        return deviceId;
    }
}
