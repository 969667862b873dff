/*
 * Notifications registered through setBatchCallback together with a batch size.
 */
package app.log;

import annotation.Nullable;

import org.json.JSONObject;

/**
 * 批量上报回调接口。
 */
public interface FlushCallback {

    void onDelay(long delay);

    void onFlush();

    void onBatch(@Nullable JSONObject json);
}
