package app.log;

import annotation.NonNull;

import org.json.JSONObject;

/**
 * @deprecated 已废弃的JSON回调接口。
 */
@Deprecated
public interface JsonCallback {

    /**
     * 收到JSON结果时的回调。
     *
     * @param json JSON格式的结果
     */
    void onResult(@NonNull JSONObject json);
}
