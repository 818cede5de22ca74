/*
 * Answers whether the app currently holds the location, phone-state and system-settings-write
 * permissions. Each answer is read fresh from the system on every call, so nothing is cached
 * between calls.
 */
package com.mitarel.randomringtonesmanager.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

public class PermissionChecks {

    /**
     * Only fine location counts, so a grant of coarse location alone returns false.
     */
    public static boolean hasLocationPermission(final Context context) {
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasWriteSettingsPermission(final Context context) {
        // Before API 23 WRITE_SETTINGS is granted at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(context);
        }
        return true;
    }

    /**
     * Gives the same answer as hasWriteSettingsPermission, to which it delegates.
     */
    public static boolean canWriteSettings(final Context context) {
        return hasWriteSettingsPermission(context);
    }

    public static boolean hasPhoneStatePermission(final Context context) {
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }
}
