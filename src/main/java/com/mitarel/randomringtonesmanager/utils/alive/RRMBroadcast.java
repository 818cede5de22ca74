/*
 * Starts RRMService when a broadcast arrives, but only if AppPreferences reports the service as
 * enabled.
 */
package com.mitarel.randomringtonesmanager.utils.alive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mitarel.randomringtonesmanager.utils.AppPreferences;

public class RRMBroadcast extends BroadcastReceiver {
    /**
     * The simple class name serves as both the broadcast action and the log tag.
     */
    public final static String ACTION = RRMBroadcast.class.getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.e(ACTION, "onReceive");
        if (AppPreferences.isServiceEnabled(context)) {
            context.startService(new Intent(context.getApplicationContext(), RRMService.class));
        }
    }
}
