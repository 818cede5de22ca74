/*
 * Holds the action strings and extra keys of the app's in-process broadcasts. The four
 * Intent-returning methods only build the Intent and leave delivery to the caller, while the send
 * methods build and deliver theirs through LocalBroadcastManager at once. The strings appear only
 * as literals here, so a receiver has to repeat each action and key exactly.
 */
package com.mitarel.randomringtonesmanager.utils;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.Status;
import com.mitarel.randomringtonesmanager.model.RRMPlaylist;
import com.mitarel.randomringtonesmanager.model.RRRingtone;

/**
 * Builds and sends the app's local broadcasts.
 */
public class BroadcastUtils {
    private static final String TAG = "BroadcastUtils";

    /**
     * The playlist and the changed flag travel as extras on an Intent that is returned unsent.
     */
    public static Intent playlistSetIntent(RRMPlaylist playlist, boolean playlistChanged) {
        Log.d(TAG, "onPlaylistSet " + playlist);

        Intent intent = new Intent("com.mitarel.randomringtonesmanager.onPlaylistSet");
        intent.putExtra("playlist", playlist);
        intent.putExtra("plchanged", playlistChanged);

        return intent;
    }

    public static Intent playlistDeletedIntent(RRMPlaylist playlist) {
        Log.d(TAG, "onPlaylistDeleted " + playlist);

        Intent intent = new Intent("com.mitarel.randomringtonesmanager.onplaylistdeleted");
        intent.putExtra("deleted_playlist", playlist);
        return intent;
    }

    public static Intent playlistChangedIntent(RRMPlaylist playlist, Context context) {
        Log.d(TAG, "onPlaylistChanged " + playlist);

        // The playlist's state is refreshed before the Intent is built, so calling this has that
        // side effect even if the Intent is never sent; RingtoneScanTask builds it directly inside
        // sendBroadcast.
        RingtoneUtils.refreshPlaylistState(playlist, context);

        Intent intent = new Intent("com.mitarel.randomringtonesmanager.onplaylistchanged");
        intent.putExtra("changed_playlist", playlist);

        return intent;
    }

    /**
     * Carries no extras; the action alone reports that a file was deleted.
     */
    public static Intent fileDeletedIntent() {
        Log.d(TAG, "onFileDeleted");
        return new Intent("com.mitarel.randomringtonesmanager.onfiledeleted");
    }

    public static void sendGeofenceStatus(Context context, Status status, boolean success) {
        // Unlike the playlist actions, this action and the purchase action have no package prefix,
        // so receivers must register for these short names exactly.
        Intent data = new Intent("geofencestatus");
        data.putExtra("geofencestatusstatus", status);
        data.putExtra("geofencestatussuccess", success);
        Log.d(TAG, "GeofenceRegistrationStatusBroadcast. Success: " + success);
        LocalBroadcastManager.getInstance(context).sendBroadcast(data);
    }

    public static void sendPurchaseSuccess(Context context, String sku) {
        Intent data = new Intent("rrmpurchasesuccess");
        data.putExtra("purchasesku", sku);
        Log.d(TAG, "sendPurchaseSuccessBroadcast: " + sku);
        LocalBroadcastManager.getInstance(context).sendBroadcast(data);
    }

    public static void sendNotificationReceived(Context context) {
        // Shares its action with sendNotificationWithPlaylist but adds no extras, so receivers of
        // that action must cope with both extras being absent.
        Intent intent = new Intent("ACTION_NOTIFICATION_RECEIVED");

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendNotificationWithPlaylist(Context context, Notification notification, RRMPlaylist playlist) {
        // Same action as sendNotificationReceived; this variant attaches the notification and the
        // active playlist.
        Intent intent = new Intent("ACTION_NOTIFICATION_RECEIVED");
        intent.putExtra("KEY_NOTIFICATION_NOTIFICATION", notification);
        intent.putExtra("KEY_ACTIVE_PLAYLIST", playlist);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendAllPlaylistsDeleted(Context context, int deletedTotal) {
        // Only the number of deleted playlists is sent; no playlist travels with it.
        Intent intent = new Intent("allpldele");
        intent.putExtra("deletedtotal", deletedTotal);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendPermissionGranted(Context context, String permission) {
        Intent intent = new Intent("ACTION_PERMISSION_GRANTED");
        intent.putExtra("KEY_PERMISSION", permission);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendDefaultRingtoneChanged(Context context) {
        Intent intent = new Intent("ACTION_DEFAULT_SYSTEM_RINGTONE_CHANGED");

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendShouldDisableViews(Context context, boolean disable, int position) {
        Intent intent = new Intent("ACTION_SHOULD_DISABLE_VIEWS");
        intent.putExtra("KEY_SHOULD_DISABLE_VIEWS", disable);
        intent.putExtra("KEY_SHOULD_DISABLE_VIEWS_POSITION", position);


        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The played ringtone and the playlist it came from go out together; nothing here checks them
     * for null.
     */
    public static void sendNotificationPlayed(Context context, RRRingtone ringtone, RRMPlaylist activePlaylist) {
        Intent intent = new Intent("ACTION_RRM_NOTIFICATION_PLAYED");
        intent.putExtra("KEY_NOTIFICATION_PLAYED_RINGTONE", ringtone);
        intent.putExtra("KEY_NOTIFICATION_PLAYED_PLAYLIST", activePlaylist);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Carries no extras; the action alone reports that the notification listener connected.
     */
    public static void sendListenerConnected(Context context) {
        Intent intent = new Intent("ACTION_NOTIFICATION_LISTENER_CONNECTED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
