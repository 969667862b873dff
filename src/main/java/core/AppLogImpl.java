/*
 * Keeps one analytics client's state in fields and turns calls into JSON events. Every tracking
 * method funnels into track, which filters the event, rolls the session over after idle time,
 * merges provider, global and call parameters, caches the event under its name and notifies
 * listeners. An upload gathers all cached events into one POST with a header built fresh from ids,
 * app info, user data and custom parameters, and clears the cache only after the server answers.
 * initialize must run first, because it sets the context, config and id storage that ids, the
 * header and deep links read. track and flushSync share the object's lock, and deferred work runs
 * in order on one daemon thread.
 */
package core;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.view.View;

import com.bytedance.applog.oneid.IDBindCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.AppLogApi;
import app.log.ConfigInfo;
import app.log.EventListener;
import app.log.EventRecorder;
import app.log.FlushCallback;
import app.log.HeaderProvider;
import app.log.InitConfig;
import app.log.JsonCallback;
import app.log.PageCallback;
import app.log.ParamsProvider;
import app.log.Profile;
import app.log.ProfileCallback;
import app.log.StatsListener;
import callback.SendCallback;
import collector.DataCollector;
import data.DataHandler;
import data.EventCache;
import encryption.Encryptor;
import logging.Logger;
import settings.Settings;

/**
 * {@link AppLogApi} 的默认实现：状态保存在字段中，延后的工作在一个工作线程上运行。
 */
public class AppLogImpl implements AppLogApi {

    private static final String SDK_VERSION = "1.0.0";
    /**
     * Both the first delay and the gap between the periodic flushes that start() schedules.
     */
    private static final long FLUSH_INTERVAL_SECONDS = 30;
    private static final String DEVICE_ID = "device_id";
    private static final String INSTALL_ID = "install_id";
    private static final String UUID_KEY = "uuid";
    private static final String DEEP_LINK = "deep_link";

    /**
     * One daemon thread runs all deferred work in submission order, so scheduled flushes and
     * single sends never overlap, and it does not keep the process alive.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "AppLog");
        thread.setDaemon(true);
        return thread;
    });
    private final RuntimeConfig runtime = new RuntimeConfig();
    private final Settings settings = new Settings();
    /**
     * One EventCache per event name, created on first use. Uploads flatten all of them, so the
     * order across names follows this map's iteration, not arrival.
     */
    private final Map<String, EventCache> caches = new ConcurrentHashMap<>();
    /**
     * Copy-on-write lists let a callback add or remove listeners during notification without a
     * ConcurrentModificationException.
     */
    private final List<EventListener> eventListeners = new CopyOnWriteArrayList<>();
    private final List<StatsListener> statsListeners = new CopyOnWriteArrayList<>();
    private final List<ProfileCallback> profileCallbacks = new CopyOnWriteArrayList<>();
    private final List<PageCallback> pageCallbacks = new CopyOnWriteArrayList<>();
    private final List<DataHandler> dataHandlers = new CopyOnWriteArrayList<>();
    /**
     * Weak keys: per-view info, the tracked-view set and registered objects drop out once the view
     * or object is garbage-collected, so this client never keeps them alive.
     */
    private final Map<View, JSONObject> views = new WeakHashMap<>();
    private final Set<View> trackedViews = Collections.newSetFromMap(new WeakHashMap<>());
    private final Map<Object, String> objects = new WeakHashMap<>();
    /**
     * Matched by exact class, so a subclass of an ignored class is still tracked.
     */
    private Set<Class<?>> ignoredClasses = new HashSet<>();
    private Context context;
    private InitConfig config;
    private DataStorage storage;
    /**
     * Holds ids and the saved deep link. It starts equal to storage; setStorage can swap it while
     * storage itself stays unchanged.
     */
    private Storage idStorage;
    private Encryptor encryptor;
    private boolean initialized;
    private boolean newUser;
    private boolean enabled = true;
    private boolean uploadEnabled = true;
    private boolean autoTrack;
    private boolean started;
    private String sessionId;
    private String sessionKey;
    private long lastActive;
    /**
     * null means no filter; filterBlocks decides whether the list blocks or allows names, as track
     * shows.
     */
    private List<String> eventFilter;
    private boolean filterBlocks;
    private Map<String, String> customParams = new HashMap<>();
    private JSONObject globalParams;
    private JSONObject globalData;
    private JSONObject extraParams = new JSONObject();
    private JSONObject deviceInfo;
    private JSONObject userInfo;
    private JSONObject identities = new JSONObject();
    private Profile profile = new Profile();
    private String userId;
    private String anonymousId;
    private EventRecorder eventRecorder;
    private PageCallback pageCallback;
    private ParamsProvider paramsProvider;
    private HeaderProvider headerProvider;
    private DataCollector dataCollector;
    private CustomTracker customTracker;
    private JsonCallback jsonCallback;
    private FlushCallback batchCallback;
    private int batchSize;

    public synchronized void initialize(Context context, InitConfig initConfig) {
        // initialized turns true only at the end of this method, and the lock keeps a second
        // caller from running a parallel setup.
        if (Utils.warnIfInitialized(initialized, "AppLog " + initConfig.getAppId() + " is initialized already")) {
            return;
        }
        // Context, config and storage must be set first, because the id check, the header and the
        // listeners' completion call all read them.
        initContext(context);
        config = initConfig;
        storage = new DataStorage(this.context, initConfig.getTag());
        idStorage = storage;
        // A missing stored device id marks a first run. newIds then writes fresh random device,
        // install and uuid values.
        newUser = storage.get(DEVICE_ID) == null;
        if (newUser) {
            newIds();
        }
        encryptor = new Encryptor(initConfig.getAppId());
        AppLogRegistry.register(initConfig.getAppId(), this);
        resetSession();
        initialized = true;
        // Built after initialized is set. Listeners added before this call receive the header
        // through onComplete.
        JSONObject header = header();
        eventListeners.forEach(listener -> listener.onComplete(true, header));
    }

    public void initializeWithActivity(Context context, InitConfig initConfig, Activity activity) {
        // Captured before initialize, so the opening page view is tracked only by the call that
        // actually sets the client up.
        boolean wasInitialized = initialized;
        initialize(context, initConfig);
        if (!wasInitialized) {
            trackActivityWithParams(activity, null);
        }
    }

    public void initWithConfig(Context context, Map<String, String> map, boolean flag, ConfigInfo configInfo) {
        // A plain ConfigInfo is copied into a new InitConfig, whose encryption stays off. An
        // InitConfig is used as is, so copying its tag onto itself changes nothing.
        InitConfig initConfig = configInfo instanceof InitConfig ? (InitConfig) configInfo
                : new InitConfig(configInfo.getAppId(), configInfo.getChannel());
        initConfig.setTag(configInfo.getTag());
        initialize(context, initConfig);
        // Custom params and start still apply when initialize returned early because the client
        // was already set up.
        if (map != null) {
            setCustomParams(map);
        }
        if (flag) {
            start();
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isNewUser() {
        return newUser;
    }

    public String getAppId() {
        return config == null ? "" : config.getAppId();
    }

    public InitConfig getInitConfig() {
        return config;
    }

    public RuntimeConfig getRuntimeConfig() {
        return runtime;
    }

    public void initContext(Context context) {
        // Only the application context is kept, so an Activity passed in is not retained.
        this.context = context.getApplicationContext();
    }

    public void setAppContext(Context context) {
        initContext(context);
    }

    public void attachContext(Context context) {
        initContext(context);
    }

    public Context getContext() {
        return context;
    }

    private void newIds() {
        for (String key : new String[] {DEVICE_ID, INSTALL_ID, UUID_KEY}) {
            idStorage.put(key, UUID.randomUUID().toString());
        }
    }

    private String stored(String key) {
        // Empty string before initialize (idStorage is null) or when the key was never stored.
        return or(idStorage == null ? null : idStorage.get(key), "");
    }

    private static String or(String value, String fallback) {
        return value != null ? value : fallback;
    }

    public String getDeviceId() {
        // Legacy mode returns the platform ANDROID_ID. Otherwise a non-null id from the
        // DataCollector wins over the stored one. For example, a null collector id and stored
        // "abc" give "abc"; with no storage yet the result is empty.
        if (runtime.legacyMode) {
            return getLegacyId();
        }
        return or(dataCollector == null ? null : dataCollector.getDeviceId(), stored(DEVICE_ID));
    }

    public void setDeviceId(String str) {
        // Needs idStorage, so it must follow initialize.
        idStorage.put(DEVICE_ID, str);
    }

    public String getInstallId() {
        return or(dataCollector == null ? null : dataCollector.getInstallId(), stored(INSTALL_ID));
    }

    public String getUuid() {
        return stored(UUID_KEY);
    }

    public String getLegacyId() {
        return or(Secure.getString(context.getContentResolver(), Secure.ANDROID_ID), "");
    }

    public void setLegacyMode(boolean enabled) {
        runtime.legacyMode = enabled;
    }

    public void setDataCollector(DataCollector dataCollector) {
        this.dataCollector = dataCollector;
    }

    public DataCollector getDataCollector() {
        return dataCollector;
    }

    public void setDeviceInfo(JSONObject json) {
        deviceInfo = json;
    }

    public JSONObject getDeviceInfo() {
        // Built fresh on each call from the current ids and build fields. Values passed to
        // setDeviceInfo, which may be null, are merged onto them.
        return Utils.merge(Utils.put(new JSONObject(), DEVICE_ID, getDeviceId(), INSTALL_ID, getInstallId(),
                UUID_KEY, getUuid(), "os_version", Build.VERSION.RELEASE, "model", Build.MODEL), deviceInfo);
    }

    public String getDeviceKey(Context context, String str, boolean flag, ConfigInfo configInfo) {
        // Reads a separate storage for the given context and tag, not this client's. The value
        // stays null unless flag asks for a new random one to be created and saved.
        Storage keys = new DataStorage(context, configInfo.getTag());
        String value = keys.get(str);
        if (value == null && flag) {
            value = UUID.randomUUID().toString();
            keys.put(str, value);
        }
        return value;
    }

    private PackageInfo packageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for the app's own package, so this failure becomes an unchecked
            // exception instead of being handled.
            throw new IllegalStateException(e);
        }
    }

    public String getAppName() {
        return or(runtime.appName, String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager())));
    }

    public void setAppName(String s) {
        runtime.appName = s;
    }

    public String getAppVersion() {
        // PackageInfo.getLongVersionCode needs API level 28 or later.
        return String.valueOf(packageInfo().getLongVersionCode());
    }

    public String getAppVersionName() {
        return or(runtime.versionName, packageInfo().versionName);
    }

    public void setVersionName(String str) {
        runtime.versionName = str;
    }

    public void setChannel(String channel) {
        runtime.channel = channel;
    }

    public void setLocale(String str) {
        runtime.locale = str;
    }

    public void setUserAgent(String str) {
        runtime.userAgent = str;
    }

    public String getUserAgent() {
        // Uses the explicit value first, then the system http.agent property, then an empty
        // string.
        return or(runtime.userAgent, System.getProperty("http.agent", ""));
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    /**
     * Builds (unless given), filters and queues one event and tells the listeners; returns the
     * event, or null when it was dropped. extra holds key/value pairs put on the event.
     */
    private synchronized JSONObject track(String name, JSONObject params, JSONObject given, Object... extra) {
        // With filterBlocks true the list blocks names; with false only listed names pass. For
        // example, with list [open] and filterBlocks false, "open" gives contains true, which is
        // not equal to false, so it is kept. "purchase" gives false, which equals false, so it is
        // dropped.
        if (!enabled || eventFilter != null && eventFilter.contains(name) == filterBlocks) {
            Logger.d("Event dropped: " + name);
            return null;
        }
        long now = System.currentTimeMillis();
        // A gap longer than the session timeout starts a new session before this event is stamped.
        // With timeout 30000, lastActive 1000 and now 32000, the gap of 31000 exceeds it and
        // sessionId changes.
        if (now - lastActive > runtime.sessionTimeout) {
            resetSession();
        }
        lastActive = now;
        // A given event is used as is, so extras are written into the caller's object and that
        // same object is cached. Otherwise params are merged into a new object in this order:
        // provider values, globalParams, then the call's params.
        JSONObject event = given != null ? given : Utils.put(new JSONObject(), "event", name, "params",
                Utils.merge(Utils.merge(Utils.merge(new JSONObject(),
                        paramsProvider == null ? null : new JSONObject(paramsProvider.getParams())), globalParams), params),
                "session_id", sessionId, "local_time_ms", now);
        // Extras sit at the event's top level beside params, not inside it.
        Utils.put(event, extra);
        getEventCache(name).add(event);
        // Listeners get params as text; a given event without a params key yields an empty string.
        eventListeners.forEach(listener -> listener.onEvent(name, sessionId, event.optString("params")));
        statsListeners.forEach(listener -> listener.onJsonEvent(name, event));
        // The recorder gets the caller's raw params, not the merged ones, and a separate call when
        // there are none.
        if (eventRecorder != null) {
            if (given != null) {
                eventRecorder.recordEvent(now, name, given);
            } else if (params == null) {
                eventRecorder.recordEventName(now, name);
            } else {
                eventRecorder.recordEventWithParams(now, name, params);
            }
        }
        // Counts cached events across all names after this one was added, so a batchSize of 0
        // triggers on every event. flush only queues the upload. The same events stay cached until
        // flushSync succeeds and clears them, and they remain after a failed upload.
        if (batchCallback != null && caches.values().stream().mapToInt(EventCache::size).sum() >= batchSize) {
            batchCallback.onBatch(Utils.put(new JSONObject(), "events", pending()));
            flush();
        }
        return event;
    }

    private JSONArray pending() {
        // Flattens every per-name cache into one array in map iteration order; the caches
        // themselves are not emptied here.
        JSONArray events = new JSONArray();
        for (EventCache cache : caches.values()) {
            for (JSONObject event : cache.list()) {
                events.put(event);
            }
        }
        return events;
    }

    public void trackEvent(String string, JSONObject json) {
        track(string, json, null);
    }

    public void trackCustomEvent(String s, JSONObject json) {
        trackEvent(s, json);
    }

    public void trackEventWithBundle(String str, Bundle bundle) {
        // A null bundle leaves params null, so the recorder gets only the name. Each bundle value
        // is converted through JSONObject.wrap.
        JSONObject params = null;
        if (bundle != null) {
            params = new JSONObject();
            for (String key : bundle.keySet()) {
                Utils.put(params, key, JSONObject.wrap(bundle.get(key)));
            }
        }
        trackEvent(str, params);
    }

    public void trackBundleWithDelay(String str, Bundle bundle, int delay) {
        // The bundle is read only when the task runs, so changes made within the delay (in
        // milliseconds) are included. onDelay is told at once, not when the event fires.
        worker.schedule(() -> trackEventWithBundle(str, bundle), delay, TimeUnit.MILLISECONDS);
        if (batchCallback != null) {
            batchCallback.onDelay(delay);
        }
    }

    public void trackEventWithPriority(String str, JSONObject json, int priority) {
        // priority is stored at the event's top level, not in params.
        track(str, json, null, "priority", priority);
    }

    public void trackWithCallback(String str, JSONObject json) {
        JSONObject event = track(str, json, null);
        // pageCallback hears only events that passed the filter, and receives the whole event as
        // text.
        if (event != null && pageCallback != null) {
            pageCallback.onAction(new PageCallback.Payload(event.toString()));
        }
    }

    public void reportJson(JSONObject json) {
        // The name comes from the object's event field, empty when absent. The object itself is
        // what gets cached and uploaded.
        track(json.optString("event"), null, json);
    }

    public void recordMetric(float first, float second, String name) {
        // Both values go into params as floats, while the timing listeners get them cut to long
        // (12.7 becomes 12). Nothing is reported if the event was dropped.
        if (track(name, Utils.put(new JSONObject(), "first", first, "second", second), null) != null) {
            statsListeners.forEach(listener -> listener.onTimingEvent(name, sessionId, null, (long) first, (long) second, null));
        }
    }

    public EventCache getEventCache(String string) {
        // computeIfAbsent creates at most one cache per name, even when threads race.
        return caches.computeIfAbsent(string, name -> new EventCache());
    }

    public void clearCache() {
        // Unsent events are discarded, not uploaded.
        caches.clear();
    }

    public void addEventListener(EventListener eventListener) {
        eventListeners.add(eventListener);
    }

    public void removeEventListener(EventListener eventListener) {
        eventListeners.remove(eventListener);
    }

    public void addStatsListener(StatsListener statsListener) {
        statsListeners.add(statsListener);
    }

    public void removeStatsListener(StatsListener statsListener) {
        statsListeners.remove(statsListener);
    }

    public void addListeners(StatsListener statsListener, ProfileCallback profileCallback) {
        addStatsListener(statsListener);
        profileCallbacks.add(profileCallback);
    }

    public void removeListeners(StatsListener statsListener, ProfileCallback profileCallback) {
        removeStatsListener(statsListener);
        profileCallbacks.remove(profileCallback);
    }

    public void setEventRecorder(EventRecorder eventRecorder) {
        this.eventRecorder = eventRecorder;
    }

    public void removeEventRecorder(EventRecorder eventRecorder) {
        // Identity check: removing a recorder that is not the current one leaves the current one
        // in place.
        if (this.eventRecorder == eventRecorder) {
            this.eventRecorder = null;
        }
    }

    public void setCallback(PageCallback pageCallback) {
        this.pageCallback = pageCallback;
    }

    public void addPageCallback(PageCallback pageCallback) {
        pageCallbacks.add(pageCallback);
    }

    public void addDataHandler(DataHandler dataHandler) {
        dataHandlers.add(dataHandler);
    }

    public DataHandler getDataHandler() {
        // Returns the most recently added handler, or null when there is none; every handler
        // receives flush results.
        return dataHandlers.isEmpty() ? null : dataHandlers.get(dataHandlers.size() - 1);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isTrackingEnabled() {
        return enabled;
    }

    public void setEventFilter(List<String> list, boolean flag) {
        // The list is kept by reference, so later edits by the caller change the filter. null
        // turns filtering off.
        eventFilter = list;
        filterBlocks = flag;
    }

    public void setCustomParams(Map<String, String> params) {
        // Copied, so later changes to the caller's map are not seen; setCustomProperty edits this
        // copy.
        customParams = new HashMap<>(params);
    }

    public void setCustomProperty(String key, String value) {
        // A null key is ignored. The header copies these values into a JSON object at each upload.
        if (key != null) {
            customParams.put(key, value);
        }
    }

    public Map<String, String> getCustomParams() {
        // Returns the live map, so the caller's changes reach the next header.
        return customParams;
    }

    public void setGlobalParams(JSONObject json) {
        globalParams = json;
    }

    public void setGlobalData(JSONObject json) {
        globalData = json;
    }

    public void setExtra(String str, Object obj) {
        // Adds to the current extras, whereas setExtraParams replaces them all with a new object.
        Utils.put(extraParams, str, obj);
    }

    public void setExtraParams(HashMap<String, Object> params) {
        extraParams = new JSONObject(params);
    }

    public JSONObject getExtraParams() {
        return extraParams;
    }

    public void setParamsProvider(ParamsProvider paramsProvider) {
        this.paramsProvider = paramsProvider;
    }

    public ParamsProvider getParamsProvider() {
        return paramsProvider;
    }

    public void setHeaderProvider(HeaderProvider headerProvider) {
        this.headerProvider = headerProvider;
    }

    public void setPermissions(String[] permissions) {
        runtime.permissions = permissions;
    }

    public void setAccountId(String str) {
        userId = str;
    }

    public void setAccount(Account account) {
        // A null account clears the user id.
        setAccountId(account == null ? null : account.name);
    }

    public String getUserId() {
        // Empty when no id is set. The header uses the raw value unless anonymous mode is on.
        return or(userId, "");
    }

    public boolean isLoggedIn() {
        return !Utils.isEmpty(userId);
    }

    public void setUserInfo(JSONObject json) {
        userInfo = json;
    }

    public String getUserName() {
        return userInfo == null ? "" : userInfo.optString("name");
    }

    public void setUserProperty(String key, String value) {
        profile.put(key, value);
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public Profile getHeaderInfo() {
        return profile;
    }

    public void bindIdentity(Map<String, String> map, IDBindCallback callback) {
        // The callback must be non-null. Identities accumulate in one object and go out only in
        // the header of later uploads. Success is reported at once, before anything is sent.
        if (map == null || map.isEmpty()) {
            callback.onFailure("No identity to bind", null);
            return;
        }
        Utils.merge(identities, new JSONObject(map));
        callback.onSuccess(new JSONObject(map));
    }

    public void setAnonymousMode(boolean enabled, String str) {
        // While on, the header sends this id under anonymous_id instead of the user id under
        // user_id.
        runtime.anonymous = enabled;
        anonymousId = str;
    }

    public boolean isAnonymous() {
        return runtime.anonymous;
    }

    private JSONObject header() {
        // Built anew for every upload, so it reflects the latest ids, user, profile and params. It
        // reads config for the channel, so initialize must have run. An explicit channel or locale
        // overrides the defaults.
        return Utils.put(getDeviceInfo(), "app_id", getAppId(), "channel", or(runtime.channel, config.getChannel()),
                "app_name", getAppName(), "app_version", getAppVersionName(), "version_code", getAppVersion(),
                "locale", or(runtime.locale, Locale.getDefault().toLanguageTag()), "sdk_version", SDK_VERSION,
                runtime.anonymous ? "anonymous_id" : "user_id", runtime.anonymous ? anonymousId : userId,
                "custom", new JSONObject(customParams), "global", globalData, "extra", extraParams,
                "profile", profile.toJson(), "identities", identities,
                "permissions", JSONObject.wrap(runtime.permissions), "legacy_mode", runtime.legacyMode);
    }

    private boolean canUpload() {
        // Needs both the switch and a base URL; without a URL nothing is sent.
        return uploadEnabled && runtime.baseUrl != null;
    }

    /**
     * POSTs the events with the header and returns the server's answer, whose settings it keeps.
     */
    private JSONObject send(JSONArray events) throws IOException, JSONException {
        if (!canUpload()) {
            // This exception reaches sendJsonEvent's callback as a failure; flushSync checks
            // canUpload itself before calling.
            throw new IOException("Upload is off or has no url");
        }
        byte[] body = Utils.put(new JSONObject(), "header", header(), "events", events).toString()
                .getBytes(StandardCharsets.UTF_8);
        Map<String, String> headers = new HashMap<>();
        // Encrypted bodies are labeled octet-stream, and the whole JSON body is encrypted, header
        // included.
        headers.put("Content-Type", isEncrypted() ? "application/octet-stream" : "application/json");
        headers.put("User-Agent", getUserAgent());
        Map<String, String> provided = headerProvider == null ? null : headerProvider.provideHeaders(config);
        if (provided != null) {
            // Added after the defaults, so a provided Content-Type or User-Agent replaces them.
            headers.putAll(provided);
        }
        // A custom tracker replaces the HTTP transport. Either way the reply must parse as a JSON
        // object, or a JSONException follows.
        CustomTracker client = customTracker != null ? customTracker : this::post;
        JSONObject answer = new JSONObject(client.send(runtime.baseUrl + runtime.uriPrefix,
                isEncrypted() ? encryptor.encrypt(body) : body, headers));
        // Only a settings object in the reply updates the stored settings and goes to the JSON
        // callback; the full answer is returned.
        JSONObject received = answer.optJSONObject("settings");
        if (received != null) {
            settings.update(received);
            if (jsonCallback != null) {
                jsonCallback.onResult(received);
            }
        }
        return answer;
    }

    /**
     * The default {@link CustomTracker}: one POST through HttpURLConnection.
     */
    private String post(String url, byte[] body, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        headers.forEach(connection::setRequestProperty);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        // Any status outside 200 to 299 fails: 404 / 100 is 4, while 204 / 100 is 2 and passes.
        if (connection.getResponseCode() / 100 != 2) {
            throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
        }
        try (InputStream in = connection.getInputStream()) {
            // Reads the whole reply and decodes it as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public synchronized void flushSync() {
        // Without the switch or a URL, profile callbacks get onCancel and the cached events stay
        // for a later try.
        if (!canUpload()) {
            profileCallbacks.forEach(callback -> callback.onCancel(null));
            return;
        }
        try {
            // The lock is held across the network call, so track waits and no event can be cached
            // between reading pending and clearing. Without it, such events would be deleted
            // unsent. An empty cache is still posted.
            JSONObject answer = send(pending());
            clearCache();
            if (batchCallback != null) {
                batchCallback.onFlush();
            }
            eventListeners.forEach(listener -> listener.onStatus(true, answer));
            // Every handler gets the whole answer and its message field, which is empty when
            // absent.
            for (DataHandler handler : dataHandlers) {
                handler.onData(answer);
                handler.onMessage(answer.optString("message"));
            }
            profileCallbacks.forEach(callback -> callback.onSuccess(answer));
        } catch (IOException | JSONException e) {
            // On failure the cache is kept, so these events go out with the next successful flush.
            Logger.e("Upload failed: " + e);
            String url = runtime.baseUrl + runtime.uriPrefix;
            eventListeners.forEach(listener -> listener.onError(url, String.valueOf(e.getMessage())));
            profileCallbacks.forEach(callback -> callback.onFailure(null));
        }
    }

    public void flush() {
        // Returns at once; the upload runs on the worker thread after any work queued before it.
        worker.execute(this::flushSync);
    }

    public void start() {
        // The started flag keeps repeated calls from scheduling a second periodic flush. With
        // fixed delay, each run starts 30 seconds after the previous one ends.
        if (!started) {
            started = true;
            worker.scheduleWithFixedDelay(this::flushSync, FLUSH_INTERVAL_SECONDS, FLUSH_INTERVAL_SECONDS, TimeUnit.SECONDS);
        }
    }

    public boolean isUploading() {
        // Does not check the base URL, so it can be true while flushes are cancelled.
        return started && uploadEnabled;
    }

    public void setUploadEnabled(boolean enabled) {
        uploadEnabled = enabled;
    }

    public void setBatchCallback(int batchSize, FlushCallback flushCallback) {
        // A batchSize of zero or less makes every tracked event trigger a batch and a flush.
        this.batchSize = batchSize;
        batchCallback = flushCallback;
    }

    public void sendJsonEvent(JSONObject json, SendCallback sendCallback) {
        // Bypasses the filter, session and cache. The single event is posted alone with the
        // current header on the worker thread; a null callback is allowed.
        worker.execute(() -> {
            try {
                JSONObject answer = send(new JSONArray().put(json));
                if (sendCallback != null) {
                    sendCallback.onSuccess(answer);
                }
            } catch (IOException | JSONException e) {
                if (sendCallback != null) {
                    sendCallback.onFailure(String.valueOf(e.getMessage()), e);
                }
            }
        });
    }

    public void sendJsonWithCallback(JSONObject json, SendCallback sendCallback) {
        sendJsonEvent(json, sendCallback);
    }

    public void sendEvent(JSONObject json) {
        sendJsonEvent(json, null);
    }

    public void setBaseUrl(String str) {
        runtime.baseUrl = str;
    }

    public void setDomain(String str) {
        // Always prefixes https; the domain itself is not checked.
        setBaseUrl("https://" + str);
    }

    public void setUriPrefix(String str) {
        runtime.uriPrefix = str;
    }

    public void addCustomTracker(CustomTracker customTracker) {
        this.customTracker = customTracker;
    }

    public CustomTracker getNetworkClient() {
        return customTracker;
    }

    public boolean isEncrypted() {
        return config != null && config.isEncryptEnabled();
    }

    public Encryptor getEncryptor() {
        return encryptor;
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * The cast is unchecked, so a stored value of another type fails only where the caller uses
     * it. For example, a stored Integer read with default "none" throws ClassCastException once
     * treated as a String.
     */
    @SuppressWarnings("unchecked")
    public <T> T getSetting(String str, T defaultValue) {
        Object value = settings.get(str);
        return value == null ? defaultValue : (T) value;
    }

    public <T> T getSettingWithType(String str, T defaultValue, Class<T> cls) {
        Object value = settings.get(str);
        // Checked form: a missing value or one of another type yields the default.
        return cls.isInstance(value) ? cls.cast(value) : defaultValue;
    }

    public String getAbTestResult() {
        Object ab = settings.get("ab");
        return ab == null ? null : ab.toString();
    }

    public void setJsonCallback(JsonCallback jsonCallback) {
        this.jsonCallback = jsonCallback;
    }

    public JsonCallback getSettingsHandler() {
        return jsonCallback;
    }

    public void resetSession() {
        // Marks now as the last activity, so the timeout does not close the new session at once.
        sessionId = UUID.randomUUID().toString();
        lastActive = System.currentTimeMillis();
    }

    public void setSessionKey(String str) {
        sessionKey = str;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionTimeout(Long timeout) {
        // track compares this with the milliseconds since the previous event.
        runtime.sessionTimeout = timeout;
    }

    public void setSessionTime(long time) {
        // Moving this into the past makes the next tracked event start a new session.
        lastActive = time;
    }

    private void trackPage(Object page, String title, JSONObject params) {
        // Exact-class check, applied alike to activities, dialogs and registered objects.
        if (isClassIgnored(page.getClass())) {
            return;
        }
        // The page's class name and title come first, then the caller's params. Page callbacks
        // fire only if the event passed the filter.
        JSONObject info = Utils.merge(Utils.put(new JSONObject(), "page", page.getClass().getName(), "title", title), params);
        if (track("page_view", info, null) != null) {
            pageCallbacks.forEach(callback -> callback.onAction(new PageCallback.Payload(info.toString())));
        }
    }

    public void trackActivity(Activity activity, int i) {
        // The int goes into params under value.
        trackActivityWithParams(activity, Utils.put(new JSONObject(), "value", i));
    }

    public void trackActivityWithParams(Activity activity, JSONObject json) {
        trackPage(activity, String.valueOf(activity.getTitle()), json);
    }

    public void onActivityResumed(Activity activity) {
        // Tracks a page view only while auto tracking is on.
        if (autoTrack) {
            trackActivityWithParams(activity, null);
        }
    }

    public void setAutoTrack(boolean enabled) {
        autoTrack = enabled;
    }

    public boolean isAutoTrackEnabled() {
        return autoTrack;
    }

    public void trackDialog(Dialog dialog, String str) {
        trackPage(dialog, str, null);
    }

    public void ignoreClasses(Class<?>... classes) {
        // Adds to the current set, whereas setIgnoredClasses replaces it.
        Collections.addAll(ignoredClasses, classes);
    }

    public void setIgnoredClasses(Class<?>... classes) {
        ignoredClasses = new HashSet<>(Arrays.asList(classes));
    }

    public boolean isClassIgnored(Class<?> cls) {
        return ignoredClasses.contains(cls);
    }

    public void registerObject(Object obj) {
        // Registered with no tag; trackObject refuses objects not registered here.
        objects.put(obj, null);
    }

    public void setTagForObject(Object obj, String str) {
        // replace changes only objects already registered, so tagging an unknown object does
        // nothing.
        objects.replace(obj, str);
    }

    public void trackObject(Object obj, JSONObject json) {
        if (objects.containsKey(obj)) {
            trackPage(obj, objects.get(obj), json);
        } else {
            Logger.w("Object is not registered: " + obj);
        }
    }

    private void setViewInfo(View view, String key, Object value) {
        // A view's info object is created on its first setter call and kept while the view lives.
        Utils.put(views.computeIfAbsent(view, v -> new JSONObject()), key, value);
    }

    public void setViewTag(View view, String str) {
        setViewInfo(view, "tag", str);
    }

    public void setViewName(View view, String str) {
        setViewInfo(view, "name", str);
    }

    public void setViewId(View view, String id) {
        setViewInfo(view, "id", id);
    }

    public void setViewData(View view, JSONObject json) {
        setViewInfo(view, "data", json);
    }

    public JSONObject getViewInfo(View view) {
        // The view's class name plus whatever the setters stored; a view with no info gets just
        // its class.
        return Utils.merge(Utils.put(new JSONObject(), "class", view.getClass().getName()), views.get(view));
    }

    public void trackView(View view) {
        trackViewWithParams(view, null);
    }

    public void trackViewWithParams(View view, JSONObject json) {
        // Tracked as click with the view's info and the params. An ignored class is skipped
        // entirely, and the view is marked tracked only when the event was kept.
        if (!isClassIgnored(view.getClass()) && track("click", Utils.merge(getViewInfo(view), json), null) != null) {
            setViewTracked(view);
        }
    }

    public boolean isViewTracked(View view) {
        return trackedViews.contains(view);
    }

    public void setViewTracked(View view) {
        trackedViews.add(view);
    }

    public void handleDeepLink(Uri uri) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException {
        String link = uri.toString();
        // Saved before tracking, which needs initialize to have run; getSavedDeepLink returns it
        // later.
        idStorage.put(DEEP_LINK, link);
        JSONObject params = new JSONObject();
        for (String name : uri.getQueryParameterNames()) {
            // getQueryParameter returns the first value when a name repeats.
            params.put(name, uri.getQueryParameter(name));
        }
        track(DEEP_LINK, params, null);
        // Listeners hear the link and its utm values (empty when absent), even if the filter
        // dropped the event.
        for (EventListener listener : eventListeners) {
            listener.onPayload(true, link, params.optString("utm_source"), params.optString("utm_medium"),
                    params.optString("utm_campaign"), params.optString("utm_term"), params.optString("utm_content"));
        }
    }

    public String getSavedDeepLink() {
        return stored(DEEP_LINK);
    }

    public void setStorage(Storage storage) {
        // Copies ids and the deep link from the current storage first, so switching keeps them.
        // storage and getStorage still point at the original.
        for (String key : new String[] {DEVICE_ID, INSTALL_ID, UUID_KEY, DEEP_LINK}) {
            storage.put(key, idStorage.get(key));
        }
        idStorage = storage;
    }

    public DataStorage getStorage() {
        return storage;
    }

    public synchronized void clearAll() {
        // Drops unsent events and user data but keeps ids, session, listeners and settings.
        clearCache();
        userId = null;
        userInfo = null;
        profile = new Profile();
        customParams = new HashMap<>();
        globalParams = null;
        globalData = null;
        extraParams = new JSONObject();
        identities = new JSONObject();
    }

    public synchronized void reset() {
        clearAll();
        // Fresh ids and a new session make the device look new, yet isNewUser keeps its first
        // value.
        newIds();
        resetSession();
    }

    public void setLogTag(String str) {
        // Logger is called statically, not per client, so these settings reach every client in the
        // process.
        Logger.setTag(str);
    }

    public void setLogLevel(int level) {
        Logger.setLevel(level);
    }

    public int getLogLevel() {
        return Logger.getLevel();
    }

    public boolean isDebugMode() {
        return Logger.isEnabled();
    }
}
