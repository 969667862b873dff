/*
 * Exposes the analytics SDK as static methods that forward to a single AppLogApi instance, created
 * when the class loads by createDefaultDelegate. Apart from setLogEnabled, which goes to Logger,
 * each method makes one delegate call with its arguments and returns that call's result.
 * Behaviour, threading and null handling are therefore the delegate's. The two initialize entry
 * points are the methods with logic of their own. They lock on the class, accept only the first
 * call for the default instance, and fill in a default tag before delegating. Other named
 * instances are obtained through AppLogFactory.
 */
package app.log;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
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
import core.AppLogImpl;
import core.CustomTracker;
import core.Utils;
import data.DataHandler;
import data.EventCache;
import encryption.Encryptor;
import logging.Logger;
import settings.Settings;

/**
 * AppLog 应用日志SDK的静态入口，所有调用都转发给默认实例。
 */
public final class AppLog {

    /**
     * Assigned once in the static block below, so every static call here and every getDelegate()
     * caller shares the same instance and its state for the life of the class.
     */
    public static final AppLogApi delegate;
    /**
     * Records whether initialize or initializeWithActivity has already accepted a call for the
     * default instance. It is separate from isInitialized(), which asks the delegate. Volatile
     * makes the write done inside the lock visible to code that reads the field without taking the
     * lock.
     */
    public static volatile boolean initialized = false;

    static {
        // Static initializers run in source order, so initialized is already false when the
        // delegate is created here.
        delegate = createDefaultDelegate();
    }

    /**
     * Gives access to delegate members that have no static wrapper in this class, such as
     * setLogLevel, getStorage, reset or isNewUser.
     */
    public static AppLogApi getDelegate() {
        return delegate;
    }

    public static void addEventListener(EventListener eventListener) {
        delegate.addEventListener(eventListener);
    }

    public static void sendJsonEvent(JSONObject json, SendCallback sendCallback) {
        delegate.sendJsonEvent(json,sendCallback);
    }

    @NonNull
    public static Settings getSettings() {
        return delegate.getSettings();
    }

    public static void addStatsListener(StatsListener statsListener) {
        delegate.addStatsListener(statsListener);
    }

    @NonNull
    public static String getAppId() {
        return delegate.getAppId();
    }

    public static void addListeners(StatsListener statsListener, ProfileCallback profileCallback) {
        delegate.addListeners(statsListener,profileCallback);
    }

    public static Map<String, String> getCustomParams() {
        return delegate.getCustomParams();
    }

    public static void setChannel(String channel) {
        delegate.setChannel(channel);
    }

    @NonNull
    public static String getUserId() {
        return delegate.getUserId();
    }

    public static void setCallback(@Nullable PageCallback pageCallback) {
        delegate.setCallback(pageCallback);
    }

    @NonNull
    public static String getDeviceId() {
        return delegate.getDeviceId();
    }

    public static void setEventRecorder(EventRecorder eventRecorder) {
        delegate.setEventRecorder(eventRecorder);
    }

    @NonNull
    public static String getInstallId() {
        return delegate.getInstallId();
    }

    @Deprecated
    public static boolean isAnonymous() {
        return delegate.isAnonymous();
    }

    public static void setCustomParams(Map<String, String> params) {
        delegate.setCustomParams(params);
    }

    public static void setSessionKey(String str) {
        delegate.setSessionKey(str);
    }

    @NonNull
    public static String getAppName() {
        return delegate.getAppName();
    }

    public static void setDataCollector(DataCollector dataCollector) {
        delegate.setDataCollector(dataCollector);
    }

    @Nullable
    public static Profile getHeaderInfo() {
        return delegate.getHeaderInfo();
    }

    public static void setAccount(Account account) {
        delegate.setAccount(account);
    }

    @Nullable
    public static String getAbTestResult() {
        return delegate.getAbTestResult();
    }

    public static void setParamsProvider(ParamsProvider paramsProvider) {
        delegate.setParamsProvider(paramsProvider);
    }

    @NonNull
    public static String getAppVersion() {
        return delegate.getAppVersion();
    }

    public static void addCustomTracker(@NonNull CustomTracker customTracker) {
        delegate.addCustomTracker(customTracker);
    }

    public static Encryptor getEncryptor() {
        return delegate.getEncryptor();
    }

    public static void setUserProperty(@NonNull String key, @NonNull String value) {
        delegate.setUserProperty(key,value);
    }

    public static JSONObject getViewInfo(View view) {
        return delegate.getViewInfo(view);
    }

    public static void reportJson(JSONObject json) {
        delegate.reportJson(json);
    }

    /**
     * Reports the delegate's own state, not the initialized flag above. The flag turns true at the
     * start of initialize, before the delegate has done any work, so the two can differ while that
     * call is still running.
     */
    public static boolean isInitialized() {
        return delegate.isInitialized();
    }

    public static void setEnabled(boolean enabled) {
        delegate.setEnabled(enabled);
    }

    public static void trackView(View view) {
        delegate.trackView(view);
    }

    /**
     * Goes to the shared Logger instead of the delegate, so this switch does not depend on which
     * AppLogApi instance is in use.
     */
    public static void setLogEnabled(boolean enabled) {
        Logger.setEnabled(enabled);
    }

    /**
     * Called with no arguments, the delegate receives an empty array; setIgnoredClasses below
     * behaves the same way.
     */
    public static void ignoreClasses(Class<?> ...classes) {
        delegate.ignoreClasses(classes);
    }

    public static void setAutoTrack(boolean enabled) {
        delegate.setAutoTrack(enabled);
    }

    public static void setIgnoredClasses(Class<?> ...classes) {
        delegate.setIgnoredClasses(classes);
    }

    public static void setEventFilter(List<String> list, boolean flag) {
        delegate.setEventFilter(list,flag);
    }

    /**
     * Accepts only the first call across both initialize methods. The check and the set of
     * initialized happen under the AppLog.class lock, so two racing threads produce a single
     * delegation and the other thread simply returns.
     */
    public static void initialize(@NonNull Context context, @NonNull InitConfig initConfig) {
        synchronized (AppLog.class) {
            // Utils.warnIfInitialized receives the current flag; when it yields true the call ends
            // here and initConfig is neither modified nor passed on.
            if (Utils.warnIfInitialized(initialized, "Default AppLog is initialized, please create another instance by `AppLog.newInstance()`")) {
                return;
            }
            // Set before delegating, so any later call is turned away however the delegate's
            // initialize ends.
            initialized = true;
            // A null or empty tag is replaced inside the caller's own InitConfig, so the caller
            // sees "applog_stats" afterwards. A non-empty tag such as "shop" is left as is.
            if (TextUtils.isEmpty(initConfig.getTag())) {
                initConfig.setTag("applog_stats");
            }
            // Still inside the lock, so the delegate's setup cannot overlap with a call to
            // initializeWithActivity.
            delegate.initialize(context,initConfig);
        }
    }

    public static void addDataHandler(DataHandler dataHandler) {
        delegate.addDataHandler(dataHandler);
    }

    /**
     * Uses the same guard, flag and tag default as initialize, so once either method has run both
     * reject further calls. The activity is passed through without any check.
     */
    public static void initializeWithActivity(@NonNull Context context, @NonNull InitConfig initConfig, Activity activity) {
        synchronized (AppLog.class) {
            if (Utils.warnIfInitialized(initialized, "Default AppLog is initialized, please create another instance by `new AppLogInstance()`")) {
                return;
            }
            initialized = true;
            if (TextUtils.isEmpty(initConfig.getTag())) {
                initConfig.setTag("applog_stats");
            }
            delegate.initializeWithActivity(context,initConfig,activity);
        }
    }

    public static void setBaseUrl(@NonNull String str) {
        delegate.setBaseUrl(str);
    }

    public static void setViewTag(@NonNull View view, @NonNull String str) {
        delegate.setViewTag(view,str);
    }

    public static void setHeaderProvider(HeaderProvider headerProvider) {
        delegate.setHeaderProvider(headerProvider);
    }

    public static void setViewName(@NonNull View view, @NonNull String str) {
        delegate.setViewName(view,str);
    }

    @Deprecated
    public static void setLegacyMode(boolean enabled) {
        delegate.setLegacyMode(enabled);
    }

    public static boolean isViewTracked(View view) {
        return delegate.isViewTracked(view);
    }

    public static void recordMetric(float first, float second, String name) {
        delegate.recordMetric(first,second,name);
    }

    public static boolean isClassIgnored(Class<?> cls) {
        return delegate.isClassIgnored(cls);
    }

    public static void setAppName(@NonNull String s) {
        delegate.setAppName(s);
    }

    public static boolean isTrackingEnabled() {
        return delegate.isTrackingEnabled();
    }

    public static void setExtra(String str, Object obj) {
        delegate.setExtra(str,obj);
    }

    public static boolean isAutoTrackEnabled() {
        return delegate.isAutoTrackEnabled();
    }

    public static void setExtraParams(HashMap<String, Object> params) {
        delegate.setExtraParams(params);
    }

    /**
     * Rethrows the delegate's five checked exceptions unchanged, so every caller must catch or
     * declare all of them.
     */
    public static void handleDeepLink(Uri uri) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException {
        delegate.handleDeepLink(uri);
    }

    public static boolean isDebugMode() {
        return delegate.isDebugMode();
    }

    @Beta
    public static void addPageCallback(@Nullable PageCallback pageCallback) {
        delegate.addPageCallback(pageCallback);
    }

    public static void removeEventListener(EventListener eventListener) {
        delegate.removeEventListener(eventListener);
    }

    public static boolean isUploading() {
        return delegate.isUploading();
    }

    public static void setUploadEnabled(boolean enabled) {
        delegate.setUploadEnabled(enabled);
    }

    public static void removeStatsListener(StatsListener statsListener) {
        delegate.removeStatsListener(statsListener);
    }

    /**
     * Returns the delegate's isEncrypted() result rather than a version; the version string comes
     * from getSdkVersionName.
     */
    public static boolean getSdkVersion() {
        return delegate.isEncrypted();
    }

    /**
     * Takes a boxed Long, so a null timeout reaches the delegate as is.
     */
    public static void setSessionTimeout(Long timeout) {
        delegate.setSessionTimeout(timeout);
    }

    public static void removeListeners(StatsListener statsListener, ProfileCallback profileCallback) {
        delegate.removeListeners(statsListener,profileCallback);
    }

    public static EventCache getEventCache(@NonNull String str) {
        return delegate.getEventCache(str);
    }

    public static void setAnonymousMode(boolean enabled, String str) {
        delegate.setAnonymousMode(enabled,str);
    }

    public static String getDeviceKey(Context context, String str, boolean flag, ConfigInfo configInfo) {
        return delegate.getDeviceKey(context,str,flag,configInfo);
    }

    /**
     * Called from the static initializer to build the delegate. Calling it again yields a new
     * AppLogImpl that is not the instance this class forwards to.
     */
    public static AppLogApi createDefaultDelegate() {
        return new AppLogImpl();
    }

    public static void setLogTag(@NonNull String str) {
        delegate.setLogTag(str);
    }

    public static void removeEventRecorder(EventRecorder eventRecorder) {
        delegate.removeEventRecorder(eventRecorder);
    }

    public static void clearCache() {
        delegate.clearCache();
    }

    public static void setGlobalParams(JSONObject json) {
        delegate.setGlobalParams(json);
    }

    public static void bindIdentity(Map<String, String> map, IDBindCallback callback) {
        delegate.bindIdentity(map,callback);
    }

    public static void trackActivity(@NonNull Activity activity, int i) {
        delegate.trackActivity(activity,i);
    }

    public static void setProfile(Profile profile) {
        delegate.setProfile(profile);
    }

    @Unstable
    public static void flushSync() {
        delegate.flushSync();
    }

    public static void setVersionName(@NonNull String str) {
        delegate.setVersionName(str);
    }

    public static void setUserAgent(@NonNull String str) {
        delegate.setUserAgent(str);
    }

    @Unstable
    public static void flush() {
        delegate.flush();
    }

    public static void trackEventWithBundle(@NonNull String str, @Nullable Bundle bundle) {
        delegate.trackEventWithBundle(str,bundle);
    }

    public static void setSessionTime(long time) {
        delegate.setSessionTime(time);
    }

    /**
     * T is inferred from defaultValue at the call site, with no runtime type check here.
     * getSettingWithType additionally passes an explicit Class<T> to the delegate.
     */
    @Nullable
    public static <T> T getSetting(String str, T defaultValue) {
        return delegate.getSetting(str,defaultValue);
    }

    public static void trackBundleWithDelay(@NonNull String str, @Nullable Bundle bundle, int delay) {
        delegate.trackBundleWithDelay(str,bundle,delay);
    }

    public static void setAccountId(@Nullable String str) {
        delegate.setAccountId(str);
    }

    @NonNull
    public static String getUuid() {
        return delegate.getUuid();
    }

    public static void trackEvent(@NonNull String str, @Nullable JSONObject json) {
        delegate.trackEvent(str,json);
    }

    public static void setCustomProperty(@Nullable String key, @Nullable String value) {
        delegate.setCustomProperty(key,value);
    }

    @Nullable
    public static ParamsProvider getParamsProvider() {
        return delegate.getParamsProvider();
    }

    public static void trackEventWithPriority(@NonNull String str, @Nullable JSONObject json, int priority) {
        delegate.trackEventWithPriority(str,json,priority);
    }

    public static void trackDialog(Dialog dialog, String str) {
        delegate.trackDialog(dialog,str);
    }

    @Deprecated
    public static String getLegacyId() {
        return delegate.getLegacyId();
    }

    public static void trackCustomEvent(@NonNull String str, @Nullable JSONObject json) {
        delegate.trackCustomEvent(str,json);
    }

    public static void setViewId(View view, String str) {
        delegate.setViewId(view,str);
    }

    @NonNull
    public static JSONObject getDeviceInfo() {
        return delegate.getDeviceInfo();
    }

    public static void setAppContext(@NonNull Context context) {
        delegate.setAppContext(context);
    }

    public static void setTagForObject(Object obj, String str) {
        delegate.setTagForObject(obj,str);
    }

    @Nullable
    public static CustomTracker getNetworkClient() {
        return delegate.getNetworkClient();
    }

    public static void initContext(@NonNull Context context) {
        delegate.initContext(context);
    }

    public static void trackViewWithParams(View view, JSONObject json) {
        delegate.trackViewWithParams(view,json);
    }

    @NonNull
    public static String getUserAgent() {
        return delegate.getUserAgent();
    }

    public static void setDomain(String str) {
        delegate.setDomain(str);
    }

    /**
     * Forwards to the delegate method start(), which has a different name from this wrapper.
     */
    public static void startTracking() {
        delegate.start();
    }

    /**
     * Returns the delegate's getSdkVersion() string.
     */
    @NonNull
    public static String getSdkVersionName() {
        return delegate.getSdkVersion();
    }

    public static void setDeviceInfo(JSONObject json) {
        delegate.setDeviceInfo(json);
    }

    public static void setDeviceId(String str) {
        delegate.setDeviceId(str);
    }

    public static Context getContext() {
        return delegate.getContext();
    }

    public static void sendEvent(JSONObject json) {
        delegate.sendEvent(json);
    }

    public static void setUriPrefix(@NonNull String str) {
        delegate.setUriPrefix(str);
    }

    @NonNull
    public static String getAppVersionName() {
        return delegate.getAppVersionName();
    }

    public static void setGlobalData(JSONObject json) {
        delegate.setGlobalData(json);
    }

    public static void trackWithCallback(String str, JSONObject json) {
        delegate.trackWithCallback(str,json);
    }

    public static boolean isLoggedIn() {
        return delegate.isLoggedIn();
    }

    public static void setUserInfo(JSONObject json) {
        delegate.setUserInfo(json);
    }

    public static void setViewTracked(View view) {
        delegate.setViewTracked(view);
    }

    @Nullable
    public static String getSavedDeepLink() {
        return delegate.getSavedDeepLink();
    }

    public static void setLocale(String str) {
        delegate.setLocale(str);
    }

    public static void setViewData(View view, JSONObject json) {
        delegate.setViewData(view,json);
    }

    @Nullable
    public static JSONObject getExtraParams() {
        return delegate.getExtraParams();
    }

    public static void clearAll() {
        delegate.clearAll();
    }

    public static void onActivityResumed(Activity activity) {
        delegate.onActivityResumed(activity);
    }

    public static JsonCallback getSettingsHandler() {
        return delegate.getSettingsHandler();
    }

    public static void setBatchCallback(int batchSize, FlushCallback flushCallback) {
        delegate.setBatchCallback(batchSize,flushCallback);
    }

    public static void trackActivityWithParams(Activity activity, JSONObject json) {
        delegate.trackActivityWithParams(activity,json);
    }

    public static <T> T getSettingWithType(String str, T defaultValue, Class<T> cls) {
        return delegate.getSettingWithType(str,defaultValue,cls);
    }

    /**
     * Unlike initialize, this path takes no lock and never reads or sets the initialized flag.
     */
    public static void initWithConfig(Context context, Map<String, String> map, boolean flag, ConfigInfo configInfo) {
        delegate.initWithConfig(context,map,flag,configInfo);
    }

    public static void registerObject(Object obj) {
        delegate.registerObject(obj);
    }

    @NonNull
    public static String getUserName() {
        return delegate.getUserName();
    }

    public static void setJsonCallback(JsonCallback jsonCallback) {
        delegate.setJsonCallback(jsonCallback);
    }

    public static void trackObject(Object obj, JSONObject json) {
        delegate.trackObject(obj,json);
    }

    @Nullable
    public static InitConfig getInitConfig() {
        return delegate.getInitConfig();
    }

    public static void resetSession() {
        delegate.resetSession();
    }

    public static void sendJsonWithCallback(JSONObject json, SendCallback sendCallback) {
        delegate.sendJsonWithCallback(json,sendCallback);
    }
}
