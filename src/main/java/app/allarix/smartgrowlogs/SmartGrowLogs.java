/*
 * Records fatal crashes and main-thread stalls on Android, then sends them on a later launch
 * through a native send call that returns a JSON response. initialize stores the key, base URL,
 * device details and a weak application context in static fields. It can then install a default
 * uncaught-exception handler and start a watchdog thread. Both write a single pending report as
 * JSON into shared preferences. Each initialize also queues flushPendingReport on a single daemon
 * thread, which sends that report and then keeps or drops it using a retry counter.
 */
package app.allarix.smartgrowlogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import internal.DeviceInfo;
import internal.DeviceInfoCollector;
import internal.SendLogTask;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.ExceptionsKt;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;

import model.LogEntry;
import model.LogLevel;
import model.LogResult;
import model.SmartGrowLogsOptions;

public final class SmartGrowLogs {
    /**
     * Set by initialize only after every other configuration field. While it is false, capture and
     * flush methods return early and checkInitialized throws.
     */
    public static boolean initialized;
    public static String apiKey;
    public static String baseUrl;
    public static boolean debugEnabled;
    public static DeviceInfo deviceInfo;
    /**
     * Holds the application context weakly. Once it is cleared, getPreferences returns null and
     * captures or flushes are silently skipped.
     */
    public static WeakReference<Context> appContextRef;
    public static boolean anrWatchdogEnabled;
    /**
     * The handler that was in place before installUncaughtHandler ran. handleUncaughtException
     * forwards every crash to it, so the earlier crash behaviour still runs.
     */
    public static Thread.UncaughtExceptionHandler previousUncaughtHandler;
    public static boolean uncaughtHandlerInstalled;
    public static Thread anrThread;
    /**
     * Written by the watchdog thread and by onHeartbeat on the main thread, hence volatile. While
     * it is true, further captures are blocked until the main thread answers a heartbeat again.
     */
    public static volatile boolean anrCaptureInProgress;
    public static final SmartGrowLogs INSTANCE = new SmartGrowLogs();
    public static boolean autoCaptureEnabled = true;
    /**
     * The default is 5000 ms. initialize raises any configured value below 1000 to 1000, so 300
     * becomes 1000.
     */
    public static long anrTimeoutMs = 5000L;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Only onHeartbeat on the main thread increments this counter. The watchdog compares its value
     * before and after each sleep.
     */
    public static final AtomicLong heartbeatCounter = new AtomicLong(0L);
    /**
     * A single thread runs flushes one at a time in the order they were submitted, so two
     * initialize calls cannot send the same report concurrently.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(SmartGrowLogs::newFlushThread);
    public static final Gson json = new Gson();

    static {
        // A load failure is only logged, so the class still loads and the Java-side configuration
        // keeps working.
        try {
            System.loadLibrary("allarix_logs");
        } catch (UnsatisfiedLinkError e) {
            Log.e("SmartGrowLogs", "Failed to load native library: " + e.getMessage());
        }
    }

    /**
     * Returns null for a missing key or a JSON null. Any other element goes through getAsString,
     * and parseResponse turns an exception from it into a failed result.
     */
    public static final String readResponseString(JsonObject response, String key) {
        JsonElement element = response.get(key);
        if (element == null) {
            return null;
        }
        if (element.isJsonNull()) {
            return null;
        }
        return element.getAsString();
    }

    /**
     * Bit 4 of mask substitutes the default mechanism name and bit 8 substitutes an empty metadata
     * map. handleUncaughtException passes 12 (4 | 8), so both defaults apply and its null
     * arguments are never used.
     */
    public static void captureUncaughtReport$default(SmartGrowLogs logs, Thread thread, Throwable throwable,
            String mechanism, Map additionalMetadata, int mask, Object marker) {
        logs.captureUncaughtReport(thread, throwable,
                (mask & 4) != 0 ? "Thread.setDefaultUncaughtExceptionHandler" : mechanism,
                (mask & 8) != 0 ? MapsKt.emptyMap() : additionalMetadata);
    }

    /**
     * Static bridges that let code outside this class call the instance members and read the
     * configuration fields.
     */
    public static final void access$checkInitialized(SmartGrowLogs logs) {
        logs.checkInitialized();
    }

    public static final String access$getApiKey() {
        return apiKey;
    }

    public static final String access$getBaseUrl() {
        return baseUrl;
    }

    public static final DeviceInfo access$getDeviceInfo() {
        return deviceInfo;
    }

    public static final void access$logDebug(SmartGrowLogs logs, String message) {
        logs.logDebug(message);
    }

    public static final LogResult access$parseResponse(SmartGrowLogs logs, String responseJson) {
        return logs.parseResponse(responseJson);
    }

    public static final String access$send(SmartGrowLogs logs, String baseUrl, String apiKey, String level,
            String message, String stackTrace, String source, String userId, String metadata, String deviceName,
            String deviceId, String deviceModel, String osName, String osVersion, String appVersion) {
        return logs.send(baseUrl, apiKey, level, message, stackTrace, source, userId, metadata, deviceName, deviceId,
                deviceModel, osName, osVersion, appVersion);
    }

    /**
     * A daemon thread, so a slow flush never keeps the process alive. The fixed name identifies it
     * in thread dumps.
     */
    public static final Thread newFlushThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "SmartGrowLogs-Flush");
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Applied to the stored report, where a missing or null level or message is replaced with a
     * default by flushPendingReport.
     */
    public static final String readPayloadString(JsonObject payload, String key) {
        JsonElement element = payload.get(key);
        if (element == null) {
            return null;
        }
        if (element.isJsonNull()) {
            return null;
        }
        return element.getAsString();
    }

    /**
     * The task queued on the executor by initialize.
     */
    public static final void runPendingReportFlush() {
        INSTANCE.flushPendingReport();
    }

    /**
     * Implemented in the native library loaded above. Its JSON reply is passed to parseResponse,
     * and its fourteen positional strings must be supplied in exactly this order.
     */
    private final native String send(String baseUrl, String apiKey, String level, String message, String stackTrace,
            String source, String userId, String metadata, String deviceName, String deviceId, String deviceModel,
            String osName, String osVersion, String appVersion);

    // Posts a heartbeat to the main thread and records an ANR report when it is not processed within the timeout.
    public static final void runAnrWatchdog() {
        // Each pass reads the counter, posts a heartbeat and sleeps one timeout. For example, if
        // the counter is 7 and the main thread runs onHeartbeat within 5000 ms, it reads 8
        // afterwards and nothing is recorded. If it still reads 7, the main thread was blocked for
        // the whole interval.
        while (!Thread.currentThread().isInterrupted()) {
            long previousHeartbeatValue = heartbeatCounter.get();
            mainHandler.post(SmartGrowLogs::onHeartbeat);
            try {
                Thread.sleep(anrTimeoutMs);
            } catch (InterruptedException e) {
                // The sleep cleared the interrupt flag, so it is set again before the thread
                // exits.
                Thread.currentThread().interrupt();
                return;
            }
            // While uninitialized or disabled, the loop keeps posting heartbeats but never records
            // anything.
            if (initialized && autoCaptureEnabled) {
                if (heartbeatCounter.get() != previousHeartbeatValue) {
                    // The main thread answered, so any earlier stall is over and a later one may
                    // be captured again.
                    anrCaptureInProgress = false;
                    continue;
                } else if (anrCaptureInProgress) {
                    continue;
                } else if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
                    INSTANCE.logDebug("Skipping ANR auto-capture while debugger is attached");
                    continue;
                } else {
                    // The flag is set before capturing, so a capture that throws is not retried on
                    // every interval of the same stall.
                    anrCaptureInProgress = true;
                    try {
                        INSTANCE.captureAnrReport(anrTimeoutMs);
                    } catch (Exception captureError) {
                        Log.e("SmartGrowLogs", "Failed to auto-capture ANR", captureError);
                    }
                }
            }
        }
    }

    /**
     * Runs on the main thread through mainHandler. Clearing the flag here marks the end of any
     * stall.
     */
    public static final void onHeartbeat() {
        heartbeatCounter.incrementAndGet();
        anrCaptureInProgress = false;
    }

    /**
     * Installed as the default handler. Capture failures, including the NullPointerException from
     * a null argument, are only logged, and the finally block passes the crash to the previous
     * handler in every case.
     */
    public static final void handleUncaughtException(Thread t, Throwable e) {
        try {
            Intrinsics.checkNotNull(t);
            Intrinsics.checkNotNull(e);
            captureUncaughtReport$default(INSTANCE, t, e, null, null, 12, null);
        } catch (Exception captureError) {
            Log.e("SmartGrowLogs", "Failed to auto-capture uncaught exception", captureError);
        } finally {
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler = previousUncaughtHandler;
            if (uncaughtExceptionHandler != null) {
                uncaughtExceptionHandler.uncaughtException(t, e);
            }
        }
    }

    /**
     * Takes the main thread's stack as it is while blocked and overwrites any pending report. It
     * uses apply rather than commit because the process is still running.
     */
    public final void captureAnrReport(long timeoutMs) {
        if (!initialized || !autoCaptureEnabled) {
            return;
        }
        Thread mainThread = Looper.getMainLooper().getThread();
        Intrinsics.checkNotNullExpressionValue(mainThread, "getThread(...)");
        // The array size must match the eight entries filled below.
        Pair[] pairs = new Pair[8];
        pairs[0] = TuplesKt.to("level", LogLevel.FATAL.getValue());
        pairs[1] = TuplesKt.to("message", "Application Not Responding detected (> " + timeoutMs + "ms)");
        StackTraceElement[] stackTrace = mainThread.getStackTrace();
        Intrinsics.checkNotNullExpressionValue(stackTrace, "getStackTrace(...)");
        pairs[2] = TuplesKt.to("stack_trace",
                ArraysKt.joinToString(stackTrace, "\n", "", "", -1, "...", null));
        pairs[3] = TuplesKt.to("source", "auto_capture");
        pairs[4] = TuplesKt.to("mechanism", "ANRWatchdog");
        // Stored as a number, so the JSON holds, for example, "timeout_ms":5000 rather than a
        // string.
        pairs[5] = TuplesKt.to("timeout_ms", timeoutMs);
        pairs[6] = TuplesKt.to("thread_name", mainThread.getName());
        pairs[7] = TuplesKt.to("thread_state", mainThread.getState().name());
        String payloadJson = json.toJson(MapsKt.mapOf(pairs));
        SharedPreferences preferences = getPreferences();
        // With no context the report is built but then dropped.
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pending_auto_capture_report", payloadJson);
        editor.remove("pending_auto_capture_retry_count");
        editor.apply();
    }

    /**
     * Builds the crash report from the throwable and the thread it was thrown on. If the exception
     * has no message, the report uses a fixed fallback text.
     */
    public final void captureUncaughtReport(Thread thread, Throwable throwable, String mechanism,
            Map<String, String> additionalMetadata) {
        if (!initialized || !autoCaptureEnabled) {
            return;
        }
        String message = throwable.getMessage();
        Map map = MapsKt.mutableMapOf(TuplesKt.to("level", LogLevel.FATAL.getValue()),
                TuplesKt.to("message", message != null ? message : "Uncaught exception"),
                TuplesKt.to("stack_trace", ExceptionsKt.stackTraceToString(throwable)),
                TuplesKt.to("source", "auto_capture"), TuplesKt.to("mechanism", mechanism),
                TuplesKt.to("thread_name", thread.getName()),
                TuplesKt.to("exception_type", throwable.getClass().getName()));
        // This runs after the base entries, so a key such as "source" in additionalMetadata
        // replaces the base value.
        map.putAll(additionalMetadata);
        String payloadJson = json.toJson(map);
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pending_auto_capture_report", payloadJson);
        // A fresh report starts with no failed sends behind it.
        editor.remove("pending_auto_capture_retry_count");
        // Written synchronously: the previous handler usually ends the process right after this.
        editor.commit();
    }

    /**
     * Suspending entry point: withContext runs SendLogTask on the IO dispatcher and resumes the
     * caller's continuation with its result.
     */
    public final Object sendLog(LogEntry entry, Continuation continuation) {
        return BuildersKt.withContext(Dispatchers.getIO(), new SendLogTask(entry, null), continuation);
    }

    /**
     * The capture methods and flushPendingReport share this one preferences file. It returns null
     * before initialize or after the context is collected.
     */
    public final SharedPreferences getPreferences() {
        WeakReference<Context> reference = appContextRef;
        if (reference != null) {
            Context context = reference.get();
            if (context != null) {
                return context.getSharedPreferences("smartgrowlogs_auto_capture", Context.MODE_PRIVATE);
            }
        }
        return null;
    }

    public final void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("SmartGrowLogs not initialized. Call SmartGrowLogs.initialize() first.");
        }
    }

    // Sends the report stored by a previous launch; failed attempts are retried up to three times.
    public final void flushPendingReport() {
        // The counter read here is 0 when absent, which is the state right after a fresh capture
        // removes it.
        if (!initialized) {
            return;
        }
        SharedPreferences prefs = getPreferences();
        if (prefs == null) {
            return;
        }
        String pendingReport = prefs.getString("pending_auto_capture_report", null);
        if (pendingReport == null) {
            return;
        }
        int retryCount = prefs.getInt("pending_auto_capture_retry_count", 0);
        // After three recorded failures, the report and its counter are deleted without a fourth
        // send.
        if (retryCount >= 3) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("pending_auto_capture_report");
            editor.remove("pending_auto_capture_retry_count");
            editor.apply();
            logDebug("Discarding pending Android auto-capture report after 3 failed attempts");
            return;
        }
        JsonObject payload = null;
        // A parse exception leaves payload null, which is handled below the same way as a null
        // result.
        try {
            payload = json.fromJson(pendingReport, JsonObject.class);
        } catch (Exception e) {
            // an unreadable payload is discarded below
        }
        if (payload == null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("pending_auto_capture_report");
            editor.remove("pending_auto_capture_retry_count");
            editor.apply();
            logDebug("Discarding pending Android auto-capture report: payload could not be parsed");
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // Removed before sending; on failure the original string is written back below, along with
        // the raised retry count, unless a newer report was captured meanwhile.
        editor.remove("pending_auto_capture_report");
        editor.apply();
        // Working on a copy keeps payload unchanged for the field reads below. The metadata sent
        // is every stored field plus delivery_mechanism, as one JSON string.
        JsonObject metadata = payload.deepCopy();
        metadata.addProperty("delivery_mechanism", "next_launch_recovery");
        // The fields are copied into locals so the values checked for null are the same ones
        // passed to send.
        String currentBaseUrl = baseUrl;
        if (currentBaseUrl == null) {
            return;
        }
        String currentApiKey = apiKey;
        if (currentApiKey == null) {
            return;
        }
        // All six device arguments are null when no device info was collected.
        DeviceInfo currentDeviceInfo = deviceInfo;
        LogResult result;
        try {
            String storedLevel = readPayloadString(payload, "level");
            String level = storedLevel == null ? LogLevel.FATAL.getValue() : storedLevel;
            String storedMessage = readPayloadString(payload, "message");
            // Source and user id are always passed as null. The stored source instead travels
            // inside the metadata JSON.
            result = parseResponse(send(currentBaseUrl, currentApiKey, level,
                    storedMessage == null ? "Recovered auto-captured event from previous launch" : storedMessage,
                    readPayloadString(payload, "stack_trace"), null, null, metadata.toString(),
                    currentDeviceInfo != null ? currentDeviceInfo.deviceName : null,
                    currentDeviceInfo != null ? currentDeviceInfo.deviceId : null,
                    currentDeviceInfo != null ? Build.MODEL : null,
                    currentDeviceInfo != null ? "Android" : null,
                    currentDeviceInfo != null ? Build.VERSION.RELEASE : null,
                    currentDeviceInfo != null ? currentDeviceInfo.appVersion : null));
        } catch (Exception e) {
            Log.e("SmartGrowLogs", "Failed to flush pending Android auto-capture report", e);
            // A thrown exception becomes a failed result, so it takes the same retry path as a
            // rejected send.
            result = new LogResult(false, null, e.getMessage(), null, 10, null);
        }
        // The report was already removed before sending, so only the counter needs clearing.
        if (result.isSuccess()) {
            SharedPreferences.Editor successEditor = prefs.edit();
            successEditor.remove("pending_auto_capture_retry_count");
            successEditor.apply();
            logDebug("Recovered pending Android auto-capture report from previous launch");
            return;
        }
        // A report captured while this one was being sent is newer; it stays, with its own count.
        if (prefs.contains("pending_auto_capture_report")) {
            return;
        }
        // The original string is written back with the count raised. For example, a stored count
        // of 1 becomes 2 and the log shows "(2/3)". A third failure stores 3, and the next flush
        // discards the report.
        SharedPreferences.Editor retryEditor = prefs.edit();
        retryEditor.putString("pending_auto_capture_report", pendingReport);
        int nextRetryCount = retryCount + 1;
        retryEditor.putInt("pending_auto_capture_retry_count", nextRetryCount);
        retryEditor.apply();
        logDebug("Failed to flush pending Android auto-capture report; will retry on next launch (" + nextRetryCount
                + "/3)");
    }

    public final void initialize(Context context, SmartGrowLogsOptions options) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(options, "options");
        if (StringsKt.isBlank(options.getApiKey())) {
            throw new IllegalArgumentException("API key is required");
        }
        if (StringsKt.isBlank(options.getBaseUrl())) {
            throw new IllegalArgumentException("Base URL is required");
        }
        apiKey = options.getApiKey();
        String configuredBaseUrl = options.getBaseUrl();
        // Ensures exactly one trailing slash is present, so "v1" becomes "v1/" and "v1/" is left
        // as it is.
        baseUrl = StringsKt.endsWith(configuredBaseUrl, "/", false) ? configuredBaseUrl : configuredBaseUrl + "/";
        debugEnabled = options.getDebug();
        autoCaptureEnabled = options.getAutoCaptureEnabled();
        anrWatchdogEnabled = options.getAnrWatchdogEnabled();
        // Values below 1000 are raised to 1000, as described on the field.
        anrTimeoutMs = RangesKt.coerceAtLeast(options.getAnrTimeoutMs(), 1000L);
        // Only the application context is kept, never the caller's possibly short-lived context.
        appContextRef = new WeakReference<>(context.getApplicationContext());
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        deviceInfo = DeviceInfoCollector.collect(applicationContext);
        // Set before the handler and watchdog start, because both check it before recording
        // anything.
        initialized = true;
        if (autoCaptureEnabled) {
            installUncaughtHandler();
            if (anrWatchdogEnabled) {
                startAnrWatchdog();
            }
        }
        // Queued on every call, so the disk and native work run off the caller's thread.
        executor.execute(SmartGrowLogs::runPendingReportFlush);
        logDebug("Smart Grow Logs initialized");
        logDebug("Base URL: " + baseUrl);
        logDebug("Device: " + (deviceInfo != null ? deviceInfo.deviceName : null) + ", "
                + (deviceInfo != null ? "Android" : null) + ' ' + (deviceInfo != null ? Build.VERSION.RELEASE : null));
    }

    /**
     * The synchronized alive check means repeated calls leave a single watchdog thread running.
     */
    public final synchronized void startAnrWatchdog() {
        Thread thread = anrThread;
        if (thread != null && thread.isAlive()) {
            return;
        }
        anrThread = new Thread(SmartGrowLogs::runAnrWatchdog, "SmartGrowLogs-ANR");
        anrThread.setDaemon(true);
        anrThread.start();
        logDebug("Android ANR watchdog enabled (" + anrTimeoutMs + "ms)");
    }

    public final void installUncaughtHandler() {
        // Without this guard, a second call would store this class's own handler as the previous
        // handler, and handleUncaughtException would then forward to itself without end.
        if (uncaughtHandlerInstalled) {
            return;
        }
        previousUncaughtHandler = Thread.getDefaultUncaughtExceptionHandler();
        uncaughtHandlerInstalled = true;
        Thread.setDefaultUncaughtExceptionHandler(SmartGrowLogs::handleUncaughtException);
        logDebug("Android auto-capture enabled");
    }

    public final void logDebug(String message) {
        if (debugEnabled) {
            Log.d("SmartGrowLogs", message);
        }
    }

    /**
     * A missing or null "success" counts as false, and the id prefers "log_id", falling back to
     * "id". Null or malformed input, or any exception here, yields a failed result whose error
     * carries the exception message.
     */
    public final LogResult parseResponse(String responseJson) {
        try {
            JsonObject response = json.fromJson(responseJson, JsonObject.class);
            JsonElement successElement = response.get("success");
            boolean success = successElement != null && !successElement.isJsonNull() ? successElement.getAsBoolean()
                    : false;
            String logId = readResponseString(response, "log_id");
            String id = logId == null ? readResponseString(response, "id") : logId;
            String error = readResponseString(response, "error");
            return new LogResult(success, id, error, null, 8, null);
        } catch (Exception e) {
            return new LogResult(false, null, "Failed to parse response: " + e.getMessage(), null, 10, null);
        }
    }
}
