/*
 * Typed get and put by key, plus getRaw for the stored text form of a value.
 */
package app.storage;

public interface TypedStore<T> {
    void put(String key, T value);
    T get(String key);
    String getRaw(String key);
}
