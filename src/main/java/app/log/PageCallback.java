/*
 * Callback registered through setCallback or addPageCallback, invoked with a Payload that wraps
 * one nullable string.
 */
package app.log;

import annotation.Beta;
import annotation.NonNull;
import annotation.Nullable;

/**
 * 页面回调接口。
 */
public interface PageCallback {

    /**
     * 回调数据载荷。
     */
    final class Payload {

        /**
         * Final, so the payload cannot change after construction.
         */
        @Nullable
        public final String value;

        public Payload(@Nullable String value) {
            this.value = value;
        }
    }

    /**
     * 页面发生动作时回调。
     *
     * @param payload 回调携带的数据载荷
     */
    @Beta
    void onAction(@NonNull Payload payload);
}
