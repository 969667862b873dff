package app.log;

import annotation.Nullable;

import org.json.JSONObject;

/**
 * 数据监听接口。
 */
public interface DataListener {

    /**
     * 收到数据时的回调。
     *
     * @param data 收到的数据，可能为null。
     */
    void onData(@Nullable JSONObject data);

    /**
     * 收到消息时的回调。
     *
     * @param message 收到的消息字符串，可能为null。
     */
    void onMessage(@Nullable String message);
}
