package app.log;

import annotation.NonNull;
import annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 事件监听回调接口。
 */
public interface EventListener {

    void onEvent(@NonNull String first, @NonNull String second, @NonNull String third);

    void onError(@NonNull String first, @NonNull String second);

    void onStatus(boolean status, @NonNull JSONObject json);

    /**
     * Declares JSONException, so an implementation may throw it back to the caller. Only the first
     * String argument may be null.
     */
    void onPayload(boolean status, @Nullable String first, @NonNull String second, @NonNull String third, @NonNull String fourth, @NonNull String fifth, @NonNull String sixth) throws JSONException;

    /**
     * json may be null whatever initComplete is.
     */
    void onComplete(boolean initComplete, @Nullable JSONObject json);
}
