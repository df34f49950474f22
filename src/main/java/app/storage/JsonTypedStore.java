/*
 * Typed view over a string key-value store. put serialises through a Moshi adapter built once for
 * the given type, get parses the text back, and getRaw hands out the stored text unparsed.
 */
package app.storage;

import errorreport.AppInfoProvider;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.lang.reflect.Type;

/**
 * Keeps values of one type as JSON text in a KeyValueStore. A null value is stored as null; a
 * stored text that cannot be read back is reported and read as null.
 */
public final class JsonTypedStore<T> implements TypedStore<T> {
    private final KeyValueStore repository;
    private final JsonAdapter<T> adapter;
    private final AppInfoProvider errorReporter;

    public JsonTypedStore(KeyValueStore repository, Type type, Moshi moshi, AppInfoProvider errorReporter) {
        this.repository = repository;
        this.adapter = moshi.adapter(type);
        this.errorReporter = errorReporter;
    }

    @Override
    public void put(String key, T value) {
        repository.put(key, value == null ? null : adapter.toJson(value));
    }

    @Override
    public T get(String key) {
        String json = repository.get(key);
        if (json == null) {
            return null;
        }
        // Any parse failure is caught, not only malformed JSON. The report names the key, so the
        // bad entry can be found.
        try {
            return adapter.fromJson(json);
        } catch (Exception e) {
            errorReporter.report("Cannot read the stored value of " + key, e);
            return null;
        }
    }

    @Override
    public String getRaw(String key) {
        return repository.get(key);
    }
}
