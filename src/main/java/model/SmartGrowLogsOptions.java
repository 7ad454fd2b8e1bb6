/*
 * Immutable settings handed to SmartGrowLogs.initialize: API key, base URL, debug logging,
 * automatic crash capture, and the ANR watchdog switch and timeout. Only a null key or URL is
 * refused here. A blank key or URL is refused by initialize, which also makes the URL end in a
 * single slash.
 */
package model;

import kotlin.jvm.internal.Intrinsics;

public final class SmartGrowLogsOptions {
    private final String apiKey;
    private final String baseUrl;
    private final boolean debug;
    private final boolean autoCaptureEnabled;
    private final boolean anrWatchdogEnabled;
    /**
     * This value is stored as given. InitializeTest shows initialize keeping 2500 as 2500 but
     * storing 1000 for 10, so small values are raised there.
     */
    private final long anrTimeoutMs;

    public SmartGrowLogsOptions(String apiKey, String baseUrl, boolean debug, boolean autoCaptureEnabled,
            boolean anrWatchdogEnabled, long anrTimeoutMs) {
        Intrinsics.checkNotNullParameter(apiKey, "apiKey");
        Intrinsics.checkNotNullParameter(baseUrl, "baseUrl");
        this.apiKey = apiKey;
        this.baseUrl = baseUrl;
        this.debug = debug;
        this.autoCaptureEnabled = autoCaptureEnabled;
        this.anrWatchdogEnabled = anrWatchdogEnabled;
        this.anrTimeoutMs = anrTimeoutMs;
    }

    public final String getApiKey() {
        return this.apiKey;
    }

    public final String getBaseUrl() {
        return this.baseUrl;
    }

    public final boolean getDebug() {
        return this.debug;
    }

    public final boolean getAutoCaptureEnabled() {
        return this.autoCaptureEnabled;
    }

    public final boolean getAnrWatchdogEnabled() {
        return this.anrWatchdogEnabled;
    }

    public final long getAnrTimeoutMs() {
        return this.anrTimeoutMs;
    }
}
