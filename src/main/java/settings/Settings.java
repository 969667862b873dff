/*
 * update swaps the volatile reference whole, so a reader sees either the old object or the new
 * one; get gives null for a missing key.
 */
package settings;

import org.json.JSONObject;

/**
 * 服务器最近一次下发的设置。
 */
public class Settings {

    private volatile JSONObject values = new JSONObject();

    public void update(JSONObject settings) {
        values = settings;
    }

    public Object get(String key) {
        return values.opt(key);
    }
}
