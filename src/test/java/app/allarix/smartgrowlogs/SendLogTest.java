/*
 * Robolectric tests of sending. A real LogServer on a free port receives each request, and the
 * tests check the fields it got, the LogResult for refused and unreachable sends, and how
 * parseResponse handles odd bodies. reset drains the executor and clears initialized, so each test
 * starts uninitialized.
 */
package app.allarix.smartgrowlogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.google.gson.JsonObject;

import java.util.Map;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;

import logserver.LogServer;

import model.LogEntry;
import model.LogLevel;
import model.LogResult;
import model.SmartGrowLogsOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SendLogTest {
    private LogServer server;

    @Before
    public void startServer() throws Exception {
        server = new LogServer(0, "test-key");
    }

    @After
    public void reset() throws Exception {
        SmartGrowLogs.executor.submit(() -> {}).get();
        SmartGrowLogs.initialized = false;
        server.stop();
    }

    private static void initialize(String apiKey, String baseUrl) {
        SmartGrowLogs.INSTANCE.initialize(RuntimeEnvironment.getApplication(),
                new SmartGrowLogsOptions(apiKey, baseUrl, false, false, false, 5000));
    }

    private static LogResult send(LogEntry entry) throws InterruptedException {
        // runBlocking returns the suspend result as an Object, hence the cast to LogResult.
        return (LogResult) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, c) -> SmartGrowLogs.INSTANCE.sendLog(entry, c));
    }

    private static LogEntry entry() {
        // The message holds quotes, a newline and a non-ASCII letter, so the test checks they
        // survive JSON encoding and UTF-8 transport unchanged.
        return new LogEntry(LogLevel.ERROR, "Disk \"full\"\n\u00e9", null, "app", "user-1", Map.of("screen", "home"));
    }

    @Test
    public void sendLogDeliversEntryAndDeviceFields() throws Exception {
        // No trailing slash here; initialize adds one before the request path is joined on.
        initialize("test-key", "http://127.0.0.1:" + server.getPort());
        LogResult result = send(entry());
        assertTrue(result.isSuccess());
        JsonObject log = server.logs.get(0);
        // The id the server generated comes back in log_id and is parsed into the result.
        assertEquals(log.get("log_id").getAsString(), result.getLogId());
        assertEquals("error", log.get("level").getAsString());
        assertEquals("Disk \"full\"\n\u00e9", log.get("message").getAsString());
        // A null stack trace is sent as JSON null rather than left out.
        assertTrue(log.get("stack_trace").isJsonNull());
        assertEquals("user-1", log.get("user_id").getAsString());
        assertEquals("home", log.getAsJsonObject("metadata").get("screen").getAsString());
        // The device name comes from the stored DeviceInfo, while device_model and os_name come
        // from Build and a fixed string at send time.
        assertEquals(SmartGrowLogs.deviceInfo.deviceName, log.get("device_name").getAsString());
        assertEquals(Build.MODEL, log.get("device_model").getAsString());
        assertEquals("Android", log.get("os_name").getAsString());
    }

    @Test
    public void failedSendsGiveFailedResults() throws Exception {
        // Forced false, so sendLog throws from checkInitialized instead of returning a failed
        // LogResult.
        SmartGrowLogs.initialized = false;
        assertEquals("SmartGrowLogs not initialized. Call SmartGrowLogs.initialize() first.",
                assertThrows(IllegalStateException.class, () -> send(entry())).getMessage());
        initialize("wrong-key", "http://127.0.0.1:" + server.getPort() + "/");
        LogResult refused = send(entry());
        assertFalse(refused.isSuccess());
        // The server's 401 error text becomes the result's error, and the server stores nothing.
        assertEquals("Invalid API key", refused.getError());
        assertTrue(server.logs.isEmpty());
        // Port 1 is unreachable, so the send gives a failed result with a fixed message instead of
        // throwing.
        initialize("test-key", "http://127.0.0.1:1/");
        LogResult unreachable = send(entry());
        assertFalse(unreachable.isSuccess());
        assertEquals("Couldn't connect to server", unreachable.getError());
    }

    @Test
    public void parseResponseReadsIdFallbackAndRejectsBadBodies() {
        // parseResponse falls back to id when log_id is absent.
        LogResult byId = SmartGrowLogs.INSTANCE.parseResponse("{\"success\":true,\"id\":\"7\"}");
        assertTrue(byId.isSuccess());
        assertEquals("7", byId.getLogId());
        // Without success set to true, the result is a failure even when log_id is present.
        assertFalse(SmartGrowLogs.INSTANCE.parseResponse("{\"log_id\":\"8\"}").isSuccess());
        // A body that is not JSON gives a failed result whose error starts with a fixed prefix,
        // rather than an exception.
        LogResult broken = SmartGrowLogs.INSTANCE.parseResponse("<html>");
        assertFalse(broken.isSuccess());
        assertTrue(broken.getError(), broken.getError().startsWith("Failed to parse response: "));
    }
}
