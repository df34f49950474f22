/*
 * String key-value storage contract that StoreFactory uses as its backing repository.
 */
package app.storage;

public interface KeyValueStore {
    void put(String key, String value);
    String get(String key);
}
