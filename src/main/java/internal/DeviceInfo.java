/*
 * Immutable holder for the device name, device id and app version that SendLogTask adds to each
 * log when present.
 */
package internal;

public final class DeviceInfo {
    public final String deviceName;
    public final String deviceId;
    public final String appVersion;

    public DeviceInfo(String deviceName, String deviceId, String appVersion) {
        this.deviceName = deviceName;
        this.deviceId = deviceId;
        this.appVersion = appVersion;
    }
}
