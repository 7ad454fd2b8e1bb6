/*
 * Log severities, each carrying the lowercase string sent as the level field; for example, ERROR
 * sends "error".
 */
package model;

public enum LogLevel {
    DEBUG("debug"),
    INFO("info"),
    WARN("warn"),
    ERROR("error"),
    FATAL("fatal");

    private final String value;

    LogLevel(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }
}
