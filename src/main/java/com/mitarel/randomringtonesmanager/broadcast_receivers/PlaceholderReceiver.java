/*
 * Accepts broadcasts without acting on them: onReceive has an empty body, so any broadcast
 * delivered here is dropped with no work done.
 */
package com.mitarel.randomringtonesmanager.broadcast_receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PlaceholderReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "PlaceholderReceiver";

    /**
     * Intentionally ignores every broadcast it receives
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Do nothing
    }
}
