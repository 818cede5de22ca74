/*
 * Robolectric tests that drive secondary screens through their views: the What's New pager with
 * its locked permissions page, the permissions page, Settings, SMS playlist migration and the
 * deprecation screen. Each test resets singletons, fakes the system side through shadows (app-op
 * mode, granted permissions, installed packages, default SMS package), clicks views and idles the
 * main looper so posted work runs before it asserts. grant first checks that the screen asked for
 * exactly one permission and only then feeds back a granted result, so every grant must follow the
 * click that made the request.
 */
package com.mitarel.randomringtonesmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import com.mitarel.randomringtonesmanager.activities.CrowdsourcedDeprecationActivity;
import com.mitarel.randomringtonesmanager.activities.MainActivity;
import com.mitarel.randomringtonesmanager.activities.PermissionsActivity;
import com.mitarel.randomringtonesmanager.activities.PermissionsActivity.RippleTarget;
import com.mitarel.randomringtonesmanager.activities.PlaylistGetterActivity;
import com.mitarel.randomringtonesmanager.activities.RRMProActivity;
import com.mitarel.randomringtonesmanager.activities.SettingsActivity;
import com.mitarel.randomringtonesmanager.activities.SmsRemovalActivity;
import com.mitarel.randomringtonesmanager.activities.SoundInspectorActivity;
import com.mitarel.randomringtonesmanager.model.RRMPlaylist;
import com.mitarel.randomringtonesmanager.newfeatures.WhatsNewActivity;
import com.mitarel.randomringtonesmanager.testing.Singletons;
import com.mitarel.randomringtonesmanager.utils.Links;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephony;

/** What's New, the permissions page, Settings, SMS migration and the deprecation screen. */
@RunWith(RobolectricTestRunner.class)
public class SecondaryScreensTest {
    /**
     * Robolectric's application context; the shadows that fake settings, app-ops and packages are
     * all reached through it.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void freshSingletons() throws Exception {
        // Runs before each test so singleton state from an earlier test does not carry into this
        // one.
        Singletons.reset();
    }

    /**
     * Runs every task already posted to the main looper; clicks and permission results post work
     * there, so assertions come after an idle.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether a horizontal drag across the pager is taken by it to turn the page. */
    private static boolean swipes(ViewPager pager) {
        // DOWN at x 300 then MOVE to x 100 is a 200-pixel leftward drag; the intercept call on the
        // MOVE returns true when the pager takes the drag to turn the page.
        pager.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0));
        boolean dragging = pager.onInterceptTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 100, 0));
        // The CANCEL ends the gesture, so the next call starts from a fresh touch sequence.
        pager.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_CANCEL, 100, 100, 0));
        return dragging;
    }

    /** A permission row shows granted with the check icon, missing with the error icon. */
    private static boolean shownGranted(Activity a, int rowId) {
        // The status icon is looked up inside the given row, because every row holds its own view
        // with this id.
        ImageView status = a.findViewById(rowId).findViewById(R.id.permission_statusicon);
        Drawable icon = status.getDrawable();
        // Robolectric records the resource a drawable was created from; any icon other than the
        // check circle counts as not granted.
        return shadowOf(icon).getCreatedFromResId() == R.drawable.ic_check_circle_white_24dp;
    }

    /** The user's answer on the system's "modify system settings" screen. */
    private void allowWriteSettings(boolean allowed) {
        // The AppOpsManager shadow stores the mode for this uid and package; MODE_ERRORED is a
        // refusal, so the screens see write-settings as not granted.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void grant(Activity a, int requestCode, String permission) {
        // Fails unless the last request asked for exactly this one permission, which ties the
        // result to the click that triggered it.
        assertArrayEquals(new String[] {permission}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // Granting in the shadow as well makes a later permission check agree with the result
        // delivered next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        // The request code has to match the one the screen used: callers pass 2 for location, 1
        // for storage and 25 for phone state.
        a.onRequestPermissionsResult(requestCode, new String[] {permission}, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
    }

    @Test
    public void whatsNewLocksThePermissionsPageUntilAGrantWarnsAndEndsOnThePlaylistCards() {
        // With write-settings refused and nothing else granted, the permissions page starts
        // locked.
        allowWriteSettings(false);
        WhatsNewActivity a = Robolectric.buildActivity(WhatsNewActivity.class).setup().get();
        idle();
        Button next = a.findViewById(R.id.shownewfeatures_next);
        ViewPager pager = a.findViewById(R.id.shownewfeatures_viewpager);
        // Next goes from page 0 to page 1, the permissions page.
        next.performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        // While no permission is granted, Next is disabled, reads enable_permissions, and a swipe
        // is refused.
        assertFalse(next.isEnabled());
        assertEquals(a.getString(R.string.enable_permissions), next.getText().toString());
        assertFalse(swipes(pager));

        // The location row requests ACCESS_FINE_LOCATION with request code 2; a single grant is
        // enough to unlock the page.
        a.findViewById(R.id.permission_location).performClick();
        grant(a, 2, Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(next.isEnabled());
        assertTrue(swipes(pager));
        idle();
        // Leaving with only some permissions granted still moves on, from page 1 to 2, and shows
        // the not-all-granted snackbar.
        next.performClick();
        idle();
        // snackbar_text is the Material library's id for the snackbar message view.
        assertEquals(a.getString(R.string.permissions_not_all_granted_warning),
                ((TextView) a.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        for (int i = 0; i < 3; i++) {
            next.performClick();
            idle();
        }
        // Pages 2 + 3 more clicks = 5, the last page, where Next reads finish.
        assertEquals(5, pager.getCurrentItem());
        assertEquals(a.getString(R.string.finish), next.getText().toString());
        next.performClick();
        // Finish only marks the activity as finishing; its views still take clicks, so the
        // playlist card is tested afterwards.
        assertTrue(a.isFinishing());

        // The card starts PlaylistGetterActivity with that playlist's download address as its
        // data.
        a.findViewById(R.id.navi_card_viewgroup).performClick();
        Intent getter = shadowOf(a).getNextStartedActivity();
        assertEquals(PlaylistGetterActivity.class.getName(), getter.getComponent().getClassName());
        assertEquals("http://downloads.example/playlists/Navi SMS.rrm", getter.getData().toString());
    }

    @Test
    public void aDragThatNoRowTakesDoesNotLeaveTheLockedPermissionsPage() {
        // The page stays locked here as well, since write-settings is refused.
        allowWriteSettings(false);
        WhatsNewActivity a = Robolectric.buildActivity(WhatsNewActivity.class).setup().get();
        idle();
        a.findViewById(R.id.shownewfeatures_next).performClick();
        idle();
        ViewPager pager = a.findViewById(R.id.shownewfeatures_viewpager);
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // The drag bypasses any row and goes straight to the pager's own onTouchEvent: DOWN at
            // x 300, MOVEs to 100 and -100, then UP at -300, all 10 ms apart.
            pager.onTouchEvent(MotionEvent.obtain(0, i * 10, actions[i], 300 - i * 200, 100, 0));
        }
        idle();
        // Even a full-length drag handled by the pager itself must leave it on page 1.
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void permissionsPageHighlightsTargetsRequestsOrOpensSettingsAndRefreshes() {
        allowWriteSettings(false);
        // The two RippleTarget values are passed in the intent and mark the rows to highlight.
        Intent intent = PermissionsActivity.createIntent(app, RippleTarget.WRITE_DEVICE_SETTINGS,
                RippleTarget.PHONE_STATE);
        ActivityController<PermissionsActivity> controller =
                Robolectric.buildActivity(PermissionsActivity.class, intent).create();
        PermissionsActivity a = controller.get();
        int[] rows = {R.id.permission_write_settings, R.id.permission_phone_state, R.id.permission_storage,
                R.id.permission_read_notifications, R.id.permission_sms_phone, R.id.permission_location};
        for (int row : rows) {
            // Nothing is granted yet, so every row, including the two targets, shows the error
            // icon.
            assertFalse(shownGranted(a, row));
            View background = a.findViewById(row);
            boolean target = row == R.id.permission_write_settings || row == R.id.permission_phone_state;
            boolean pressed = false;
            // A row counts as highlighted when its background's state set contains state_pressed;
            // only the two targets from the intent may be.
            for (int state : background.getBackground().getState()) {
                pressed |= state == android.R.attr.state_pressed;
            }
            assertEquals(target, pressed);
        }
        // The rest of the lifecycle runs now, so clicks and result callbacks behave as they do on
        // a visible screen.
        controller.start().postCreate(null).resume().visible();

        // The storage row requests WRITE_EXTERNAL_STORAGE with request code 1; once granted, its
        // row switches to the check icon.
        a.findViewById(R.id.permission_storage).performClick();
        grant(a, 1, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(shownGranted(a, R.id.permission_storage));

        // Write-settings cannot be requested at runtime, so the row opens the system screen,
        // limited to this app by a package: data URI.
        a.findViewById(R.id.permission_write_settings).performClick();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // Notification access is likewise granted only in system settings, so this row opens the
        // listener settings screen.
        a.findViewById(R.id.permission_read_notifications).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // Allowing the app-op and then cycling pause and resume shows that the page checks
        // permissions again on resume, as it would when the user returns from system settings.
        allowWriteSettings(true);
        controller.pause().resume();
        assertTrue(shownGranted(a, R.id.permission_write_settings));
    }

    @Test
    public void settingsStoresCheckboxesAndDialogChoicesGuardsAdsAndOpensTargets() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // rrm_prefs is the preferences file the Settings screen writes its choices to.
        SharedPreferences prefs = app.getSharedPreferences("rrm_prefs", Context.MODE_PRIVATE);
        int[] boxes = {R.id.pref_checkbox_showfilelocation, R.id.pref_checkbox_show_time, R.id.pref_checkbox_showalbum,
                R.id.pref_checkbox_showartist, R.id.pref_showfiltercheckboxes_checkbox,
                R.id.pref_showgeofencenotification_checkbox, R.id.pref_shouldsmsvibrate, R.id.pref_shouldduck,
                R.id.pref_shouldplay_while_busy};
        // keys[i] is the preference key behind boxes[i]; the two arrays must stay in the same
        // order.
        String[] keys = {"showfilelocation", "showtime", "showalbum", "showartist", "rrmshouldshowfiltercheckboxes",
                "rrmshouldshowgeofencenotification", "smsvibrate", "KEY_SHOULD_DUCK", "KEY_PLAY_RINGTONE_WHILE_BUSY"};
        // Records each box's state after its click, so the reopened screen below can be compared
        // against it.
        boolean[] clicked = new boolean[boxes.length];
        for (int i = 0; i < boxes.length; i++) {
            CheckedTextView box = a.findViewById(boxes[i]);
            box.performClick();
            clicked[i] = box.isChecked();
            // The default passed to getBoolean is the opposite of the box's state, so the check
            // fails if the key was never written.
            assertEquals(keys[i], clicked[i], prefs.getBoolean(keys[i], !clicked[i]));
        }
        assertEquals(View.VISIBLE, a.findViewById(R.id.tone_artist).getVisibility());

        a.findViewById(R.id.pref_filter_strategy_viewgroup).performClick();
        // Item 1 of the filter strategy dialog stores querystrat as internal, checked below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The priority row is hidden from API 26 on; its listener is still set and stores the choice.
        a.findViewById(R.id.pref_notification_priority_viewgroup).performClick();
        // Item 2 of this dialog stores -1 under KEY_NOTIFICATION_PRIORITY.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        a.findViewById(R.id.pref_notification_channel).performClick();
        // Item 3 of the channel dialog selects the alarm stream and retitles the channel row with
        // the alarm label.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals("internal", prefs.getString("querystrat", null));
        assertEquals(-1, prefs.getInt("KEY_NOTIFICATION_PRIORITY", 0));
        assertEquals(AudioManager.STREAM_ALARM, prefs.getInt("KEY_PREFERRED_VOLUMESTREAM", 0));
        assertEquals(a.getString(R.string.pref_ringtonechannel_title, a.getString(R.string.alarm)),
                ((TextView) a.findViewById(R.id.pref_notification_channel_title)).getText().toString());

        // Ticking show ads checks the box but writes no key_show_ads preference; a dialog opens
        // whose message starts with the feature's description.
        CheckedTextView showAds = a.findViewById(R.id.pref_showads);
        showAds.performClick();
        assertTrue(showAds.isChecked());
        assertFalse(prefs.contains("key_show_ads"));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith(a.getString(R.string.featurename_and_desc_showads)));

        // A second instance has to read each box back from preferences, which proves the states
        // persisted and did not just live in the first screen.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (int i = 0; i < boxes.length; i++) {
            assertEquals(keys[i], clicked[i], ((CheckedTextView) again.findViewById(boxes[i])).isChecked());
        }
        // Registers a handler for SENDTO mailto: so the contact row has an app to start; the
        // handler needs only a package and a class name.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "Compose";
        shadowOf(app.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
        // Each entry is a row id and what its click must start: a Class is matched by component
        // name, an Intent with filterEquals, and anything else is compared with the action.
        Object[][] targets = {
                {R.id.pref_rateapp, Intent.ACTION_VIEW}, {R.id.pref_contactme, Intent.ACTION_SENDTO},
                {R.id.pref_joinusonreddit_viewgroup, Links.subredditLink},
                {R.id.pref_twitter_viewgroup, Links.twitterLink}, {R.id.pref_facebook_viewgroup, Links.facebookLink},
                {R.id.pref_etsynfc, Links.etsyLink}, {R.id.pref_checkoutthewebsite, Links.websiteLink},
                {R.id.pref_seewhatsnew, WhatsNewActivity.class}, {R.id.pref_permissions, PermissionsActivity.class},
                {R.id.pref_gopro, RRMProActivity.class}, {R.id.pref_downloadplaylist, PlaylistGetterActivity.class},
                {R.id.pref_soundinspector, SoundInspectorActivity.class}};
        for (Object[] target : targets) {
            // Each click is followed by one getNextStartedActivity, which takes that start off the
            // queue, so the entries are checked one at a time.
            again.findViewById((Integer) target[0]).performClick();
            Intent started = shadowOf(again).getNextStartedActivity();
            if (target[1] instanceof Class) {
                assertEquals(((Class<?>) target[1]).getName(), started.getComponent().getClassName());
            } else if (target[1] instanceof Intent) {
                assertTrue(((Intent) target[1]).filterEquals(started));
            } else {
                assertEquals(target[1], started.getAction());
            }
        }
        // The version row formats the app's version name and, in parentheses, its version code.
        assertEquals("Version 1.0 (1)", ((TextView) again.findViewById(R.id.pref_version)).getText().toString());
    }

    @Test
    public void smsMigrationMovesTextTonePlaylistsToTheDefaultSmsApp() throws Exception {
        String sms = "com.example.sms";
        // A package with a non-localized label is installed in the shadow package manager, so the
        // screen has an app name, Messages, to show for the default SMS package.
        PackageInfo smsApp = new PackageInfo();
        smsApp.packageName = sms;
        smsApp.applicationInfo = new ApplicationInfo();
        smsApp.applicationInfo.packageName = sms;
        smsApp.applicationInfo.nonLocalizedLabel = "Messages";
        shadowOf(app.getPackageManager()).installPackage(smsApp);
        // Makes the installed package the default SMS app that the migration targets.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(sms);
        // Two text-tone playlists are inserted; their ids are kept to check which one becomes the
        // default after migration.
        int[] ids = new int[2];
        for (int i = 0; i < 2; i++) {
            RRMPlaylist texts = new RRMPlaylist(RRMPlaylist.PACKAGENAME_TEXTTONES, "Text tones");
            texts.name = "Texts " + i;
            ids[i] = RRMPlaylist.insertIntoDb(texts, app).id;
        }

        SmsRemovalActivity a = Robolectric.buildActivity(SmsRemovalActivity.class).setup().get();
        assertEquals(a.getString(R.string.sms_removal_description_defaultsmsapp, "Messages", sms),
                ((TextView) a.findViewById(R.id.sms_removal_defaultsms_app_description)).getText().toString());
        a.findViewById(R.id.sms_removal_migratebutton).performClick();
        AlertDialog done = null;
        // Sleeps 50 ms and idles in turn, for up to 60 s, until the latest dialog is something
        // other than a ProgressDialog, so the dialog checked is the completion one.
        for (long end = System.currentTimeMillis() + 60000; done == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            idle();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            done = latest != null && !(latest instanceof ProgressDialog) ? latest : null;
        }
        // The count goes into the message as a string, 2 for the two playlists, and both playlists
        // now belong to the SMS package.
        assertEquals(a.getString(R.string.migration_complete_message, "2"), shadowOf(done).getMessage().toString());
        assertEquals(2, app.getContentResolver().query(RRMPlaylist.getContentUri(), null, "app_packagename=?",
                new String[] {sms}, null).getCount());
        // The SMS package name is the preference key for that package's default playlist; the
        // first inserted id, ids[0], is the expected value.
        assertEquals(ids[0], app.getSharedPreferences("rrm_prefs", Context.MODE_PRIVATE).getInt(sms, -1));
        // Confirming the completion dialog leads to MainActivity.
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deprecationScreenShowsDeniedThenGrantedPanelForPhoneState() {
        CrowdsourcedDeprecationActivity a =
                Robolectric.buildActivity(CrowdsourcedDeprecationActivity.class).setup().get();
        // Without READ_PHONE_STATE the denied panel is shown and the granted panel is gone.
        assertEquals(View.VISIBLE, a.findViewById(R.id.denied_viewgroup).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.granted_viewgroup).getVisibility());
        a.findViewById(R.id.grant_permission_button).performClick();
        // The button requests READ_PHONE_STATE with request code 25; after the grant the two
        // panels swap.
        grant(a, 25, Manifest.permission.READ_PHONE_STATE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.granted_viewgroup).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.denied_viewgroup).getVisibility());
    }
}
