// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), a crash reporting library that
// no registry serves. It has only the member the app calls and writes each exception to the log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        // Only logged; the real library keeps a non-fatal report to upload.
        Log.e(TAG, "logException", throwable);
    }
}
