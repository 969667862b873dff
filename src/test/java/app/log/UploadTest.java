/*
 * Runs uploads against an in-process HTTP collector on a free port; before each test the default
 * instance is pointed at it with prefix /v1/log, requests pile up in Collector.received, and each
 * reply carries settings {"ab":"b","limit":5}. Tests then read the request path, the header and
 * events of each JSON body, the cache after success or failure, the settings brought back and the
 * callbacks recorded by Calls.
 */
package app.log;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import core.AppLogImpl;
import stubs.Collector;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private HttpServer server;
    private String url;

    @Before
    public void startCollector() throws Exception {
        // received is static and shared by all tests, so clearing it makes index 0 this test's
        // first request.
        Collector.received.clear();
        // Port 0 lets the system pick a free port, which the next line reads back.
        server = Collector.start(0, "{\"ab\":\"b\",\"limit\":5}");
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        // Starts the default instance before pointing it at the collector.
        AppLogTest.app();
        AppLog.setBaseUrl(url);
        AppLog.setUriPrefix("/v1/log");
    }

    @After
    public void stopCollector() {
        server.stop(0);
    }

    static JSONObject body(int i) throws Exception {
        // Decodes request i as UTF-8 JSON.
        return new JSONObject(new String(Collector.received.get(i).body(), StandardCharsets.UTF_8));
    }

    @Test
    public void flushDeliversEventsWithHeaderAndBringsSettingsBack() throws Exception {
        Calls calls = new Calls();
        AppLog.addEventListener(calls);
        AppLog.addDataHandler(calls);
        AppLog.addListeners(calls, calls);
        AppLog.setJsonCallback(calls);
        AppLog.setCustomProperty("c", "1");
        // A null key is expected to be ignored: the header check below requires custom to be
        // exactly {"c":"1"}.
        AppLog.setCustomProperty(null, "x");
        AppLog.setGlobalData(new JSONObject().put("gd", 1));
        AppLog.setExtra("e", 2);
        AppLog.setChannel("web");
        AppLog.setLocale("fr");
        AppLog.getDelegate().setPermissions(new String[] {"camera"});
        AppLog.setAccountId("u9");
        AppLog.trackEvent("one", new JSONObject().put("n", 1));
        // The body is read below without waiting, so flushSync is expected to finish its request
        // before returning.
        AppLog.flushSync();
        // The second body must carry anonymous_id anon and no longer the account id u9.
        AppLog.setAnonymousMode(true, "anon");
        AppLog.flushSync();
        AppLog.setAnonymousMode(false, null);
        AppLog.removeEventListener(calls);
        AppLog.removeListeners(calls, calls);
        assertEquals("/v1/log", Collector.received.get(0).path());
        String header = body(0).getString("header");
        for (String part : new String[] {"\"app_id\":\"app-1\"", "\"channel\":\"web\"", "\"locale\":\"fr\"", "\"custom\":{\"c\":\"1\"}",
                "\"global\":{\"gd\":1}", "\"e\":2", "\"permissions\":[\"camera\"]", "\"user_id\":\"u9\""}) {
            assertTrue(part, header.contains(part));
        }
        assertTrue(body(0).getJSONArray("events").toString().contains("\"event\":\"one\",\"params\":{\"n\":1}"));
        assertTrue(body(1).getString("header").contains("\"anonymous_id\":\"anon\"") && !body(1).getString("header").contains("u9"));
        // A successful upload must empty the cache for one.
        assertEquals(0, AppLog.getEventCache("one").size());
        assertEquals("b", AppLog.getAbTestResult());
        // The server's limit 5 comes back as an int; asked as a String, the number does not fit,
        // so the default "none" is expected.
        assertEquals(5, (int) AppLog.getSetting("limit", 0));
        assertEquals("none", AppLog.getSettingWithType("limit", "none", String.class));
        assertTrue(calls.has("onStatus true") && calls.has("onData") && calls.has("onMessage success") && calls.has("onSuccess {")
                && calls.has("onResult {\"ab\":\"b\",\"limit\":5}"));
    }

    /**
     * Flushes three ways, a refused connection, a custom tracker answering text that is not JSON,
     * and uploads switched off; the event must stay cached throughout, the first two must report
     * onError with the full URL then onFailure, and the third onCancel.
     */
    @Test
    public void failedUploadKeepsEventsAndUploadOffCancels() throws Exception {
        Calls calls = new Calls();
        AppLog.addEventListener(calls);
        AppLog.addListeners(calls, calls);
        AppLog.trackEvent("stay", null);
        // Binding port 0 and closing at once gives a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            url = "http://127.0.0.1:" + closed.getLocalPort();
        }
        AppLog.setBaseUrl(url);
        AppLog.flushSync();
        Map<String, String> seen = new HashMap<>();
        // The provider gets the config, so X-App carries the app id app-1.
        AppLog.setHeaderProvider(config -> new HashMap<>(Map.of("X-App", config.getAppId())));
        // Captures the headers sent and answers text that is not JSON, which the expected calls
        // count as a failure.
        AppLog.addCustomTracker((target, body, headers) -> {
            seen.putAll(headers);
            return "not json";
        });
        AppLog.flushSync();
        AppLog.addCustomTracker(null);
        AppLog.setHeaderProvider(null);
        AppLog.setUploadEnabled(false);
        AppLog.flushSync();
        AppLog.setUploadEnabled(true);
        AppLog.removeEventListener(calls);
        AppLog.removeListeners(calls, calls);
        assertEquals(1, AppLog.getEventCache("stay").size());
        assertEquals(List.of("onEvent stay", "onJsonEvent stay", "onError " + url + "/v1/log", "onFailure",
                "onError " + url + "/v1/log", "onFailure", "onCancel"), calls.calls);
        // Content-Type application/json is expected next to the provider's header for an
        // unencrypted body.
        assertEquals("app-1 application/json", seen.get("X-App") + " " + seen.get("Content-Type"));
    }

    /**
     * An instance with encryption on must send application/octet-stream whose bytes do not contain
     * the event name; ISO-8859-1 maps every byte to one char, so contains becomes a raw byte
     * search.
     */
    @Test
    public void encryptedBodyIsNotThePlainJson() {
        InitConfig config = new InitConfig("secret", "c");
        config.setTag("secret");
        config.setEncryptEnabled(true);
        AppLogImpl log = new AppLogImpl();
        log.initialize(RuntimeEnvironment.getApplication(), config);
        log.setBaseUrl(url);
        log.trackEvent("hidden", null);
        log.flushSync();
        assertEquals("application/octet-stream", Collector.received.get(0).contentType());
        assertFalse(new String(Collector.received.get(0).body(), StandardCharsets.ISO_8859_1).contains("hidden"));
    }

    /**
     * sendJsonEvent must send at once and hand the server reply to the callback on another thread;
     * a batch callback of size 2 must then flush after the second event in one request carrying
     * both.
     */
    @Test
    public void sendJsonEventAnswersAndBatchFlushes() throws Exception {
        Calls calls = new Calls();
        AppLog.sendJsonEvent(new JSONObject().put("event", "now"), calls);
        AppLogTest.await(() -> calls.has("onSuccess {\"message\":\"success\""));
        assertEquals("now", body(0).getJSONArray("events").getJSONObject(0).get("event"));
        // Empties the caches so only b1 and b2 count toward the batch of 2.
        AppLog.clearCache();
        AppLog.setBatchCallback(2, calls);
        AppLog.trackEvent("b1", null);
        AppLog.trackEvent("b2", null);
        AppLogTest.await(() -> calls.has("onFlush"));
        AppLog.setBatchCallback(0, null);
        assertTrue(calls.has("onBatch"));
        // Index 1 because request 0 was the sendJsonEvent one.
        assertEquals(2, body(1).getJSONArray("events").length());
    }
}
