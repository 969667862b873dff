/*
 * Receives events stamped with a long time, in three variants that differ in whether JSON params
 * are supplied.
 */
package app.log;

import annotation.NonNull;
import annotation.Nullable;

import org.json.JSONObject;

/**
 * 事件记录器接口，用于记录事件。
 */
public interface EventRecorder {

    void recordEvent(long time, @NonNull String event, @Nullable JSONObject json);

    void recordEventName(long time, @NonNull String event);

    void recordEventWithParams(long time, @NonNull String event, @Nullable JSONObject json);
}
