/*
 * Declares the full set of operations one analytics instance offers: configuration and identity,
 * event and view tracking, listeners and callbacks, and upload control. AppLog forwards its
 * statics to one implementation. AppLogFactory looks up others by name in AppLogRegistry and
 * returns null for an empty name. Members such as setLogLevel, getLogLevel, setStorage,
 * getStorage, getSessionKey, attachContext, getRuntimeConfig, reset, isNewUser, getDataHandler,
 * getDataCollector and setPermissions have no static wrapper in AppLog and are reached only
 * through an instance. The nullability annotations state a contract for implementations; the
 * interface itself enforces nothing.
 */
package app.log;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.bytedance.applog.oneid.IDBindCallback;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import annotation.Beta;
import annotation.NonNull;
import annotation.Nullable;
import annotation.Unstable;

import org.json.JSONException;
import org.json.JSONObject;

import callback.SendCallback;
import collector.DataCollector;
import core.CustomTracker;
import core.DataStorage;
import core.RuntimeConfig;
import core.Storage;
import data.DataHandler;
import data.EventCache;
import encryption.Encryptor;
import settings.Settings;

/**
 * AppLog 统一门面接口，封装所有公开 API，
 * 使调用方可以通过 {@link AppLog} 静态方法或实例分别操作不同 AppLog 实例。
 * {@link core.AppLogImpl} 是此接口的默认实现。
 */
public interface AppLogApi {

    <T> T getSettingWithType(String str, T defaultValue, Class<T> cls);

    void sendJsonEvent(JSONObject json, SendCallback sendCallback);

    void setChannel(String channel);

    void setProfile(Profile profile);

    void setCustomParams(Map<String, String> params);

    void setEventRecorder(EventRecorder eventRecorder);

    @Deprecated
    boolean isAnonymous();

    void setBaseUrl(@NonNull String str);

    void setDomain(String str);

    void setJsonCallback(JsonCallback jsonCallback);

    void setCallback(@Nullable PageCallback pageCallback);

    void removeStatsListener(StatsListener statsListener);

    void setCustomProperty(@Nullable String key, @Nullable String value);

    void setParamsProvider(ParamsProvider paramsProvider);

    @Nullable
    ParamsProvider getParamsProvider();

    void trackEvent(@NonNull String string, @Nullable JSONObject json);

    void trackCustomEvent(@NonNull String s, @Nullable JSONObject json);

    void setDataCollector(DataCollector dataCollector);

    void addEventListener(EventListener eventListener);

    void resetSession();

    void removeEventRecorder(EventRecorder eventRecorder);

    void setUriPrefix(@NonNull String str);

    void addStatsListener(StatsListener statsListener);

    void setSessionKey(String str);

    void initContext(@NonNull Context context);

    void setUserProperty(@NonNull String key, @NonNull String value);

    void setAutoTrack(boolean enabled);

    void setSessionTimeout(Long timeout);

    void removeListeners(StatsListener statsListener, ProfileCallback profileCallback);

    void setEnabled(boolean enabled);

    void clearCache();

    void ignoreClasses(Class<?> ...classes);

    void setLogTag(@NonNull String str);

    EventCache getEventCache(@NonNull String string);

    void setAnonymousMode(boolean enabled, String str);

    void setExtraParams(HashMap<String, Object> params);

    /**
     * AppLog forwards this without the lock or flag that guard initialize.
     */
    void initWithConfig(Context context, Map<String, String> map, boolean flag, ConfigInfo configInfo);

    String getDeviceKey(Context context, String str, boolean flag, ConfigInfo configInfo);

    Context getContext();

    void setEventFilter(List<String> list, boolean flag);

    void reportJson(JSONObject json);

    void trackDialog(Dialog dialog, String str);

    void sendEvent(JSONObject json);

    void setViewId(View view, String id);

    /**
     * Returns a Profile, the same type setProfile accepts, and may return null.
     */
    @Nullable
    Profile getHeaderInfo();

    boolean isLoggedIn();

    DataCollector getDataCollector();

    void trackWithCallback(String str, JSONObject json);

    Encryptor getEncryptor();

    void setAppName(@NonNull String s);

    void bindIdentity(Map<String, String> map, IDBindCallback callback);

    void setSessionTime(long time);

    /**
     * Independent of AppLog.setLogEnabled, which switches Logger rather than any instance.
     */
    void setLogLevel(int level);

    void trackViewWithParams(View view, JSONObject json);

    void sendJsonWithCallback(JSONObject json, SendCallback sendCallback);

    /**
     * These five checked exceptions reach callers of AppLog.handleDeepLink unchanged, so an
     * implementation may throw any of them.
     */
    void handleDeepLink(Uri uri) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException;

    void setExtra(String str, Object obj);

    @Nullable
    String getAbTestResult();

    @Nullable
    JSONObject getExtraParams();

    void onActivityResumed(Activity activity);

    void setAppContext(@NonNull Context context);

    @NonNull
    String getUuid();

    void recordMetric(float first, float second, String name);

    void setHeaderProvider(HeaderProvider headerProvider);

    /**
     * Takes the same PageCallback type as setCallback.
     */
    @Beta
    void addPageCallback(@Nullable PageCallback pageCallback);

    void setPermissions(String[] permissions);

    void setAccountId(@Nullable String str);

    /**
     * AppLog exposes this as startTracking.
     */
    void start();

    void setTagForObject(Object obj, String str);

    void setStorage(Storage storage);

    @NonNull
    String getAppId();

    void removeEventListener(EventListener eventListener);

    /**
     * AppLog offers only the setter, setSessionKey, so reading the key requires an instance.
     */
    String getSessionKey();

    void setUserAgent(@NonNull String str);

    @Unstable
    void flush();

    DataStorage getStorage();

    void trackEventWithBundle(@NonNull String str, @Nullable Bundle bundle);

    void setIgnoredClasses(Class<?>... classes);

    JSONObject getViewInfo(View view);

    void setGlobalParams(JSONObject json);

    void setDeviceId(String str);

    @Deprecated
    void setLegacyMode(boolean enabled);

    void attachContext(@NonNull Context context);

    @Nullable
    InitConfig getInitConfig();

    String getSavedDeepLink();

    void trackActivity(@NonNull Activity activity, int i);

    void trackBundleWithDelay(@NonNull String str, @Nullable Bundle bundle, int delay);

    /**
     * AppLog calls this at most once for the default instance, under its class lock and with a
     * non-empty tag already set in initConfig. Instances obtained otherwise get no such guard.
     */
    void initialize(@NonNull Context context, @NonNull InitConfig initConfig);

    void registerObject(Object obj);

    @Deprecated
    String getLegacyId();

    void setDeviceInfo(JSONObject json);

    void trackView(View view);

    @NonNull
    JSONObject getDeviceInfo();

    @Unstable
    void flushSync();

    void setUserInfo(JSONObject json);

    void addListeners(StatsListener statsListener, ProfileCallback profileCallback);

    boolean isClassIgnored(Class<?> cls);

    /**
     * Returns a CustomTracker, the same type addCustomTracker takes.
     */
    @Nullable
    CustomTracker getNetworkClient();

    /**
     * Shares AppLog's guard with initialize, so through AppLog the default instance receives at
     * most one of the two calls.
     */
    void initializeWithActivity(@NonNull Context context, @NonNull InitConfig initConfig, Activity activity);

    @Nullable
    RuntimeConfig getRuntimeConfig();

    /**
     * Exposed by AppLog as getSdkVersionName; AppLog.getSdkVersion returns isEncrypted instead.
     */
    @NonNull
    String getSdkVersion();

    @NonNull
    Settings getSettings();

    @NonNull
    String getDeviceId();

    void setUploadEnabled(boolean enabled);

    @NonNull
    String getInstallId();

    void reset();

    boolean isUploading();

    void trackEventWithPriority(@NonNull String str, @Nullable JSONObject json, int priority);

    void clearAll();

    /**
     * For the default instance this can differ from AppLog.initialized, which is set before
     * initialize is delegated.
     */
    boolean isInitialized();

    @NonNull
    String getAppName();

    @NonNull
    String getUserId();

    void setViewTag(@NonNull View view, @NonNull String str);

    void addCustomTracker(@NonNull CustomTracker customTracker);

    void setGlobalData(JSONObject json);

    Map<String, String> getCustomParams();

    boolean isNewUser();

    /**
     * Returned by AppLog.getSdkVersion.
     */
    boolean isEncrypted();

    boolean isViewTracked(View view);

    void setViewTracked(View view);

    void setLocale(String str);

    @NonNull
    String getUserName();

    @NonNull
    String getAppVersion();

    void addDataHandler(DataHandler dataHandler);

    DataHandler getDataHandler();

    void setViewName(@NonNull View view, @NonNull String str);

    @Nullable
    <T> T getSetting(String str, T defaultValue);

    JsonCallback getSettingsHandler();

    void setViewData(View view, JSONObject json);

    void trackObject(Object obj, JSONObject json);

    boolean isAutoTrackEnabled();

    boolean isDebugMode();

    @NonNull
    String getAppVersionName();

    void setVersionName(@NonNull String str);

    boolean isTrackingEnabled();

    void setBatchCallback(int batchSize, FlushCallback flushCallback);

    void setAccount(Account account);

    void trackActivityWithParams(Activity activity, JSONObject json);

    @NonNull
    String getUserAgent();

    int getLogLevel();
}
