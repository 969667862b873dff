/*
 * Receives the server's answer after one event is sent on its own.
 */
package callback;

import org.json.JSONObject;

import app.log.ErrorCallback;

/**
 * 单个事件立即发送的结果回调。
 */
public interface SendCallback extends ErrorCallback {

    void onSuccess(JSONObject response);
}
