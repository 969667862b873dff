/*
 * Three-outcome callback, registered together with a StatsListener through addListeners.
 */
package app.log;

import annotation.Nullable;

import org.json.JSONObject;

/**
 * 操作结果回调接口。
 */
public interface ProfileCallback {

    void onSuccess(@Nullable JSONObject json);

    void onFailure(@Nullable JSONObject json);

    void onCancel(@Nullable JSONObject json);
}
