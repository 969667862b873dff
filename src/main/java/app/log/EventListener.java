package app.log;

import annotation.NonNull;
import annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 事件监听回调接口。
 */
public interface EventListener {

    void onEvent(@NonNull String event, @NonNull String sessionId, @NonNull String params);

    void onError(@NonNull String url, @NonNull String message);

    void onStatus(boolean status, @NonNull JSONObject json);

    /**
     * Declares JSONException, so an implementation may throw it back to the caller. Only link may be
     * null.
     */
    void onPayload(boolean status, @Nullable String link, @NonNull String utmSource, @NonNull String utmMedium, @NonNull String utmCampaign, @NonNull String utmTerm, @NonNull String utmContent) throws JSONException;

    /**
     * json may be null whatever initComplete is.
     */
    void onComplete(boolean initComplete, @Nullable JSONObject json);
}
