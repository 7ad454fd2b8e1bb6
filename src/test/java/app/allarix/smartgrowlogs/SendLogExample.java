/*
 * Runnable example that makes no assertions. It reads the key, URL, level and message from system
 * properties, initializes with auto-capture on, sends one entry and prints the LogResult.
 */
package app.allarix.smartgrowlogs;

import java.util.Locale;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;

import model.LogEntry;
import model.LogLevel;
import model.LogResult;
import model.SmartGrowLogsOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// An app's part: initialize, send one log, print the result. Run it with -Dtest=SendLogExample (see README).
@RunWith(RobolectricTestRunner.class)
public class SendLogExample {
    @Test
    public void sendOneLog() throws Exception {
        // logs.key and logs.url must be set, because SmartGrowLogsOptions refuses null for both.
        SmartGrowLogs.INSTANCE.initialize(RuntimeEnvironment.getApplication(), new SmartGrowLogsOptions(
                System.getProperty("logs.key"), System.getProperty("logs.url"), false, true, false, 5000));
        // The level defaults to info and is upper-cased to match the enum name, so logs.level=warn
        // picks WARN; an unknown name makes valueOf throw. logs.message must be set, because
        // LogEntry refuses a null message.
        LogEntry entry = new LogEntry(LogLevel.valueOf(System.getProperty("logs.level", "info").toUpperCase(Locale.ROOT)),
                System.getProperty("logs.message"), null, "SendLogExample", null, null);
        // runBlocking drives the suspend sendLog from plain Java, and the lambda passes its
        // Continuation straight through.
        LogResult result = (LogResult) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, c) -> SmartGrowLogs.INSTANCE.sendLog(entry, c));
        System.out.println("LogResult(success=" + result.isSuccess() + ", logId=" + result.getLogId() + ", error="
                + result.getError() + ")");
    }
}
