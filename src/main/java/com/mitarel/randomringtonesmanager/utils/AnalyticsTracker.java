package com.mitarel.randomringtonesmanager.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.analytics.a_2;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Every label sent is prefixed with debugPrefix. That prefix is set the first time getTracker()
 * runs and is an empty string in non-debug builds.
 */
public class AnalyticsTracker {
    static com.google.android.gms.analytics.d tracker;
    private static final String TAG = "b";

    private static String debugPrefix;

    public static void trackFragment(Context context, String fragName) {
        // An empty name is reported as an error event instead of a screen view.
        if (TextUtils.isEmpty(fragName)) {
            trackError(context, "Unknown Class", "Empty fragName in trackFragView");
            return;
        }
        // post analytics
        com.google.android.gms.analytics.d t = getTracker(context);
        t.a(fragName);
        t.a(new com.google.android.gms.analytics.b.c().a());
        Log.i(TAG, "trackEvent: " + debugPrefix + " " + fragName);
    }

    /**
     * Creates the tracker and debugPrefix once, on first use. Every send path calls this before
     * reading debugPrefix.
     */
    private static com.google.android.gms.analytics.d getTracker(Context context) {
        if (tracker == null) {
            tracker = a_2.a(context).a("UA-00000000-0");
            tracker.a(true);
        }
        if (debugPrefix == null) {
            debugPrefix = DebugUtils.isDebugBuild()
                    ? "Debug: " : "";
        }
        return tracker;
    }

    public static void trackDialogEvent(Context context, String dialogName, String result) {
        com.google.android.gms.analytics.d t = getTracker(context);
        Log.i(TAG, "trackEvent: " + debugPrefix + " " + dialogName + " " + result);
        t.a(new com.google.android.gms.analytics.b.a()
                .a(debugPrefix + "RRM Pro Dialog Nag Event")
                .b(debugPrefix + dialogName + ": " + result)
                .a());
    }

    public static void trackEvent(Context context, String category, String action) {
        // Events with an empty action or category are dropped without a report.
        if (TextUtils.isEmpty(action)) {
            return;
        }
        if (TextUtils.isEmpty(category)) {
            return;
        }
        com.google.android.gms.analytics.d t = getTracker(context);
        Log.i(TAG, "trackEvent: " + debugPrefix + " " + category + " " + action);
        t.a(new com.google.android.gms.analytics.b.a()
                .a(debugPrefix + category)
                .b(debugPrefix + action)
                .a());
    }

    /**
     * Counts calls and reports the count at most once per 24 hours. The reporting call resets the
     * count and is not counted itself. For example, 5 calls within the day are reported as 5 by
     * the first call after 24 hours have passed.
     */
    public static void trackDailyUsage(Context context) {
        long lastDailyAnalytics = AppPreferences.getLastDailyAnalytics(context);
        long now = new Date().getTime();
        // check 24 hours
        if (now - lastDailyAnalytics > TimeUnit.HOURS.toMillis(24)) {
            // report analytics
            int dailyCount = AppPreferences.getDailyCount(context);

            if (dailyCount > 0) {
                trackEventWithValue(context, "Daily Usage", "Daily Count", dailyCount);
            }
            else {
                trackEventWithValue(context, "Daily Usage", "No Daily Usage", dailyCount);
            }
            // reset count
            AppPreferences.resetDailyCount(context);
            // set new date
            AppPreferences.setLastDailyAnalytics(context, now);
        }
        else {
            // increment count
            AppPreferences.incrementDailyCount(context);
        }
    }

    public static void trackEventWithValue(Context context, String category, String action, long value) {
        com.google.android.gms.analytics.d t = getTracker(context);
        Log.i(TAG, "trackEvent: " + debugPrefix + " " + category + " " + action + " " + value);
        t.a(new com.google.android.gms.analytics.b.a()
                .a(debugPrefix + category)
                .b(debugPrefix + action)
                .a(value)
                .a());
    }

    /**
     * The class name goes into the third field and the error text into the second.
     */
    public static void trackError(Context context, String className, String error) {
        com.google.android.gms.analytics.d t = getTracker(context);
        Log.i(TAG, "trackEvent: " + debugPrefix + " " + className + " " + error);
        t.a(new com.google.android.gms.analytics.b.a()
                .a(debugPrefix + "Error")
                .b(debugPrefix + error)
                .c(className)
                .a());
    }

    /**
     * getSimpleName() is empty for anonymous classes, so their views are sent with an empty name.
     */
    public static void trackClassView(Context context, Class clazz) {
        com.google.android.gms.analytics.d t = getTracker(context);
        t.a(clazz.getSimpleName());
        t.a(new com.google.android.gms.analytics.b.c().a());
    }
}
