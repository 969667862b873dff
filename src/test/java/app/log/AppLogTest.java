/*
 * Robolectric tests of the static AppLog facade and of extra AppLogImpl instances, read back
 * through the per-name event caches, the Calls recorder and ShadowLog. All tests share one default
 * instance started lazily by app(), and its switches, listeners and providers persist between
 * tests, so most tests set back what they change before the last assertion. The newest event of a
 * name is the last entry of its cache, which is how params() and last() find what a call just
 * produced.
 */
package app.log;

import static org.junit.Assert.*;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import collector.DataCollector;
import core.AppLogImpl;
import core.Storage;

@RunWith(RobolectricTestRunner.class)
public class AppLogTest {

    /** Initializes the default instance once per JVM, as an app does when it starts. */
    static AppLogApi app() {
        // The flag check keeps the config from the first call, app-1 with tag applog_stats, that
        // other tests rely on.
        if (!AppLog.initialized) {
            AppLog.initialize(RuntimeEnvironment.getApplication(), new InitConfig("app-1", "store"));
        }
        return AppLog.getDelegate();
    }

    static JSONObject last(String name) {
        List<JSONObject> events = AppLog.getEventCache(name).list();
        // Throws IndexOutOfBoundsException when nothing of that name is cached, which fails the
        // calling test.
        return events.get(events.size() - 1);
    }

    static JSONObject params(String name) throws Exception {
        return last(name).getJSONObject("params");
    }

    static int count(String... names) {
        // Sums cached sizes over all names, e.g. count("a", "b") with 2 and 0 cached gives 2.
        return List.of(names).stream().mapToInt(name -> AppLog.getEventCache(name).size()).sum();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms up to 500 times, about five seconds, for work done on other threads;
        // the final assert fails if the condition never became true.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static Activity activity() {
        // setup() runs create, start and resume, so the activity is in the resumed state.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Expects the first initialize to mark a new user, store the device id under device_id and
     * create install id and uuid; a second initialize with another app id must keep app-1 and only
     * log a warning.
     */
    @Test
    public void initializeMakesIdsOnceAndWarnsOnSecondCall() {
        AppLogApi log = app();
        assertTrue(AppLog.isInitialized() && log.isNewUser());
        assertEquals("applog_stats", AppLog.getInitConfig().getTag());
        assertEquals(AppLog.getDeviceId(), log.getStorage().get("device_id"));
        assertFalse(AppLog.getInstallId().isEmpty() || AppLog.getUuid().isEmpty());
        AppLog.initialize(RuntimeEnvironment.getApplication(), new InitConfig("other", "x"));
        assertEquals("app-1", AppLog.getAppId());
        // ShadowLog collects android.util.Log output, so the warning from the repeated initialize
        // can be matched by its start.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("Default AppLog is initialized")));
    }

    /**
     * A second instance with its own tag must register under its app id, have a device id of its
     * own, and report completion with a device id followed by one page_view for the activity given
     * at init.
     */
    @Test
    public void secondInstanceIsFoundByItsAppId() {
        Calls calls = new Calls();
        AppLogImpl second = new AppLogImpl();
        second.addEventListener(calls);
        InitConfig config = new InitConfig("second", "c");
        config.setTag("second");
        second.initializeWithActivity(RuntimeEnvironment.getApplication(), config, activity());
        assertSame(second, AppLogFactory.get("second"));
        // Empty and unknown ids must both give null rather than the default instance.
        assertNull(AppLogFactory.get(""));
        assertNull(AppLogFactory.get("unknown"));
        // Calls records onComplete with done and whether the header has device_id, so "onComplete
        // true true" means completion with an id.
        assertEquals(List.of("onComplete true true", "onEvent page_view"), calls.calls);
        assertNotEquals(AppLog.getDeviceId(), second.getDeviceId());
    }

    /**
     * Checks that the context set is the one returned, and that initWithConfig takes the
     * ConfigInfo tag, the custom params map and the upload flag.
     */
    @Test
    public void contextAndInitWithConfig() {
        AppLog.setAppContext(RuntimeEnvironment.getApplication());
        assertSame(RuntimeEnvironment.getApplication(), AppLog.getContext());
        AppLogImpl third = new AppLogImpl();
        ConfigInfo info = new ConfigInfo("third", "c");
        info.setTag("third");
        third.initWithConfig(RuntimeEnvironment.getApplication(), Map.of("k", "v"), true, info);
        assertEquals("third", third.getInitConfig().getTag());
        assertEquals("v", third.getCustomParams().get("k"));
        assertTrue(third.isUploading());
    }

    /**
     * Traces each source of the device id: an explicit id reaching storage and device info, a
     * collector overriding it while set, ANDROID_ID in legacy mode, and getDeviceKey creating a
     * key only when asked.
     */
    @Test
    public void deviceIdentity() throws Exception {
        AppLogApi log = app();
        AppLog.setDeviceId("dev-1");
        AppLog.setDeviceInfo(new JSONObject().put("screen", "hd"));
        JSONObject info = AppLog.getDeviceInfo();
        assertEquals("dev-1 dev-1 hd", log.getStorage().get("device_id") + " " + info.get("device_id") + " " + info.get("screen"));
        AppLog.setDataCollector(new DataCollector() {
            public String getDeviceId() { return "collected"; }
            public String getInstallId() { return null; }
        });
        // The collector's null install id is expected to fall back to the install_id already in
        // the device info.
        assertEquals("collected " + info.get("install_id"), AppLog.getDeviceId() + " " + AppLog.getInstallId());
        AppLog.setDataCollector(null);
        // Robolectric lets the test write ANDROID_ID, giving legacy mode a known value to return.
        Settings.Secure.putString(AppLog.getContext().getContentResolver(), Settings.Secure.ANDROID_ID, "legacy");
        AppLog.setLegacyMode(true);
        assertEquals("legacy", AppLog.getDeviceId());
        AppLog.setLegacyMode(false);
        ConfigInfo keys = new ConfigInfo("k", "c");
        keys.setTag("keys");
        // With the create flag false and no key stored yet, null is expected.
        assertNull(AppLog.getDeviceKey(AppLog.getContext(), "key", false, keys));
        String key = AppLog.getDeviceKey(AppLog.getContext(), "key", true, keys);
        // A later lookup without creating must return the key made by the call before.
        assertEquals(key, AppLog.getDeviceKey(AppLog.getContext(), "key", false, keys));
    }

    /**
     * Joins version name, app version and SDK version into one string so one assert checks all
     * three: "2.0", 0 and "1.0.0".
     */
    @Test
    public void appFacts() {
        app();
        AppLog.setVersionName("2.0");
        assertEquals("2.0 0 1.0.0", AppLog.getAppVersionName() + " " + AppLog.getAppVersion() + " " + AppLog.getSdkVersionName());
    }

    @Test
    public void trackEventsOfEachKind() throws Exception {
        app();
        Calls calls = new Calls();
        // Global params, provider and caller all supply k; the caller's value must win while g and
        // p from the other two still appear.
        AppLog.setGlobalParams(new JSONObject().put("g", 1).put("k", "global"));
        AppLog.setParamsProvider(() -> Map.of("p", "2", "k", "provider"));
        AppLog.trackEvent("buy", new JSONObject().put("k", "caller"));
        // Cleared right after the event so no later event carries g or p.
        AppLog.setGlobalParams(null);
        AppLog.setParamsProvider(null);
        JSONObject params = params("buy");
        // Expected trace: k is "caller", g is 1, p is "2" from the provider map, and the event
        // itself carries local_time_ms.
        assertEquals("caller 1 2 true", params.get("k") + " " + params.get("g") + " " + params.get("p") + " " + last("buy").has("local_time_ms"));
        Bundle bundle = new Bundle();
        bundle.putString("item", "book");
        AppLog.trackEventWithBundle("bundle", bundle);
        assertEquals("book", params("bundle").get("item"));
        AppLog.trackEventWithPriority("urgent", null, 5);
        assertEquals(5, last("urgent").get("priority"));
        AppLog.setCallback(calls);
        AppLog.trackWithCallback("called", null);
        AppLog.reportJson(new JSONObject().put("event", "raw").put("x", 1));
        // reportJson must cache the object unchanged, with no params or time fields added.
        assertEquals("{\"event\":\"raw\",\"x\":1}", last("raw").toString());
        AppLog.addStatsListener(calls);
        // The params keep 1.5, while the listener gets whole numbers: onTimingEvent is recorded
        // below as 1 and 2.
        AppLog.recordMetric(1.5f, 2f, "load");
        AppLog.removeStatsListener(calls);
        assertEquals(1.5, params("load").getDouble("first"), 0);
        AppLog.setBatchCallback(100, calls);
        // Delayed by 20 ms and delivered on another thread, hence the await before counting.
        AppLog.trackBundleWithDelay("later", bundle, 20);
        AppLog.setBatchCallback(0, null);
        await(() -> count("later") == 1);
        // onAction records payload.value, so the prefix checks that the payload JSON starts with
        // the event named called.
        assertTrue(calls.has("onAction {\"event\":\"called\""));
        assertTrue(calls.has("onTimingEvent load null 1 2 null") && calls.has("onDelay 20"));
    }

    /**
     * Registers Calls as every kind of event listener and checks the exact order: onEvent,
     * onJsonEvent, then one recorder method chosen by how the event came in, name only for null
     * params, name and params for trackEvent with params, the whole JSON for reportJson.
     */
    @Test
    public void listenersHearEachEvent() throws Exception {
        app();
        Calls calls = new Calls();
        AppLog.addEventListener(calls);
        AppLog.addListeners(calls, calls);
        AppLog.setEventRecorder(calls);
        AppLog.trackEvent("plain", null);
        AppLog.trackEvent("rich", new JSONObject().put("a", 1));
        AppLog.reportJson(new JSONObject().put("event", "raw"));
        AppLog.removeEventListener(calls);
        AppLog.removeListeners(calls, calls);
        // Removing a different Calls object must leave the recorder in place, so "after" still
        // reaches recordEventName while the removed listeners stay silent.
        AppLog.removeEventRecorder(new Calls());
        AppLog.trackEvent("after", null);
        AppLog.removeEventRecorder(calls);
        assertEquals(List.of("onEvent plain", "onJsonEvent plain", "recordEventName plain", "onEvent rich", "onJsonEvent rich",
                "recordEventWithParams rich {\"a\":1}", "onEvent raw", "onJsonEvent raw", "recordEvent raw {\"event\":\"raw\"}",
                "recordEventName after"), calls.calls);
    }

    /**
     * Expected: events tracked while disabled are dropped, a filter with true blocks listed names,
     * and one with false lets only listed names pass, so off, blocked and other give 0 and free
     * and only give 2.
     */
    @Test
    public void switchAndFilterDropEvents() {
        app();
        AppLog.setEnabled(false);
        AppLog.trackEvent("off", null);
        assertFalse(AppLog.isTrackingEnabled());
        AppLog.setEnabled(true);
        AppLog.setEventFilter(List.of("blocked"), true);
        AppLog.trackEvent("blocked", null);
        AppLog.trackEvent("free", null);
        AppLog.setEventFilter(List.of("only"), false);
        AppLog.trackEvent("only", null);
        AppLog.trackEvent("other", null);
        // A null list lifts the filter for later tests.
        AppLog.setEventFilter(null, false);
        assertEquals(0, count("off", "blocked", "other"));
        assertEquals(2, count("free", "only"));
    }

    /**
     * The account name must become the user id, the user info name the user name, and a user
     * property must appear in the header JSON.
     */
    @Test
    public void theUser() throws Exception {
        app();
        AppLog.setAccount(new Account("ann@mail", "mail"));
        assertTrue(AppLog.isLoggedIn());
        assertEquals("ann@mail", AppLog.getUserId());
        AppLog.setUserInfo(new JSONObject().put("name", "Ann"));
        assertEquals("Ann", AppLog.getUserName());
        AppLog.setUserProperty("age", "30");
        assertEquals("30", AppLog.getHeaderInfo().toJson().get("age"));
        Calls calls = new Calls();
        AppLog.bindIdentity(Map.of("phone", "1"), calls);
        AppLog.bindIdentity(Map.of(), calls);
        // Calls records the message only for onFailure(String, Throwable), so this pins both the
        // overload called for an empty map and its text.
        assertEquals(List.of("onSuccess {\"phone\":\"1\"}", "onFailure No identity to bind"), calls.calls);
    }

    /**
     * resetSession must start a new session id, events close together must share one, and an event
     * after the timeout must start another.
     */
    @Test
    public void sessionsRenewAfterTimeout() throws Exception {
        app();
        AppLog.trackEvent("s1", null);
        AppLog.resetSession();
        AppLog.trackEvent("s2", null);
        AppLog.trackEvent("s3", null);
        AppLog.setSessionTimeout(1000L);
        // Trace: the timeout is 1000 ms and the session time is 5000 ms ago; 5000 > 1000, so s4
        // must get a fresh id.
        AppLog.setSessionTime(System.currentTimeMillis() - 5000);
        AppLog.trackEvent("s4", null);
        AppLog.setSessionTimeout(30 * 60 * 1000L);
        assertNotEquals(last("s1").get("session_id"), last("s2").get("session_id"));
        assertEquals(last("s2").get("session_id"), last("s3").get("session_id"));
        assertNotEquals(last("s3").get("session_id"), last("s4").get("session_id"));
    }

    /**
     * Count trace: the resume with auto track on, the dialog and the tagged card each add one
     * page_view, giving pages + 3, so the resume with auto track off, the ignored activity and the
     * unregistered card must add none.
     */
    @Test
    public void pagesAreTrackedUnlessIgnored() throws Exception {
        app();
        Activity activity = activity();
        Calls calls = new Calls();
        AppLog.addPageCallback(calls);
        AppLog.trackActivity(activity, 3);
        assertEquals("android.app.Activity 3", params("page_view").get("page") + " " + params("page_view").get("value"));
        // onAction records the payload value, whose JSON must start with the activity's class name
        // as page.
        assertTrue(calls.has("onAction {\"page\":\"android.app.Activity\""));
        int pages = count("page_view");
        AppLog.onActivityResumed(activity);
        AppLog.setAutoTrack(true);
        AppLog.onActivityResumed(activity);
        AppLog.setAutoTrack(false);
        AppLog.ignoreClasses(Activity.class);
        AppLog.trackActivity(activity, 4);
        // With no arguments, leaves no class ignored for the rest of the test and for later tests.
        AppLog.setIgnoredClasses();
        AppLog.trackDialog(new Dialog(activity), "confirm");
        assertEquals("confirm", params("page_view").get("title"));
        Object card = new Object();
        // Not registered yet, so this call must add no page.
        AppLog.trackObject(card, null);
        AppLog.registerObject(card);
        AppLog.setTagForObject(card, "card");
        AppLog.trackObject(card, null);
        assertEquals("card", params("page_view").get("title"));
        assertEquals(pages + 3, count("page_view"));
    }

    /**
     * Each view setter's value must appear in the click params under class, tag, name, id and
     * data, merged with the caller's p, and the view must then count as tracked.
     */
    @Test
    public void viewsAreClicked() throws Exception {
        app();
        View view = new View(activity());
        AppLog.setViewTag(view, "t");
        AppLog.setViewName(view, "n");
        AppLog.setViewId(view, "i");
        AppLog.setViewData(view, new JSONObject().put("x", 1));
        AppLog.trackViewWithParams(view, new JSONObject().put("p", 2));
        JSONObject params = params("click");
        assertEquals("android.view.View t n i {\"x\":1} 2", params.get("class") + " " + params.get("tag") + " "
                + params.get("name") + " " + params.get("id") + " " + params.get("data") + " " + params.get("p"));
        assertTrue(AppLog.isViewTracked(view));
    }

    /**
     * The link must be saved as given, its id query value must become a deep_link param, and
     * listeners must receive onPayload with the link and the utm values.
     */
    @Test
    public void deepLinkIsSavedAndReported() throws Exception {
        app();
        Calls calls = new Calls();
        AppLog.addEventListener(calls);
        String link = "app://open?utm_source=mail&utm_campaign=spring&id=7";
        AppLog.handleDeepLink(Uri.parse(link));
        AppLog.removeEventListener(calls);
        assertEquals(link, AppLog.getSavedDeepLink());
        assertEquals("7", params("deep_link").get("id"));
        // Calls joins arguments with single spaces, so "mail  spring  " means the five values
        // mail, empty, spring, empty and empty, not null, which would print as "null".
        assertTrue(calls.has("onPayload " + link + " mail  spring  "));
    }

    /**
     * Expects clearCache to empty the event caches, clearAll to log the user out, reset to make a
     * new device id, and setStorage to write the current device id into the new store.
     */
    @Test
    public void storageAndCaches() {
        AppLogApi log = app();
        AppLog.trackEvent("kept", null);
        AppLog.setAccountId("u");
        AppLog.clearCache();
        assertEquals(0, count("kept"));
        AppLog.clearAll();
        assertFalse(AppLog.isLoggedIn());
        String before = AppLog.getDeviceId();
        log.reset();
        assertNotEquals(before, AppLog.getDeviceId());
        Map<String, String> moved = new HashMap<>();
        log.setStorage(new Storage() {
            public String get(String key) { return moved.get(key); }
            public void put(String key, String value) { moved.put(key, value); }
        });
        assertEquals(AppLog.getDeviceId(), moved.get("device_id"));
        log.setStorage(log.getStorage());
    }

    /**
     * With logging on, level WARN and tag MyTag, exactly one line must appear under MyTag, so
     * debug output of both calls is cut by the level and one warning or error gets through.
     */
    @Test
    public void loggingFollowsLevelAndTag() {
        AppLogApi log = app();
        AppLog.setLogEnabled(true);
        assertTrue(AppLog.isDebugMode());
        log.setLogLevel(Log.WARN);
        AppLog.setLogTag("MyTag");
        AppLog.trackObject(new Object(), null);
        AppLog.trackEvent("quiet", null);
        // Tag, level and switch are put back because Logger state is static and shared with every
        // other test.
        AppLog.setLogTag("AppLog");
        log.setLogLevel(Log.DEBUG);
        AppLog.setLogEnabled(false);
        assertEquals(1, ShadowLog.getLogsForTag("MyTag").size());
    }
}
