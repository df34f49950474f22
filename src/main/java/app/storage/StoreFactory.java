/*
 * Builds TypedStore views over one shared KeyValueStore. forType returns a JsonTypedStore built
 * from the repository, the requested reflect Type, Moshi and the AppInfoProvider, and forStrings
 * passes strings straight through. Every store from one factory shares the same repository, so
 * equal keys in different stores refer to the same entry.
 */
package app.storage;

import errorreport.AppInfoProvider;

import com.squareup.moshi.Moshi;

import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Type;

public final class StoreFactory {
    private final KeyValueStore repository;
    private final Moshi moshi;
    private final AppInfoProvider errorReporter;

    public StoreFactory(KeyValueStore repository, Moshi moshi, AppInfoProvider errorReporter) {
        Intrinsics.checkNotNullParameter(repository, "repository");
        Intrinsics.checkNotNullParameter(moshi, "moshi");
        Intrinsics.checkNotNullParameter(errorReporter, "errorReporter");
        this.repository = repository;
        this.moshi = moshi;
        this.errorReporter = errorReporter;
    }

    /**
     * T is not checked against type, so the caller must choose a T that matches the Type passed
     * in.
     */
    public final <T> TypedStore<T> forType(final Type type) {
        Intrinsics.checkNotNullParameter(type, "type");
        return new JsonTypedStore<>(this.repository, type, this.moshi, this.errorReporter);
    }

    public final TypedStore<String> forStrings() {
        // For strings, get and getRaw both return the stored text because it needs no conversion.
        return new TypedStore<String>() {
            @Override
            public String getRaw(String key) {
                Intrinsics.checkNotNullParameter(key, "key");
                return StoreFactory.this.repository.get(key);
            }

            @Override
            public String get(String key) {
                Intrinsics.checkNotNullParameter(key, "key");
                return StoreFactory.this.repository.get(key);
            }

            @Override
            public void put(String key, String value) {
                Intrinsics.checkNotNullParameter(key, "key");
                // The value goes to the repository as it is, null included.
                StoreFactory.this.repository.put(key, value);
            }
        };
    }
}
