/*
 * Minimal string key-value contract, implemented by DataStorage over SharedPreferences.
 */
package core;

/**
 * 键值存储。
 */
public interface Storage {

    String get(String key);

    void put(String key, String value);
}
