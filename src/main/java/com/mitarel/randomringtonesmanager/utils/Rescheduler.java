/*
 * Re-sends the app's keep-alive broadcast on demand, so that its receiver decides again whether
 * the background service should run.
 */
package com.mitarel.randomringtonesmanager.utils;

import android.content.Context;
import android.content.Intent;

import com.mitarel.randomringtonesmanager.utils.alive.RRMBroadcast;

public class Rescheduler {

    /**
     * Sends the same relay as BootCompleteReceiver, so RRMBroadcast starts RRMService again when
     * the service preference is on.
     */
    public static void reschedule(final Context context) {
        context.sendBroadcast(new Intent(RRMBroadcast.ACTION));
    }
}
