package app.log;

import annotation.NonNull;
import annotation.Nullable;

/**
 * 身份标识接口，用于读写令牌。
 */
public interface Identity {

    /**
     * 返回令牌。可能为空
     */
    @Nullable String getToken();

    /**
     * 设置令牌。参数不能为空
     */
    void setToken(@NonNull String token);
}
