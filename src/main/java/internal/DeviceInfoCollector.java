/*
 * Builds a DeviceInfo from the running device and app. The name joins manufacturer and model with
 * one space, the id is the secure Android ID setting, and the version comes from this package's
 * info.
 */
package internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import kotlin.jvm.internal.Intrinsics;

public final class DeviceInfoCollector {
    public static final DeviceInfo collect(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        String appVersion;
        // If the package info lookup fails, appVersion is left null and collect still returns a
        // DeviceInfo.
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = null;
        }
        return new DeviceInfo(Build.MANUFACTURER + ' ' + Build.MODEL,
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), appVersion);
    }
}
