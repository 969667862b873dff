/*
 * Implements every listener and callback interface at once so one object can be registered
 * everywhere; each call is turned into text and appended to a list that tests compare in full or
 * match by prefix.
 */
package app.log;

import com.bytedance.applog.oneid.IDBindCallback;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import callback.SendCallback;
import data.DataHandler;

/**
 * Every listener and callback of the library in one, writing down each call as "method args".
 */
class Calls implements EventListener, StatsListener, EventRecorder, ProfileCallback, PageCallback, FlushCallback,
        DataHandler, SendCallback, IDBindCallback, JsonCallback {

    /**
     * A CopyOnWriteArrayList so callbacks from other threads can append while a test reads or
     * polls the list.
     */
    final List<String> calls = new CopyOnWriteArrayList<>();

    private void add(Object... call) {
        // String.valueOf prints null as "null" and JSON in compact form, e.g. add("onTimingEvent",
        // "load", null, 1L, 2L, null) gives "onTimingEvent load null 1 2 null".
        calls.add(String.join(" ", Arrays.stream(call).map(String::valueOf).toList()));
    }

    boolean has(String prefix) {
        return calls.stream().anyMatch(call -> call.startsWith(prefix));
    }

    /**
     * Records the name only; session and params text are left out, so expected lists need no
     * generated values.
     */
    public void onEvent(String name, String session, String params) { add("onEvent", name); }
    public void onError(String url, String message) { add("onError", url); }
    public void onStatus(boolean status, JSONObject json) { add("onStatus", status); }
    public void onPayload(boolean status, String link, String a, String b, String c, String d, String e) { add("onPayload", link, a, b, c, d, e); }
    /**
     * Records whether the header has device_id instead of the header itself.
     */
    public void onComplete(boolean done, JSONObject header) { add("onComplete", done, header.has("device_id")); }
    public void onJsonEvent(String name, JSONObject event) { add("onJsonEvent", name); }
    public void onTimingEvent(String name, String session, String a, long first, long second, String b) { add("onTimingEvent", name, a, first, second, b); }
    public void recordEvent(long time, String name, JSONObject json) { add("recordEvent", name, json); }
    public void recordEventName(long time, String name) { add("recordEventName", name); }
    public void recordEventWithParams(long time, String name, JSONObject json) { add("recordEventWithParams", name, json); }
    public void onSuccess(JSONObject json) { add("onSuccess", json); }
    /**
     * This overload records no argument, while the String one records its message; tests tell the
     * two failures apart that way.
     */
    public void onFailure(JSONObject json) { add("onFailure"); }
    public void onFailure(String message, Throwable throwable) { add("onFailure", message); }
    public void onCancel(JSONObject json) { add("onCancel"); }
    /**
     * The payload value is written whole, so tests match only its start.
     */
    public void onAction(Payload payload) { add("onAction", payload.value); }
    public void onDelay(long delay) { add("onDelay", delay); }
    public void onFlush() { add("onFlush"); }
    public void onBatch(JSONObject json) { add("onBatch"); }
    public void onData(JSONObject data) { add("onData"); }
    public void onMessage(String message) { add("onMessage", message); }
    public void onResult(JSONObject json) { add("onResult", json); }
}
