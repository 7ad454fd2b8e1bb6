/*
 * Robolectric tests of SmartGrowLogs.initialize alone, with auto-capture and the watchdog off.
 * initialize stores the key, a base URL ending in one slash, the ANR timeout and the device info
 * read from the Robolectric environment. A blank key or URL is refused with
 * IllegalArgumentException. No server runs, and port 9 is only stored, because nothing is sent.
 */
package app.allarix.smartgrowlogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.provider.Settings;

import model.SmartGrowLogsOptions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @After
    public void reset() throws Exception {
        // Waits for executor work queued by initialize before clearing the flag, so each test
        // starts uninitialized.
        SmartGrowLogs.executor.submit(() -> {}).get();
        SmartGrowLogs.initialized = false;
    }

    private void initialize(String apiKey, String baseUrl, long anrTimeoutMs) {
        SmartGrowLogs.INSTANCE.initialize(context,
                new SmartGrowLogsOptions(apiKey, baseUrl, false, false, false, anrTimeoutMs));
    }

    @Test
    public void initializeKeepsSettingsAndCollectsDeviceInfo() {
        // Seeds Robolectric's secure settings and package info, so DeviceInfoCollector.collect
        // reads known values.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "2.5";
        initialize("key-1", "http://127.0.0.1:9", 10);
        assertTrue(SmartGrowLogs.initialized);
        assertEquals("key-1", SmartGrowLogs.apiKey);
        // A trailing slash is added when the URL lacks one.
        assertEquals("http://127.0.0.1:9/", SmartGrowLogs.baseUrl);
        // A 10 ms timeout is raised to 1000 ms.
        assertEquals(1000L, SmartGrowLogs.anrTimeoutMs);
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, SmartGrowLogs.deviceInfo.deviceName);
        assertEquals("device-1", SmartGrowLogs.deviceInfo.deviceId);
        assertEquals("2.5", SmartGrowLogs.deviceInfo.appVersion);
    }

    @Test
    public void blankKeyOrUrlIsRefusedAndSlashIsNotDoubled() {
        // A key made only of whitespace counts as blank, not just the empty string.
        assertEquals("API key is required",
                assertThrows(IllegalArgumentException.class, () -> initialize(" ", "http://127.0.0.1:9/", 5000))
                        .getMessage());
        assertEquals("Base URL is required",
                assertThrows(IllegalArgumentException.class, () -> initialize("key-1", "", 5000)).getMessage());
        initialize("key-1", "http://127.0.0.1:9/", 2500);
        // A URL that already ends in a slash keeps exactly one.
        assertEquals("http://127.0.0.1:9/", SmartGrowLogs.baseUrl);
        assertEquals(2500L, SmartGrowLogs.anrTimeoutMs);
    }
}
