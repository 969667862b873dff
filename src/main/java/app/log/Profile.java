/*
 * Collects user profile properties in one JSON object; toJson hands out that live object, not a
 * copy.
 */
package app.log;

import org.json.JSONObject;

import core.Utils;

/**
 * 用户的画像属性。
 */
public class Profile {

    private final JSONObject properties = new JSONObject();

    public void put(String key, Object value) {
        Utils.put(properties, key, value);
    }

    public JSONObject toJson() {
        return properties;
    }
}
