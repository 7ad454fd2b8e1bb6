/*
 * Robolectric tests for crash and ANR auto-capture. A crash or a stalled main looper is stored as
 * a JSON report in the smartgrowlogs_auto_capture preferences, and the next initialize sends that
 * report as a log and clears it. Each test starts its own LogServer. The After method drains
 * SmartGrowLogs.executor, stops the watchdog thread and resets the static fields, so the next test
 * can initialize again from scratch.
 */
package app.allarix.smartgrowlogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import logserver.LogServer;

import model.SmartGrowLogsOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoCaptureTest {
    /**
     * These keys must match the ones the library writes, or the tests would see no report.
     */
    private static final String REPORT = "pending_auto_capture_report";
    private static final String RETRIES = "pending_auto_capture_retry_count";
    /**
     * Captured when the test object is built, so reset can put back the JVM-wide handler that
     * initialize replaces.
     */
    private final Thread.UncaughtExceptionHandler originalHandler = Thread.getDefaultUncaughtExceptionHandler();
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("smartgrowlogs_auto_capture", Context.MODE_PRIVATE);
    private LogServer server;
    private String serverUrl;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS choose a free port; getPort reads back the one chosen.
        server = new LogServer(0, "test-key");
        serverUrl = "http://127.0.0.1:" + server.getPort() + "/";
    }

    @After
    public void reset() throws Exception {
        // Waiting on a no-op task lets work already queued on the executor, such as a report
        // flush, finish before state is reset.
        SmartGrowLogs.executor.submit(() -> {}).get();
        Thread watchdog = SmartGrowLogs.anrThread;
        if (watchdog != null) {
            // The thread is interrupted and then joined, so the watchdog has ended before its
            // flags are cleared and the next test starts another one.
            watchdog.interrupt();
            watchdog.join();
        }
        // Clearing these flags lets the next initialize install the handler and the watchdog
        // again.
        SmartGrowLogs.initialized = false;
        SmartGrowLogs.anrCaptureInProgress = false;
        SmartGrowLogs.uncaughtHandlerInstalled = false;
        SmartGrowLogs.previousUncaughtHandler = null;
        Thread.setDefaultUncaughtExceptionHandler(originalHandler);
        server.stop();
    }

    // Initializes with auto-capture on and waits until the pending report flush is done.
    private void initialize(String baseUrl, boolean anrWatchdog) throws Exception {
        SmartGrowLogs.INSTANCE.initialize(RuntimeEnvironment.getApplication(),
                new SmartGrowLogsOptions("test-key", baseUrl, false, true, anrWatchdog, 1000));
        // The flush of any pending report runs on the executor, so waiting here lets the
        // assertions see its effect on prefs and the server.
        SmartGrowLogs.executor.submit(() -> {}).get();
    }

    private JsonObject pendingReport() {
        return JsonParser.parseString(prefs.getString(REPORT, null)).getAsJsonObject();
    }

    @Test
    public void uncaughtExceptionIsStoredThenPassedOn() throws Exception {
        List<Throwable> passedOn = new ArrayList<>();
        // Set before initialize, so SmartGrowLogs keeps this lambda as the previous handler and
        // passes crashes on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> passedOn.add(error));
        initialize(serverUrl, false);
        RuntimeException crash = new IllegalStateException("boom");
        // Calls the installed handler directly, so the test thread is not actually killed.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        JsonObject report = pendingReport();
        assertEquals("fatal", report.get("level").getAsString());
        assertEquals("boom", report.get("message").getAsString());
        assertEquals("Thread.setDefaultUncaughtExceptionHandler", report.get("mechanism").getAsString());
        assertEquals("java.lang.IllegalStateException", report.get("exception_type").getAsString());
        assertEquals(Thread.currentThread().getName(), report.get("thread_name").getAsString());
        assertTrue(report.get("stack_trace").getAsString().contains("boom"));
        // The same throwable reaches the earlier handler exactly once.
        assertEquals(List.of(crash), passedOn);
    }

    @Test
    public void stalledMainLooperIsStoredAsAnr() throws Exception {
        initialize(serverUrl, true);
        // Polls up to 50 times at 100 ms, about 5 s in all. That leaves room for the 1000 ms
        // timeout to pass before the watchdog stores a report.
        for (int i = 0; i < 50 && !prefs.contains(REPORT); i++) {
            Thread.sleep(100);
        }
        assertTrue(prefs.contains(REPORT));
        JsonObject report = pendingReport();
        assertEquals("ANRWatchdog", report.get("mechanism").getAsString());
        // 1000 is the anrTimeoutMs passed to initialize above.
        assertEquals(1000, report.get("timeout_ms").getAsLong());
        assertNotNull(report.get("thread_state"));
    }

    @Test
    public void nextLaunchSendsPendingReport() throws Exception {
        // A retry count of 1 does not stop delivery, so this report is sent, and after success
        // both keys are removed.
        prefs.edit().putString(REPORT, "{\"level\":\"error\",\"message\":\"crashed\",\"stack_trace\":\"at x\"}")
                .putInt(RETRIES, 1).apply();
        initialize(serverUrl, false);
        JsonObject log = server.logs.get(0);
        assertEquals("error", log.get("level").getAsString());
        assertEquals("crashed", log.get("message").getAsString());
        // The library marks a report recovered at launch by adding delivery_mechanism to its
        // metadata.
        assertEquals("next_launch_recovery", log.getAsJsonObject("metadata").get("delivery_mechanism").getAsString());
        assertFalse(prefs.contains(REPORT));
        assertFalse(prefs.contains(RETRIES));
    }

    @Test
    public void failedOrStaleReportsAreKeptOrDropped() throws Exception {
        String report = "{\"level\":\"error\",\"message\":\"crashed\"}";
        prefs.edit().putString(REPORT, report).apply();
        // Port 1 refuses the connection, so the send fails; the report is kept and the retry count
        // goes from 0 to 1.
        initialize("http://127.0.0.1:1/", false);
        assertEquals(report, prefs.getString(REPORT, null));
        assertEquals(1, prefs.getInt(RETRIES, 0));

        // With 3 retries the report is dropped without being sent, which the empty server.logs at
        // the end confirms.
        prefs.edit().putInt(RETRIES, 3).apply();
        initialize(serverUrl, false);
        assertFalse(prefs.contains(REPORT));
        assertFalse(prefs.contains(RETRIES));

        // A report that is not valid JSON is removed, and nothing is sent.
        prefs.edit().putString(REPORT, "{broken").apply();
        initialize(serverUrl, false);
        assertFalse(prefs.contains(REPORT));
        assertTrue(server.logs.isEmpty());
    }
}
