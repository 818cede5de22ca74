/*
 * Checks geofence behaviour when the billing stub reports the Pro product as owned. The purchase
 * is seeded once before any test and cleared after the last one. Each test first drains the main
 * looper, so isPaid reads as true before anything else runs. One test drives the volume dialog on
 * the geofence screen. The other two build a silent playlist with a stored fence through
 * fencedSilentHome, push an enter event through GeofenceTest's helpers, and then check the default
 * playlist, the ringtone, the notification, the ringer mode and the local broadcast.
 */
package com.mitarel.randomringtonesmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.android.vending.billing.IInAppBillingService;
import com.mitarel.randomringtonesmanager.model.RRMPlaylist;
import com.mitarel.randomringtonesmanager.model.RRRingtone;
import com.mitarel.randomringtonesmanager.testing.BillingTestApp;
import com.mitarel.randomringtonesmanager.testing.TestMedia;
import com.mitarel.randomringtonesmanager.utils.AppPreferences;
import com.mitarel.randomringtonesmanager.utils.BillingUtils;
import java.util.ArrayList;
import java.util.List;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Geofences for a Pro user: the volume dialog, and a transition that applies the volume. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BillingTestApp.class)
public class GeofenceProTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by fencedSilentHome and read afterwards for its id and request id; it stays null in
     * tests that do not call that helper.
     */
    private RRMPlaylist home;

    @BeforeClass
    public static void ownPro() {
        // Static, so the owned purchase holds for every test in the class; it lives on the stub
        // class and must be undone in clearPro.
        IInAppBillingService.Stub.setOwnedForTest("rrm_pro",
                "{\"productId\":\"rrm_pro\",\"purchaseState\":0}", "sig");
    }

    @AfterClass
    public static void clearPro() {
        // Removes the static owned state so test classes that run later in the same process see no
        // purchase.
        IInAppBillingService.Stub.clearOwnedForTest();
    }

    @Before
    public void billingAnswered() {
        // Runs work queued on the main thread, so a billing answer posted there is handled before
        // isPaid is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BillingUtils.getInstance().isPaid());
    }

    @Test
    public void volumeDialogSetsSilentVibrateOrAPercentage() {
        // Granted up front so the screen does not stop at the fine-location request that
        // GeofenceTest shows it makes.
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GeoFenceActivity activity = GeofenceTest.openScreen(app);

        // With Pro owned, the volume item opens the volume dialog instead of the Pro-only prompt a
        // free user gets.
        shadowOf(activity).clickMenuItem(R.id.menu_volume);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.volume_control), shadowOf(dialog).getTitle().toString());
        SeekBar slider = dialog.findViewById(R.id.geofence_volume_dialog_seekbar);
        TextView description = dialog.findViewById(R.id.geofence_volume_icondescription);
        // The slider starts disabled and is enabled only by ticking the checked text view below.
        assertFalse(slider.isEnabled());

        dialog.findViewById(R.id.geofence_volume_checkedtextview).performClick();
        assertTrue(slider.isEnabled());
        // The description follows each progress change: 40 shows the percentage string filled with
        // "40", while 3 shows the vibrate text and 0 the silent text instead of a percentage.
        slider.setProgress(40);
        assertEquals(app.getString(R.string.dialog_geofence_percentvolume, "40"), description.getText().toString());
        slider.setProgress(3);
        assertEquals(app.getString(R.string.dialog_geofence_vibrate), description.getText().toString());
        slider.setProgress(0);
        assertEquals(app.getString(R.string.dialog_geofence_silent), description.getText().toString());
    }

    @Test
    public void enteringAFenceMakesItsPlaylistActive() throws Exception {
        // Returns the tone's media uri, needed later to check that it became the system ringtone.
        Uri media = fencedSilentHome();
        List<Intent> playlistSet = new ArrayList<>();
        // Registered before the transition, so the playlist-set broadcast sent while the service
        // handles the event is caught; every such intent is collected so the count can be checked.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                playlistSet.add(intent);
            }
        }, new IntentFilter("com.mitarel.randomringtonesmanager.onPlaylistSet"));

        // Uses the same request id that was stored with home's fence, so the service can match the
        // triggering fence back to this playlist.
        GeofenceTest.deliverTransition(GeofenceTest.enterEvent(app, home.generateGeofenceRequestId()));

        // The enter made home the default ringtone playlist, and its only tone became the system
        // ringtone.
        assertEquals(home.id, AppPreferences.getDefaultPlaylist(app, RRMPlaylist.PACKAGENAME_RINGTONE).id);
        assertEquals(media, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(app.getString(R.string.geofence_playlist_active_title, "Home"),
                shadowOf(posted.get(0)).getContentTitle().toString());
        // The playlist's SILENT volume setting shows up as the silent ringer mode.
        assertEquals(AudioManager.RINGER_MODE_SILENT,
                ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getRingerMode());
        assertEquals(1, playlistSet.size());
        assertEquals("Home", ((RRMPlaylist) playlistSet.get(0).getSerializableExtra("playlist")).name);
    }

    @Test
    public void aFenceAppliesItsVolumeWithGeofenceNotificationsOff() throws Exception {
        fencedSilentHome();
        // Turns the geofence notification preference off directly in the preferences file, using a
        // synchronous commit so the value is written before the service runs.
        app.getSharedPreferences("rrm_prefs", Context.MODE_PRIVATE).edit().putBoolean("rrmshouldshowgeofencenotification", false).commit();
        GeofenceTest.deliverTransition(GeofenceTest.enterEvent(app, home.generateGeofenceRequestId()));

        // No notification is posted, yet the ringer still goes silent, so applying the volume does
        // not depend on the notification setting.
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());
        assertEquals(AudioManager.RINGER_MODE_SILENT,
                ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getRingerMode());
    }

    /** A silent "Home" ringtone playlist with one tone and a geofence; returns the tone's row. */
    private Uri fencedSilentHome() throws Exception {
        TestMedia.register();
        Uri media = TestMedia.addAudio(app, "external", app.getExternalFilesDir("tones"), "Home Tune", true, false, false);
        // The tone is parsed from the new media row and added to the tone table before the
        // playlist refers to it.
        RRRingtone tone = RRRingtone.parseFromUri(app, media);
        RRRingtone.modifyTable(tone, app, RRMPlaylist.PlaylistModificationMode.ADD);
        home = new RRMPlaylist(RRMPlaylist.PACKAGENAME_RINGTONE, RRMPlaylist.APPNAME_RINGTONE);
        home.name = "Home";
        home.mTonesList.add(tone);
        home.setVolume(RRMPlaylist.VolumeSetting.SILENT);
        // Inserted before the fence columns are written, because the update below selects the row
        // by home.id.
        RRMPlaylist.insertIntoDb(home, app);
        ContentValues fence = new ContentValues();
        fence.put(RRMPlaylist.COL_GEOFENCE_REQUESTID, home.generateGeofenceRequestId());
        // The location string uses the same centre (51.5, -0.12) and radius (100) as the circular
        // region that enterEvent builds.
        fence.put(RRMPlaylist.COL_GEOFENCE_LAT_LNG, "51.5,-0.12,100.0");
        // The fence columns are written with a separate provider update on the existing row, not
        // through insertIntoDb.
        app.getContentResolver().update(RRMPlaylist.getContentUri(), fence, "_id=?", new String[] {"" + home.id});
        return media;
    }
}
