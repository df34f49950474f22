/*
 * Binds one fixed key to a TypedStore so callers can read and write a single value without
 * repeating the key.
 */
package app.storage;

import kotlin.jvm.internal.Intrinsics;

public final class StoredValue<T> implements Preference<T> {

    private final String key;
    private final TypedStore<T> repository;

    public StoredValue(String name, TypedStore<T> repository) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(repository, "repository");
        // The name given here is the key used for every read and write.
        this.key = name;
        this.repository = repository;
    }

    @Override
    public void set(T value) {
        this.repository.put(this.key, value);
    }

    @Override
    public String getKey() {
        // Returns the raw stored text for the key through getRaw, not the name held in key.
        return this.repository.getRaw(this.key);
    }

    @Override
    public T get() {
        // Reads through the store's typed get, so any conversion is left to the TypedStore.
        return this.repository.get(this.key);
    }
}
