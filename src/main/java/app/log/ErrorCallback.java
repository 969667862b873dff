package app.log;

import annotation.NonNull;
import annotation.Nullable;

/**
 * 错误回调接口。
 */
public interface ErrorCallback {

    /**
     * 发生错误时的回调。
     *
     * @param message   错误描述信息
     * @param throwable 对应的异常对象，可为null
     */
    void onFailure(@NonNull String message, @Nullable Throwable throwable);
}
