// Stand-in for the Google Analytics Tracker (com.google.android.gms.analytics.Tracker), which no
// registry serves. send() completes a hit map with the tracker's id and screen name and logs it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final String trackingId;
    private String screenName;
    private boolean exceptionReporting;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * When first enabled, an uncaught exception is logged as an exception hit before it is passed
     * on to the handler that was there before.
     */
    public void enableExceptionReporting(boolean enable) {
        // Turning reporting off leaves this handler installed and only stops the hit, where the
        // real tracker puts the previous default handler back.
        if (enable && !exceptionReporting) {
            final Thread.UncaughtExceptionHandler previous =
                    Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable e) {
                    if (exceptionReporting) {
                        Map<String, String> hit = new HashMap<>();
                        hit.put("&t", "exception");
                        hit.put("&exd", thread.getName() + ": " + e);
                        hit.put("&exf", "1");
                        send(hit);
                    }
                    if (previous != null) {
                        previous.uncaughtException(thread, e);
                    }
                }
            });
        }
        exceptionReporting = enable;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&tid", trackingId);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        Log.i(GoogleAnalytics.TAG, "hit: " + hit);
    }
}
