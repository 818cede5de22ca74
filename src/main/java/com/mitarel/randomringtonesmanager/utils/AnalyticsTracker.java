/*
 * Sends screen views and events to Google Analytics through one lazily built Tracker held in a
 * static field, and writes a Logcat line for most hits. Hits go through getTracker, which creates
 * the tracker and the debugPrefix on first use; the prefix is then put in front of each category
 * and action. trackDailyUsage keeps a counter and a timestamp in AppPreferences and reports the
 * counter at most once per 24 hours before resetting it.
 */
package com.mitarel.randomringtonesmanager.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class AnalyticsTracker {
    /**
     * Shared by all callers; getTracker creates it once and never replaces it.
     */
    static com.google.android.gms.analytics.Tracker tracker;
    private static final String TAG = "AnalyticsTracker";

    /**
     * Null until the first getTracker call; each method here that reads it calls getTracker first.
     */
    private static String debugPrefix;

    public static void trackFragment(Context context, String fragName) {
        // A null or empty name is reported through trackError instead of a screen view.
        if (TextUtils.isEmpty(fragName)) {
            trackError(context, "Unknown Class", "Empty fragName in trackFragView");
            return;
        }
        // post analytics
        com.google.android.gms.analytics.Tracker t = getTracker(context);
        // The screen name is set on the shared tracker, so it stays set for later hits until
        // another screen call replaces it.
        t.setScreenName(fragName);
        t.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        Log.i(TAG, "trackEvent: " + debugPrefix + " " + fragName);
    }

    private static com.google.android.gms.analytics.Tracker getTracker(Context context) {
        if (tracker == null) {
            // Exception reporting is switched on once, when the tracker is first created.
            tracker = GoogleAnalytics.getInstance(context).newTracker("UA-00000000-0");
            tracker.enableExceptionReporting(true);
        }
        if (debugPrefix == null) {
            // Computed once; since isDebugBuild returns false, the prefix is empty and categories
            // and actions go out unchanged.
            debugPrefix = DebugUtils.isDebugBuild()
                    ? "Debug: " : "";
        }
        return tracker;
    }

    public static void trackDialogEvent(Context context, String dialogName, String result) {
        com.google.android.gms.analytics.Tracker t = getTracker(context);
        Log.i(TAG, "trackEvent: " + debugPrefix + " " + dialogName + " " + result);
        // All dialog events share one fixed category, and the dialog name and button result are
        // joined into the action, e.g. name "X" with result "Not Yet" gives action "X: Not Yet".
        t.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                .setCategory(debugPrefix + "RRM Pro Dialog Nag Event")
                .setAction(debugPrefix + dialogName + ": " + result)
                .build());
    }

    public static void trackEvent(Context context, String category, String action) {
        // A null or empty action or category drops the event silently, without a log line and
        // without touching the tracker.
        if (TextUtils.isEmpty(action)) {
            return;
        }
        if (TextUtils.isEmpty(category)) {
            return;
        }
        com.google.android.gms.analytics.Tracker t = getTracker(context);
        Log.i(TAG, "trackEvent: " + debugPrefix + " " + category + " " + action);
        t.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                .setCategory(debugPrefix + category)
                .setAction(debugPrefix + action)
                .build());
    }

    /**
     * Counts calls and reports the count once a day: if the last report was 25 hours ago, the
     * count is sent, reset to zero and the current time stored; if it was 3 hours ago, the count
     * only goes up by one. The call that triggers a report is not counted itself.
     */
    public static void trackDailyUsage(Context context) {
        long lastDailyAnalytics = AppPreferences.getLastDailyAnalytics(context);
        long now = new Date().getTime();
        // check 24 hours
        if (now - lastDailyAnalytics > TimeUnit.HOURS.toMillis(24)) {
            // report analytics
            int dailyCount = AppPreferences.getDailyCount(context);

            // A count of zero or less is sent under a separate action, still carrying the count as
            // its value.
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
        com.google.android.gms.analytics.Tracker t = getTracker(context);
        Log.i(TAG, "trackEvent: " + debugPrefix + " " + category + " " + action + " " + value);
        t.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                .setCategory(debugPrefix + category)
                .setAction(debugPrefix + action)
                .setValue(value)
                .build());
    }

    /**
     * Errors share the category "Error"; the message becomes the action and the class name becomes
     * the label.
     */
    public static void trackError(Context context, String className, String error) {
        com.google.android.gms.analytics.Tracker t = getTracker(context);
        Log.i(TAG, "trackEvent: " + debugPrefix + " " + className + " " + error);
        t.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                .setCategory(debugPrefix + "Error")
                .setAction(debugPrefix + error)
                .setLabel(className)
                .build());
    }

    /**
     * Uses the class's simple name as the screen name; unlike trackFragment there is no empty
     * check and no log line, and a null clazz throws a NullPointerException.
     */
    public static void trackClassView(Context context, Class clazz) {
        com.google.android.gms.analytics.Tracker t = getTracker(context);
        t.setScreenName(clazz.getSimpleName());
        t.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }
}
