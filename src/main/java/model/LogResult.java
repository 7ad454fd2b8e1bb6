/*
 * Outcome of one send, as parsed from the server's reply: a success flag, the log id on success
 * and an error text on failure.
 */
package model;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class LogResult {
    private final boolean success;
    private final String logId;
    private final String error;
    private final String timestamp;

    public LogResult(boolean success, String logId, String error, String timestamp) {
        this.success = success;
        this.logId = logId;
        this.error = error;
        this.timestamp = timestamp;
    }

    // Bit 2 of the mask defaults logId and bit 8 the timestamp, both to null.
    public LogResult(boolean success, String logId, String error, String timestamp, int mask,
            DefaultConstructorMarker marker) {
        // Example: mask 10 sets bits 2 and 8, so logId and timestamp are both null whatever was
        // passed; mask 0 keeps every argument.
        this(success, (mask & 2) != 0 ? null : logId, error, (mask & 8) != 0 ? null : timestamp);
    }

    public final boolean isSuccess() {
        return this.success;
    }

    public final String getLogId() {
        return this.logId;
    }

    public final String getError() {
        return this.error;
    }
}
