/*
 * Every method holds the instance lock, so several threads can add, read and clear the list
 * without extra locking.
 */
package data;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 同名事件的待上报缓存。
 */
public class EventCache {

    private final List<JSONObject> events = new ArrayList<>();

    public synchronized void add(JSONObject event) {
        events.add(event);
    }

    public synchronized List<JSONObject> list() {
        // Returns a copy, so a caller can iterate it while other threads add or clear.
        return new ArrayList<>(events);
    }

    public synchronized int size() {
        return events.size();
    }

    public synchronized void clear() {
        events.clear();
    }
}
