/*
 * Maps a geofencing status code to readable text for messages, delegating entirely to
 * GeofenceStatusCodes.getStatusCodeString with no lookup of its own.
 */
package com.mitarel.randomringtonesmanager.geofencing;

import android.content.Context;

import com.google.android.gms.location.GeofenceStatusCodes;

public class GeofenceErrorMessages {

    public static String getErrorString(final Context context, final int errorCode) {
        return GeofenceStatusCodes.getStatusCodeString(errorCode);
    }
}
