/*
 * Read and write contract for one named value, which StoredValue implements over a TypedStore.
 */
package app.storage;

public interface Preference<T> {
    String getKey();
    T get();
    void set(T value);
}
