/*
 * Declares a started-only service; because onBind returns null, no client can bind to it.
 */
package com.mitarel.randomringtonesmanager.utils.alive;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by RRMBroadcast when the service preference is on; it binds to nothing.
 */
public class RRMService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
