/*
 * Handles geofence transition intents from Play services location: each triggering geofence's
 * request id is parsed into a playlist, which is saved as its package's default, refreshed and
 * announced by local broadcast. Playlists whose saved default actually changed are then gathered
 * into one notification, shown only if the user preference allows it, and their volume setting is
 * applied. Errors and transitions other than enter or exit are only logged. IntentService runs
 * onHandleIntent on its own worker thread, one intent at a time.
 */
package com.mitarel.randomringtonesmanager.geofencing;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.mitarel.randomringtonesmanager.R;
import com.mitarel.randomringtonesmanager.activities.MainActivity;
import com.mitarel.randomringtonesmanager.model.RRMPlaylist;
import com.mitarel.randomringtonesmanager.model.RRMPlaylist.VolumeSetting;
import com.mitarel.randomringtonesmanager.utils.Links;
import com.mitarel.randomringtonesmanager.utils.BroadcastUtils;
import com.mitarel.randomringtonesmanager.utils.AppPreferences;
import com.mitarel.randomringtonesmanager.utils.RingtoneUtils;

import java.util.ArrayList;
import java.util.List;

public class GeofenceTransitionsIntentService extends IntentService {

    protected static final String TAG = "GeofenceTransitionsIntentService";

    public GeofenceTransitionsIntentService() {
        // The tag doubles as the IntentService worker thread name.
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // An errored event is logged and dropped, so no playlist or volume change happens.
        if (geofencingEvent.hasError()) {
            String errorMessage = GeofenceErrorMessages.getErrorString(this, geofencingEvent.getErrorCode());
            Log.e(TAG, errorMessage);
            return;
        }

        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Any other transition type, such as dwell, is rejected here, so applyPlaylist only ever
        // sees enter or exit from this caller.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER
                || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

            String result = applyPlaylist(this,
                    geofenceTransition,
                    geofencingEvent.getTriggeringGeofences());
            Log.i(TAG, result);
        } else {
            Log.e(TAG, getString(R.string.geofence_transition_invalid_type,
                    geofenceTransition));
        }
    }

    private String applyPlaylist(Context context, int transition, List<Geofence> triggeringGeofences) {
        switch (transition) {
            // This only logs; the rest runs the same for both.
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                Log.d(TAG, "Geofence entered!");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                Log.d(TAG, "Geofence exited!");
                break;
            default:
                Log.e(TAG, "Unknown geofence transition: " + transition);

        }

        ArrayList<String> triggeringRequestIds = new ArrayList<>();
        ArrayList<RRMPlaylist> activePlaylists = new ArrayList<>();

        // Every request id is collected for the returned log line, even ids that map to no
        // playlist.
        for (Geofence geofence : triggeringGeofences) {
            triggeringRequestIds.add(geofence.getRequestId());
            String requestId = geofence.getRequestId();

            // A null result means no stored playlist matches this request id, and that geofence is
            // then skipped.
            RRMPlaylist activePlaylist = RRMPlaylist.parseFromGeofenceRequestId(context, requestId);
            if (activePlaylist != null) {
                activePlaylists.add(activePlaylist);
                Log.d(TAG, "Set active laylist! " + activePlaylist.name);
            } else {
                Log.e(TAG, "No playlist for " + requestId);
            }
        }

        // Nothing is notified or applied when no request id resolved to a playlist.
        if (activePlaylists.size() > 0) {
            VolumeSetting volumeSetting = VolumeSetting.DEVICE_DEFAULT;
            boolean activeDefaultPlaylist = false;
            int numPlaylists = 0;
            int notificationId = 0;
            int volumeValue = 0;
            String bigContentText = "";

            for (RRMPlaylist playlist : activePlaylists) {
                // handleTransition saves and broadcasts every playlist, but only those whose
                // default changed count toward the notification and volume.
                if (handleTransition(context, playlist)) {
                    // The last changed playlist with a non-default volume wins; for example, A at
                    // DEVICE_DEFAULT then B at SILENT leaves SILENT, which also suppresses the
                    // sound below.
                    if (playlist.getVolumeSetting() != VolumeSetting.DEVICE_DEFAULT)
                    {
                        volumeSetting = playlist.getVolumeSetting();
                        volumeValue = RRMPlaylist.getIntFromVolumeSetting(playlist.getVolumeSetting());
                    }
                    numPlaylists++;

                    // With a single changed playlist the id comes from its package name hash, so a
                    // later change for the same package replaces that notification.
                    notificationId = playlist.getPackageName().hashCode();

                    // The separator is added only from the second name on, so "Work" then "Home"
                    // gives "Work, Home".
                    bigContentText += (numPlaylists >= 2 ? ", " : "") + playlist.name;

                    activeDefaultPlaylist = true;
                }
            }

            String contentTitle;
            if (activeDefaultPlaylist ) {
                if (numPlaylists > 1) {
                    // More than 1 playlist found so use generic title and list playlist names in
                    // the content text
                    notificationId = 23;
                    // The multi-playlist notification always uses id 23, so it replaces the
                    // previous summary.
                    contentTitle = getString(R.string.geofence_playlists_active_title, numPlaylists);
                } else {
                    // Only one playlist found so use its name in the heading
                    contentTitle = getString(R.string.geofence_playlist_active_title,
                            bigContentText);
                    // The single name already sits in the title, so the body text is cleared
                    // rather than repeated.
                    bigContentText = "";
                }

                if (AppPreferences.shouldShowGeofenceNotification(context)) {

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(
                            this, "NOTIFICATION_CHANNEL_INFORMATION")
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                                    R.drawable.ic_launcher))
                            .setColor(Color.RED)
                            .setContentTitle(contentTitle)
                            .setContentText(bigContentText)
                            .setAutoCancel(true)
                            .setContentIntent(
                                    MainActivity.createLaunchPendingIntent(getApplicationContext()));

                    // Only a SILENT result mutes the notification; DEVICE_DEFAULT and other
                    // settings keep the default sound.
                    if (volumeSetting != VolumeSetting.SILENT) {
                        builder.setSound(Links.DEFAULT_NOTIFICATION_SOUND);
                    }

                    NotificationManager notificationManager = (NotificationManager)
                            getSystemService(Context.NOTIFICATION_SERVICE);

                    notificationManager.notify(
                            notificationId,
                            builder.build());
                }
                // Volume is applied even when the notification preference is off.
                RingtoneUtils.applyVolumeSetting(
                        this, volumeValue, volumeSetting);
            }
        }

        // The joined request ids are only used for the info log in onHandleIntent.
        return TextUtils.join(", ", triggeringRequestIds);
    }

    /**
     * Saves the playlist as its package's default, refreshes it and broadcasts it, returning true
     * only when this differs from the previously saved default.
     */
    public boolean handleTransition(Context context, RRMPlaylist playlist) {
        // The previous default must be read before saveDefaultPlaylist overwrites it, or the
        // comparison would always see the same playlist.
        RRMPlaylist previousPlaylist = AppPreferences.getDefaultPlaylist(
                context, playlist.getPackageName());
        AppPreferences.saveDefaultPlaylist(context, playlist);
        RingtoneUtils.refreshPlaylistState(playlist, context);

        LocalBroadcastManager.getInstance(context).sendBroadcast(
                BroadcastUtils.playlistSetIntent(playlist, true));

        // Equality follows RRMPlaylist.equals, so re-entering a fence whose playlist is already
        // the default returns false and produces no notification.
        return !previousPlaylist.equals(playlist);
    }
}
