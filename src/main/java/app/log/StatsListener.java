/*
 * Added through addStatsListener or addListeners and removed through the matching remove methods.
 */
package app.log;

import annotation.NonNull;
import annotation.Nullable;

import org.json.JSONObject;

/**
 * 统计事件监听接口，用于获取SDK产生的JSON事件和计时事件通知。
 */
public interface StatsListener {

    /**
     * 收到JSON格式事件时的回调。
     *
     * @param event     事件名称
     * @param eventJson 事件携带的JSON数据
     */
    void onJsonEvent(@NonNull String event, @Nullable JSONObject eventJson);

    void onTimingEvent(@NonNull String event, @NonNull String sessionId, String third, long value, long secondValue, String fourth);
}
