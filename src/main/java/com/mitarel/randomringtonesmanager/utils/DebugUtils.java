/*
 * Gathers developer helpers: toasts that are moved onto the main thread when needed, snackbars
 * that skip a null view, one shared stopwatch logged to Logcat, and the isDebugBuild switch that
 * AnalyticsTracker and BillingUtils read. Because isDebugBuild returns false, showDebugToast shows
 * nothing.
 */
package com.mitarel.randomringtonesmanager.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import java.util.Date;

public class DebugUtils {
    private static final String TAG = "DebugUtils";

    /**
     * Set at class load, so stopTimer without an earlier startTimer measures from then.
     */
    static Date timerStart = new Date();
    /**
     * One shared start time and name: starting a second timer before stopping the first overwrites
     * the first.
     */
    static String lastTimerName;

    public static void showDebugToast(final Context context, final String message) {
        // don't do anything for production builds
        if (!isDebugBuild()) {
            return;
        }

        // On the main thread the toast is shown directly; from any other thread it is posted to
        // the main looper and made there.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
        else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    public static void showToast(final Context context, final String message) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
        else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    public static void showSnackbar(View view, String message) {
        Log.d(TAG, "Production Snackbar: " + message);

        // A null view produces only the log line, not a snackbar.
        if (view != null) {
            Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
        }
    }

    public static void showLongSnackbar(View view, String message) {
        Log.d(TAG, "Production Snackbar: " + message);
        if (view != null) {
            Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
        }
    }

    public static void startTimer(String name) {
        Log.d(TAG, "startTimer " + name);
        timerStart = new Date();
        lastTimerName = name;
    }

    public static void stopTimer() {
        Date now = new Date();

        // Elapsed time since the last startTimer; a start at 5000 ms and a stop at 6250 ms logs
        // 1250 ms.
        long millis = now.getTime() - timerStart.getTime();

        Log.d(TAG, lastTimerName + " timer: " + millis + " ms");

        // Only the name is cleared; the start time stays, so a second stopTimer measures from the
        // same start again and logs an empty name.
        lastTimerName = "";
    }
    /**
     * Returns false, so every debug-only branch in these helpers stays off.
     */
    public static boolean isDebugBuild() {
        return false;
    }
}
