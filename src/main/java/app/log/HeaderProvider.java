package app.log;

import java.util.HashMap;

import annotation.NonNull;
import annotation.Nullable;

/**
 * 请求头提供者接口。
 */
public interface HeaderProvider {

    /**
     * 为指定配置信息提供自定义请求头。
     *
     * @param configInfo SDK配置信息
     * @return 自定义请求头映射，可能为null
     */
    @Nullable
    HashMap<String, String> provideHeaders(@NonNull ConfigInfo configInfo);
}
