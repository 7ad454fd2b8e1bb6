/*
 * Immutable record of one log to send. Level and message are required and are checked non-null
 * when it is built; stack trace, source, user id and metadata may be null. SendLogTask reads it
 * through the getters, sends the level as its lowercase value, and turns the metadata into JSON.
 */
package model;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class LogEntry {
    private final LogLevel level;
    private final String message;
    private final String stackTrace;
    private final String source;
    private final String userId;
    /**
     * The map is stored as passed and is not copied, so later changes by the caller show up at
     * send time.
     */
    private final Map<String, Object> metadata;

    public LogEntry(LogLevel level, String message, String stackTrace, String source, String userId,
            Map<String, Object> metadata) {
        Intrinsics.checkNotNullParameter(level, "level");
        Intrinsics.checkNotNullParameter(message, "message");
        this.level = level;
        this.message = message;
        this.stackTrace = stackTrace;
        this.source = source;
        this.userId = userId;
        this.metadata = metadata;
    }

    public final LogLevel getLevel() {
        return this.level;
    }

    public final String getMessage() {
        return this.message;
    }

    public final String getStackTrace() {
        return this.stackTrace;
    }

    public final String getSource() {
        return this.source;
    }

    public final String getUserId() {
        return this.userId;
    }

    public final Map<String, Object> getMetadata() {
        return this.metadata;
    }
}
