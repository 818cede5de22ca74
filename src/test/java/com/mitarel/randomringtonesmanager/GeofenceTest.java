/*
 * Exercises the geofence screen, the transition service and the application's geofence
 * registration for a user without Pro. openScreen and the two transition helpers are
 * package-private statics so that GeofenceProTest can reuse them. enterEvent builds the intent
 * extras the service reads. deliverTransition starts the service, waits for it to stop itself,
 * then drains the main looper so work it posted back is visible. The screen tests cover the
 * fine-location request, the help and Pro-only dialogs, and a recreate; the rest cover an error
 * event and onConnected when the client is not connected.
 */
package com.mitarel.randomringtonesmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.mitarel.randomringtonesmanager.geofencing.GeofenceTransitionsIntentService;
import com.mitarel.randomringtonesmanager.model.RRMPlaylist;
import com.mitarel.randomringtonesmanager.utils.AppPreferences;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Geofences: the geofence screen and its dialogs, transitions, registering at connect (free user). */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    /**
     * The cast is needed because onConnected is called on RRMApplication, not on a plain
     * Application.
     */
    private final RRMApplication app = (RRMApplication) RuntimeEnvironment.getApplication();

    /**
     * Opens the screen for the current default ringtone playlist and runs create through resume.
     * It then drains the main looper, so work the screen posts while starting has run before the
     * caller looks at it.
     */
    static GeoFenceActivity openScreen(Context context) {
        RRMPlaylist playlist = AppPreferences.getDefaultPlaylist(context, RRMPlaylist.PACKAGENAME_RINGTONE);
        GeoFenceActivity activity = Robolectric.buildActivity(GeoFenceActivity.class,
                GeoFenceActivity.createIntent(context, playlist)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Delivers the intent Play services sends for a transition (or an error) to the service. */
    static void deliverTransition(Intent event) throws InterruptedException {
        // Hands the event to the service as a started command, with flags 0 and start id 1.
        ServiceController<GeofenceTransitionsIntentService> service =
                Robolectric.buildService(GeofenceTransitionsIntentService.class, event).create().startCommand(0, 1);
        // The service finishes asynchronously, so this polls every 10 ms for up to 6000 rounds
        // (about 60 seconds) until it has stopped itself.
        for (int i = 0; i < 6000 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
        // Fails here rather than letting later assertions run against a service that never
        // finished.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Drains what the service posted to the main thread, such as broadcasts, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The enter event as Play services builds it: each triggering fence as its parcelled bytes. */
    static Intent enterEvent(Context context, String requestId) {
        // Uses the same centre and 100 m radius as the stored fence, and enter as its only
        // transition type.
        Geofence fence = new Geofence.Builder().setRequestId(requestId)
                .setCircularRegion(51.5, -0.12, 100f).setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
        // Each fence is written to a Parcel and its marshalled bytes are kept, because the fence
        // list extra carries byte arrays; the parcel is recycled once the bytes are copied.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) fence).writeToParcel(parcel, 0);
        ArrayList<byte[]> fences = new ArrayList<>();
        fences.add(parcel.marshall());
        parcel.recycle();
        // The triggering location is placed at the fence's centre.
        Location location = new Location("fused");
        location.setLatitude(51.5);
        location.setLongitude(-0.12);
        // The three extras carry the transition type, the list of triggering fences and the
        // location, under the keys the service reads its event from.
        return new Intent(context, GeofenceTransitionsIntentService.class)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location);
    }

    @Test
    public void screenAsksForFineLocationAndClosesWhenRefused() {
        GeoFenceActivity activity = openScreen(app);
        // No permission is granted in this test, so opening the screen triggers a fine-location
        // request.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // The screen stays open while the request is pending.
        assertFalse(activity.isFinishing());

        // Answering with a denial makes the activity finish.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helpExplainsGeofencingAndVolumeControlAsksAFreeUserToGoPro() {
        // Granted so the screen stays open and its menu can be used.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GeoFenceActivity activity = openScreen(app);

        shadowOf(activity).clickMenuItem(R.id.menu_geofencing_help);
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.geofence_whatisgeofencing), shadowOf(help).getTitle().toString());
        assertEquals(app.getString(R.string.geofence_whatisgeofencing_message), shadowOf(help).getMessage().toString());

        // No purchase is seeded in this class, so the volume item shows the Pro-only dialog, with
        // the volume feature's name and description in its message.
        shadowOf(activity).clickMenuItem(R.id.menu_volume);
        AlertDialog pro = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.rrmpro_only_title), shadowOf(pro).getTitle().toString());
        assertEquals(app.getString(R.string.rrmpro_only_message, app.getString(R.string.volume_control_featurename_and_desc)),
                shadowOf(pro).getMessage().toString());
    }

    @Test
    public void theScreenSurvivesARotationWithTheOtherPlaylistsLoaded() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Built by hand rather than through openScreen so the controller is kept for recreate.
        ActivityController<GeoFenceActivity> c = Robolectric.buildActivity(GeoFenceActivity.class,
                GeoFenceActivity.createIntent(app, AppPreferences.getDefaultPlaylist(app, RRMPlaylist.PACKAGENAME_RINGTONE))).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Destroys and rebuilds the activity as a configuration change would; the looper is
        // drained before and after so each instance gets its loaded playlists.
        c.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The rebuilt screen must not have finished itself.
        assertFalse(c.get().isFinishing());
    }

    @Test
    public void anErrorEventIsLoggedAndChangesNothing() throws Exception {
        // The intent carries only the error extra, with no transition, fence list or location.
        deliverTransition(new Intent(app, GeofenceTransitionsIntentService.class)
                .putExtra("gms_error_code", GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GeofenceTransitionsIntentService");
        // The service's last log line under its tag is the status code's name, and no notification
        // is posted.
        assertEquals("GEOFENCE_NOT_AVAILABLE", logs.get(logs.size() - 1).msg);
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());
    }

    @Test
    public void noGeofenceIsAddedWhileTheClientIsNotConnected() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A ringtone playlist row with a stored fence, inserted straight through the provider so
        // the application has a geofence to register.
        ContentValues fenced = new ContentValues();
        fenced.put(RRMPlaylist.COL_NAME, "Home");
        fenced.put(RRMPlaylist.COL_TONES, "");
        fenced.put(RRMPlaylist.COL_GEOFENCE_REQUESTID, RRMPlaylist.PACKAGENAME_RINGTONE + ",3");
        fenced.put(RRMPlaylist.COL_GEOFENCE_LAT_LNG, "51.5,-0.12,100.0");
        fenced.put(RRMPlaylist.COL_PLAYLIST_APP_PACKAGENAME, RRMPlaylist.PACKAGENAME_RINGTONE);
        app.getContentResolver().insert(RRMPlaylist.getContentUri(), fenced);

        // The client calls back onConnected; by the time the worker runs it is not connected (as here).
        List<Throwable> crashes = new ArrayList<>();
        // Exceptions on background threads do not fail the test by themselves, so a default
        // handler collects them; the previous handler is restored in finally so later tests are
        // unaffected.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            // Snapshot of the live threads, taken so threads started by onConnected can be told
            // apart afterwards.
            Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
            app.onConnected(null);
            // Waits up to 5 s for each new thread carrying Java's default "Thread-" name prefix,
            // meaning a thread created without a name.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(t) && t.getName().startsWith("Thread-")) {
                    t.join(5000);
                }
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // Comparing against an empty list prints any collected throwables in the failure message.
        assertEquals(new ArrayList<Throwable>(), crashes);
        // Instead of crashing, the worker logs that geofences cannot be registered.
        assertTrue(ShadowLog.getLogsForTag("RRMApplication").stream()
                .anyMatch(l -> l.msg.startsWith("Cannot register geofences")));
    }
}
