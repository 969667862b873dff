/*
 * Runs the public AppLog calls once inside the Robolectric application. It initializes with an app
 * id and channel, points uploads at a collector, and sets a user. It then records one JSON event
 * and one Bundle event, uploads synchronously, and prints the device id, the user id and the "ab"
 * setting.
 */
package example;

import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.log.AppLog;
import app.log.InitConfig;

/**
 * An app's use of the library, on the Robolectric application. Run only when asked:
 * mvn -q test -Dtest=Example -Dcollector=http://127.0.0.1:8080
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        AppLog.initialize(RuntimeEnvironment.getApplication(), new InitConfig("example-app", "demo"));
        // Without -Dcollector, the local address on port 8080 is used.
        AppLog.setBaseUrl(System.getProperty("collector", "http://127.0.0.1:8080"));
        AppLog.setAccountId("user-42");
        AppLog.trackEvent("open", new JSONObject().put("screen", "home"));
        Bundle bundle = new Bundle();
        bundle.putString("item", "book");
        AppLog.trackEventWithBundle("purchase", bundle);
        AppLog.flushSync();
        System.out.println("device id: " + AppLog.getDeviceId() + ", user id: " + AppLog.getUserId()
                + ", setting ab: " + AppLog.getSetting("ab", "none"));
    }
}
