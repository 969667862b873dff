package app.log;

import annotation.Nullable;

import core.AppLogRegistry;
import core.Utils;

/**
 * AppLogFactory 用于按名称获取 {@link AppLogApi} 实例。
 */
public final class AppLogFactory {

    /**
     * 根据名称获取 {@link AppLogApi} 实例。
     *
     * @param str 实例名称，为空时返回 null
     * @return 对应的 {@link AppLogApi} 实例
     */
    @Nullable
    public static AppLogApi get(String str) {
        // Empty names short-circuit to null. Other names are looked up in AppLogRegistry, and that
        // result may also be null.
        return Utils.isEmpty(str) ? null : AppLogRegistry.get(str);
    }
}
