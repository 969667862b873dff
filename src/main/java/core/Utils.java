/*
 * Static helpers shared across the SDK; the JSON helpers change and return their first argument,
 * so calls can be chained and nested without copies.
 */
package core;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

import logging.Logger;

/**
 * SDK 内部工具方法。
 */
public final class Utils {

    /**
     * Logs the warning when initialized is true, and returns initialized.
     */
    public static boolean warnIfInitialized(boolean initialized, String warning) {
        // Returning the flag lets a caller warn and bail out in one condition.
        if (initialized) {
            Logger.w(warning);
        }
        return initialized;
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Puts key/value pairs into json, a null value removing its key.
     */
    public static JSONObject put(JSONObject json, Object... pairs) {
        try {
            // pairs must alternate a String key and its value; an odd count fails on the last key
            // and a non-String key throws ClassCastException.
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
            return json;
        } catch (JSONException e) {
            // JSONException, such as for a non-finite number, is rethrown unchecked so callers
            // need no try block.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Copies every key of from, which may be null, into into; from wins.
     */
    public static JSONObject merge(JSONObject into, JSONObject from) {
        if (from != null) {
            for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Keys of from overwrite equal keys of into, e.g. into {a:1,b:2} with from {b:3}
                // becomes {a:1,b:3}.
                put(into, key, from.opt(key));
            }
        }
        return into;
    }
}
