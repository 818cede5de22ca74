/*
 * Reacts to any broadcast it receives by showing a debug toast and then sending a broadcast with
 * the RRMBroadcast.ACTION action, which RRMBroadcast handles by starting the service when it is
 * enabled.
 */
package com.mitarel.randomringtonesmanager.broadcast_receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mitarel.randomringtonesmanager.utils.alive.RRMBroadcast;
import com.mitarel.randomringtonesmanager.utils.DebugUtils;

public class BootCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        DebugUtils.showDebugToast(context, "RRM BootCompleteReceiver!");
        Intent broadcastIntent = new Intent(RRMBroadcast.ACTION);   //без конкретного класса - т.к. сам система будет выбирать broadcastReceiver
        context.sendBroadcast(broadcastIntent);
    }
}
