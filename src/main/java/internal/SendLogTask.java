/*
 * Runs one send of a LogEntry as a coroutine body. It gathers the entry's fields, the stored
 * DeviceInfo, and the build's model and OS release, then passes them to SmartGrowLogs.send and
 * turns the raw reply into a LogResult with parseResponse. The body never suspends, so label stays
 * 0 and invokeSuspend runs straight through in one call. invoke always runs a fresh copy made by
 * create.
 */
package internal;

import android.os.Build;

import app.allarix.smartgrowlogs.SmartGrowLogs;

import java.util.Map;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import model.LogEntry;
import model.LogResult;

// The block of SmartGrowLogs.sendLog, run by withContext on Dispatchers.IO.
public final class SendLogTask extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super LogResult>, Object> {
    public final LogEntry entry;
    /**
     * Only 0 is accepted, because the body has a single step; any other value makes invokeSuspend
     * throw.
     */
    public int label;

    public SendLogTask(LogEntry entry, Continuation<? super SendLogTask> continuation) {
        super(2, (Continuation) continuation);
        this.entry = entry;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        if (this.label != 0) {
            throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        // Rethrows when the coroutine was resumed with a failure instead of starting the body.
        ResultKt.throwOnFailure(result);
        SmartGrowLogs logs = SmartGrowLogs.INSTANCE;
        // This check runs before any network call, so an uninitialized SmartGrowLogs fails here
        // with the IllegalStateException that SendLogTest expects.
        SmartGrowLogs.access$checkInitialized(logs);
        DeviceInfo deviceInfo = SmartGrowLogs.access$getDeviceInfo();
        Map<String, Object> metadata = this.entry.getMetadata();
        // Metadata becomes one JSON string through the shared json instance. A null map, or a null
        // DeviceInfo, passes null for those fields. The device model and OS release are read from
        // Build at send time, not from DeviceInfo.
        String response = SmartGrowLogs.access$send(logs, SmartGrowLogs.access$getBaseUrl(),
                SmartGrowLogs.access$getApiKey(), this.entry.getLevel().getValue(), this.entry.getMessage(),
                this.entry.getStackTrace(), this.entry.getSource(), this.entry.getUserId(),
                metadata != null ? SmartGrowLogs.json.toJson(metadata) : null,
                deviceInfo != null ? deviceInfo.deviceName : null, deviceInfo != null ? deviceInfo.deviceId : null,
                Build.MODEL, "Android", Build.VERSION.RELEASE, deviceInfo != null ? deviceInfo.appVersion : null);
        SmartGrowLogs.access$logDebug(logs, "Log response: " + response);
        return SmartGrowLogs.access$parseResponse(logs, response);
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        // Only entry is copied; the new instance starts with label 0, so it can run from the
        // start.
        return (Continuation) new SendLogTask(this.entry, (Continuation) completion);
    }

    @Override
    public final Object invoke(CoroutineScope scope, Continuation<? super LogResult> continuation) {
        return ((SendLogTask) (Continuation) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
    }
}
