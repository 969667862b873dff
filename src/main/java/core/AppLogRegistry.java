/*
 * Holds a process-wide concurrent map from app id to instance; registering an id again replaces
 * the earlier instance, and an unknown id gives null.
 */
package core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.log.AppLogApi;

/**
 * 按 app id 登记已初始化的实例。
 */
public final class AppLogRegistry {

    private static final Map<String, AppLogApi> instances = new ConcurrentHashMap<>();

    public static AppLogApi get(String appId) {
        return instances.get(appId);
    }

    public static void register(String appId, AppLogApi instance) {
        instances.put(appId, instance);
    }
}
