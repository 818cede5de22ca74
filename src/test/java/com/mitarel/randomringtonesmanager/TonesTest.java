/*
 * Drives the app's tone screens under Robolectric and checks both what they show and what they
 * change. The screens covered are the main tab's list with its filter and checkboxes, row preview
 * through the music service, the long-press options, the redesigned tab, the playlist editor's
 * buttons and the settings preview of row metadata. Every test starts from setUp, which grants
 * storage reading, routes uncaught exceptions into crashes and seeds the fake media store with
 * three external tones and one internal one. The helpers build activities, pump the main looper
 * with await until a condition holds, and read row titles off the laid-out RecyclerView children.
 * tonesOf reads a playlist's stored tone list straight from its content provider row, so
 * assertions can check provider rows, system settings, started intents and files on disk.
 */
package com.mitarel.randomringtonesmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import com.mitarel.randomringtonesmanager.activities.MainActivity;
import com.mitarel.randomringtonesmanager.activities.PlaylistEditorActivity;
import com.mitarel.randomringtonesmanager.activities.SettingsActivity;
import com.mitarel.randomringtonesmanager.model.RRMPlaylist;
import com.mitarel.randomringtonesmanager.model.RRRingtone;
import com.mitarel.randomringtonesmanager.testing.Singletons;
import com.mitarel.randomringtonesmanager.testing.TestMedia;
import com.mitarel.randomringtonesmanager.utils.AppPreferences;
import com.mitarel.randomringtonesmanager.utils.alive.MusicPlayerService;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The tone jobs: the main tab's list, preview, options, the playlist editor, row display. */
@RunWith(RobolectricTestRunner.class)
public class TonesTest {
    /**
     * Package name used as the playlist type for ringtone playlists; it is passed both to the
     * RRMPlaylist constructor and to getDefaultPlaylist.
     */
    private static final String RINGTONES = RRMPlaylist.PACKAGENAME_RINGTONE;
    /**
     * Filled by the default handler installed in setUp with exceptions from any thread, so a
     * background failure is recorded here instead of stopping the run; the add-music test asserts
     * the list is still empty.
     */
    private final List<Throwable> crashes = new ArrayList<>();
    /**
     * Saved in setUp and put back in tearDown, so the capturing handler does not stay installed
     * for later test classes.
     */
    private Thread.UncaughtExceptionHandler previousHandler;
    private Application app;
    /**
     * Public music directory that the seeded tones are written to; tests later check that files
     * disappear from here.
     */
    private File music;
    /**
     * Uri of the first seeded tone; it is the only one left after the ringtones filter in the
     * first test, and most tests check or play this tone.
     */
    private Uri rainBells;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The handler only appends, so an exception on a worker thread lands in crashes rather
        // than ending the test process.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        TestMedia.register();
        music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        // Three tones go on the external volume and one on the internal volume; the main list's
        // expected titles never include "Rain internal", so the tab lists external tones only.
        rainBells = TestMedia.addAudio(app, "external", music, "Rain bells", true, false, false);
        TestMedia.addAudio(app, "external", music, "Rain drops", false, true, false);
        TestMedia.addAudio(app, "external", music, "Sunny", false, false, true);
        TestMedia.addAudio(app, "internal", music, "Rain internal", true, false, false);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    /**
     * Polls up to 5000 rounds, each advancing the main looper by 50 ms of simulated time and
     * sleeping 10 ms of real time so worker threads can post their results. At worst that is 5000
     * × 50 ms = 250 s simulated and about 50 s real. The condition is tested once more after the
     * loop, so a success on the last round still passes; otherwise assertTrue fails the test.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 5000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Reads only the children that are laid out, so rows below the visible area are missing; tests
     * that compare full lists rely on every row fitting.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tone_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Builds a fresh MainActivity on every call and waits for the first row, because the list
     * fills after setup returns.
     */
    private RecyclerView mainList() throws InterruptedException {
        RecyclerView list = Robolectric.buildActivity(MainActivity.class).setup().get()
                .findViewById(R.id.tones_listview);
        await(() -> list.getChildCount() > 0);
        return list;
    }

    /**
     * Assumes a playlist row with this id exists, since the result of moveToFirst is not checked.
     * The stored value lists tone ids each followed by a comma, for example the Rain bells id
     * followed by ",", and it is empty when the playlist has no tones.
     */
    private String tonesOf(int playlistId) {
        try (Cursor c = app.getContentResolver().query(RRMPlaylist.getContentUri(), null,
                "_id = ?", new String[]{"" + playlistId}, null)) {
            c.moveToFirst();
            return c.getString(c.getColumnIndex(RRMPlaylist.COL_TONES));
        }
    }

    /**
     * Inserts the playlist first so it has an id. Each tone is then parsed, added to the tone
     * table and only then added to the playlist; with no Uris the result is an empty playlist, as
     * the "Quiet" share case uses.
     */
    private RRMPlaylist playlist(String name, Uri... tones) {
        RRMPlaylist playlist = new RRMPlaylist(RINGTONES, "Ringtones");
        playlist.name = name;
        RRMPlaylist.insertIntoDb(playlist, app);
        for (Uri uri : tones) {
            RRRingtone tone = RRRingtone.parseFromUri(app, uri);
            RRRingtone.modifyTable(tone, app, RRMPlaylist.PlaylistModificationMode.ADD);
            playlist.modifyPlaylist(tone, app, RRMPlaylist.PlaylistModificationMode.ADD, false);
        }
        return playlist;
    }

    /**
     * The intent carries the playlist; one idle runs the work posted during setup before callers
     * read the editor's views.
     */
    private PlaylistEditorActivity editor(RRMPlaylist playlist) {
        PlaylistEditorActivity editor = Robolectric.buildActivity(PlaylistEditorActivity.class,
                PlaylistEditorActivity.createIntent(app, playlist, true)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    /**
     * String.valueOf turns a null toolbar title into "null" rather than throwing, so await can
     * keep polling on it.
     */
    private static String title(Activity activity) {
        return String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar_actionbar)).getTitle());
    }

    /**
     * Returns null while no snackbar is shown, which lets callers wait for one to appear.
     */
    private static String snackbar(Activity activity) {
        TextView text = activity.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void tabListsTheStrategysTonesFiltersThemAndCheckingOneSetsTheDeviceRingtone() throws Exception {
        // Committed before the activity is built so the tab shows its filter checkboxes from the
        // start.
        app.getSharedPreferences("rrm_prefs", Context.MODE_PRIVATE).edit().putBoolean("rrmshouldshowfiltercheckboxes", true).commit();
        RecyclerView list = mainList();
        Activity main = (Activity) list.getContext();
        assertEquals(Arrays.asList("Rain bells", "Rain drops", "Sunny"), titles(list));
        ((EditText) main.findViewById(R.id.tones_filter)).setText("ra");
        await(() -> titles(list).equals(Arrays.asList("Rain bells", "Rain drops")));
        // The ringtones checkbox narrows the filtered list further, to the one tone seeded as a
        // ringtone.
        main.findViewById(R.id.tones_checkbox_ringtones).performClick();
        await(() -> titles(list).equals(Arrays.asList("Rain bells")));

        list.getChildAt(0).findViewById(R.id.tone_checkbox).performClick();
        // Playlist 1 is the default ringtone playlist, as the editor tests that use
        // getDefaultPlaylist also read id 1. Checking the row both stores the tone there and makes
        // it the device ringtone.
        assertEquals(rainBells.getLastPathSegment() + ",", tonesOf(1));
        assertEquals(rainBells.toString(), Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        // Write-settings access is not denied here, so no permission dialog appears.
        assertNull(ShadowDialog.getLatestDialog());
        list.getChildAt(0).findViewById(R.id.tone_checkbox).performClick();
        // Unchecking removes the entry and leaves an empty string, not a lone comma.
        assertEquals("", tonesOf(1));
    }

    @Test
    public void theEditButtonClickedWithoutATouchAsByKeyboardOpensTheEditor() throws Exception {
        Activity main = (Activity) mainList().getContext();
        shadowOf(app).clearNextStartedActivities();
        // performClick sends no touch event, the same as activating the button from a keyboard.
        main.findViewById(R.id.tones_edit_playlist_fab).performClick();
        assertEquals(PlaylistEditorActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** A new tone, and the media store's notice under the Uri the lists query (a device matches it by segments). */
    private void addLater(String title) throws Exception {
        TestMedia.addAudio(app, "external", music, title, false, false, false);
        // The null observer argument means every registered observer of this Uri is told,
        // including the list's.
        app.getContentResolver().notifyChange(Uri.parse("content://media/external/audio/media/"), null);
    }

    @Test
    public void aToneAddedToTheMediaStoreLaterShowsInTheTabList() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE); // the page stays enabled, not reloaded
        RecyclerView list = mainList();
        addLater("Snow");
        // The late tone appears last, after the three seeded in setUp.
        await(() -> titles(list).equals(Arrays.asList("Rain bells", "Rain drops", "Sunny", "Snow")));
    }

    private Activity redesign() {
        // This preference switches MainActivity to the redesigned tab; it is committed before the
        // activity is built.
        app.getSharedPreferences("rrm_prefs", Context.MODE_PRIVATE).edit().putBoolean("KEY_SHOULD_SHOW_TONEFRAGMENTREDESIGN", true).commit();
        RuntimeEnvironment.setQualifiers("+h1000dp"); // room for every row
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Same as titles, but for the redesigned list's own row layout and title view.
     */
    private static List<String> redesignTitles(Activity main) {
        RecyclerView list = main.findViewById(R.id.tones_redesign_rv);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.item_ringtoneredesign_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void redesignedTabFollowsTheMediaStoreWithoutRepeatingTones() throws Exception {
        Activity main = redesign();
        // The list first settles at exactly three rows; after the change it must hold four, so a
        // reload replaces the rows rather than adding another copy.
        await(() -> redesignTitles(main).size() == 3);
        addLater("Snow");
        await(() -> redesignTitles(main).equals(Arrays.asList("Rain bells", "Rain drops", "Sunny", "Snow")));
    }

    @Test
    public void redesignedTabKeepsTheFoldersTonesThatFollowAToneFromElsewhere() throws Exception {
        // "Elsewhere" lives in a sibling folder and is inserted between the seeded tones and Snow,
        // so Snow follows a tone from another folder. The expected list keeps Snow and leaves
        // Elsewhere out.
        TestMedia.addAudio(app, "external", new File(music.getParentFile(), "Other"), "Elsewhere", false, false, false);
        TestMedia.addAudio(app, "external", music, "Snow", false, false, false);
        Activity main = redesign();
        await(() -> redesignTitles(main).equals(Arrays.asList("Rain bells", "Rain drops", "Sunny", "Snow")));
    }

    @Test
    public void withoutWriteSettingsPermissionCheckingAToneOffersTheSettingsScreen() throws Exception {
        // Marks the write-settings operation as errored for this app, so setting the ringtone is
        // not permitted.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        RecyclerView list = mainList();
        shadowOf(app).clearNextStartedActivities();
        // With the permission missing, checking a row opens the explanatory dialog instead of
        // changing the ringtone.
        list.getChildAt(0).findViewById(R.id.tone_checkbox).performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.permission_write_settings_dialog_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the button run, so the started activity is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings screen is opened for this package through a "package:" Uri.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void tappingARowPreviewsItThroughTheMusicServiceAndItsPauseButtonStopsIt() throws Exception {
        RecyclerView list = mainList();
        shadowOf(app).clearStartedServices();
        // Tapping a row only asks for the service to start; Robolectric records the intent without
        // running the service, so the test builds the service from that intent itself.
        list.getChildAt(0).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(MusicPlayerService.class.getName(), play.getComponent().getClassName());
        // The preview's intent carries this interruption priority value.
        assertEquals(99, play.getIntExtra(MusicPlayerService.MPS_KEY_INTERRUPTION_PRIORITY, 0));
        String path = new File(music, "Rain bells.wav").getPath();
        // Gives the shadow player media info for the file's path, so it can prepare that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(250, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        // Captures the player the service creates, since the service keeps it internally.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        ServiceController<MusicPlayerService> service =
                Robolectric.buildService(MusicPlayerService.class, play).create().startCommand(0, 1);
        // 100 ms of looper time lets the player prepare and start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player[0]).getState());
        assertEquals(DataSource.toDataSource(path), shadowOf(player[0]).getDataSource());

        // The pause button shows only while the row is playing, so the test waits for it.
        await(() -> list.getChildAt(0).findViewById(R.id.tone_pause_btn).getVisibility() == View.VISIBLE);
        list.getChildAt(0).findViewById(R.id.tone_pause_btn).performClick();
        // The pause click starts the service again; delivering that intent as start id 2 ends the
        // player.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
    }

    @Test
    public void longPressDeleteRemovesTheFileItsMediaRowAndTheToneFromThePlaylist() throws Exception {
        RecyclerView list = mainList();
        // Checking first puts the tone in playlist 1, so the delete must also remove it from
        // there.
        list.getChildAt(0).findViewById(R.id.tone_checkbox).performClick();
        list.getChildAt(0).performLongClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Edit", "Delete"), Arrays.asList(shadowOf(options).getItems()));
        // Item 1 is "Delete"; it opens a confirmation dialog whose positive button carries out the
        // delete.
        shadowOf(options).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> titles(list).equals(Arrays.asList("Rain drops", "Sunny")));
        // Deleting removes the file, the media store row and the playlist entry, and the list
        // redraws without the row.
        assertFalse(new File(music, "Rain bells.wav").exists());
        assertEquals(0, app.getContentResolver().query(rainBells, null, null, null, null).getCount());
        assertEquals("", tonesOf(1));
    }

    @Test
    public void editorLongPressDeleteAlsoRemovesTheToneMediaRow() throws Exception {
        RRRingtone tone = RRRingtone.parseFromUri(app, rainBells);
        RRRingtone.modifyTable(tone, app, RRMPlaylist.PlaylistModificationMode.ADD);
        // Adds the tone to the tone table and the default playlist directly, without going through
        // the main tab.
        AppPreferences.getDefaultPlaylist(app, RINGTONES).modifyPlaylist(tone, app, RRMPlaylist.PlaylistModificationMode.ADD, false);
        RecyclerView list = editor(AppPreferences.getDefaultPlaylist(app, RINGTONES)).findViewById(R.id.playlist_editor_listview);
        await(() -> list.getChildCount() == 1);
        list.getChildAt(0).performLongClick();
        // Index 1 chooses delete in the editor's options dialog, which has the same order as the
        // main tab's; the confirmation follows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(music, "Rain bells.wav").exists());
        assertEquals(0, app.getContentResolver().query(rainBells, null, null, null, null).getCount());
    }

    @Test
    public void checkingAToneStoresItsMediaTypeInTheToneTable() throws Exception {
        mainList().getChildAt(0).findViewById(R.id.tone_checkbox).performClick();
        try (Cursor c = app.getContentResolver().query(Uri.parse(RRRingtone.CONTENT_URI), null, null, null, null)) {
            c.moveToFirst();
            // The tone table keeps the media store's type for the checked tone, here a WAV file.
            assertEquals("audio/x-wav", c.getString(c.getColumnIndex(RRRingtone.ANDROID_COL_MIME_TYPE)));
        }
    }

    @Test
    public void aToneEqualsOnlyTonesOfItsMediaRowAlsoInHashSets() {
        RRRingtone tone = RRRingtone.parseFromUri(app, rainBells);
        // A tone is not equal to its bare Uri.
        assertFalse(tone.equals(rainBells));
        // Two separate parses of the same Uri match inside a HashSet, so equals and hashCode agree
        // on the media row.
        assertTrue(new HashSet<>(Arrays.asList(tone)).contains(RRRingtone.parseFromUri(app, rainBells)));
    }

    @Test
    public void longPressEditWithoutTheEditorInstalledOffersItsStorePage() throws Exception {
        RecyclerView list = mainList();
        // With activity checking on, starting an activity that nothing can resolve throws, so the
        // Edit item fails and the app shows its no-such-activity dialog.
        shadowOf(app).checkActivities(true);
        list.getChildAt(0).performLongClick();
        // Item 0 is "Edit", which tries to open the external editor.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_error_nosuchactivity), shadowOf(offer).getTitle());
        // Checking is turned off again so the store intent from the positive button is recorded
        // instead of throwing.
        shadowOf(app).checkActivities(false);
        shadowOf(app).clearNextStartedActivities();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the external editor's store page.
        assertEquals("https://play.google.com/store/apps/details?id=com.ringdroid",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void editorTitlesThePlaylistUncheckingRemovesAToneAndTheSwitchMakesItActive() throws Exception {
        // Evening holds one tone and is not the default playlist, so the editor labels it
        // inactive.
        RRMPlaylist evening = playlist("Evening", rainBells);
        // the main screen stays behind the editor, stopped
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        PlaylistEditorActivity editor = editor(evening);
        // The title shows the name, the tone count in parentheses and an " (inactive)" suffix for
        // a playlist that is not the default.
        assertEquals("Evening (1) (inactive)", title(editor));
        Switch active = (Switch) ((Toolbar) editor.findViewById(R.id.toolbar_actionbar)).getMenu()
                .findItem(R.id.menu_playlisteditor_activeplaylist).getActionView();
        // Turning the switch on makes Evening the default at once; the ringtone change is posted,
        // hence the idle before checking it.
        active.setChecked(true);
        assertEquals(evening, AppPreferences.getDefaultPlaylist(app, RINGTONES));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(rainBells.toString(), Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        assertEquals("Evening (1)", title(editor));

        RecyclerView list = editor.findViewById(R.id.playlist_editor_listview);
        await(() -> list.getChildCount() == 1);
        // Unchecking a row in the editor removes the tone from the playlist and lowers the count
        // in the title.
        list.getChildAt(0).findViewById(R.id.tone_checkbox).performClick();
        assertEquals("", tonesOf(evening.id));
        assertEquals("Evening (0)", title(editor));
    }

    /** A document provider such as the system picker returns: a name, a size and the bytes. */
    public static class PickedDocuments extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; the test sets the file before
         * registering the provider.
         */
        static File file;

        /**
         * Ignores the Uri, projection and selection and always returns one row with the file's
         * display name and byte size.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name", "_size"});
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void editorAddMusicCopiesThePickedFileIntoRingtonesAndAddsItOnce() throws Exception {
        PickedDocuments.file = TestMedia.writeWav(new File(app.getCacheDir(), "Picked tone.wav"));
        // Registers the provider under the authority used in the picked Uri below.
        Robolectric.setupContentProvider(PickedDocuments.class, "picked.documents");
        Uri picked = Uri.parse("content://picked.documents/document/7");
        // Makes opening the picked Uri yield the file's bytes, which the app copies.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new FileInputStream(PickedDocuments.file));
        PlaylistEditorActivity editor = editor(AppPreferences.getDefaultPlaylist(app, RINGTONES));
        editor.findViewById(R.id.playlist_editor_floating_addmusic_button).performClick();
        // The add button launches a chooser that wraps the open-document request for audio.
        Intent chooser = shadowOf(editor).getNextStartedActivityForResult().intent;
        Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        assertEquals("audio/*", open.getType());
        // Feeds the picked Uri back as the result, as the system picker would.
        shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));

        // The count reaching 1 means the copy finished and was added once, not repeated.
        await(() -> "Default Ringtones (1)".equals(title(editor)));
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "Picked tone.wav");
        // The copy lands in the public ringtones directory under the picked display name, with the
        // same length as the source.
        assertEquals(PickedDocuments.file.length(), copy.length());
        Cursor row = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                "_data = ?", new String[]{copy.getPath()}, null);
        row.moveToFirst();
        // Column 0 of the new media row is compared as the id; it must be the only entry in
        // playlist 1.
        assertEquals(row.getString(0) + ",", tonesOf(1));
        assertEquals(Arrays.asList(), crashes);
    }

    @Test
    public void editorAddAllSongsInFolderImportsItsAudioAndReportsNoneOrAnInvalidFolder() throws Exception {
        PlaylistEditorActivity editor = editor(AppPreferences.getDefaultPlaylist(app, RINGTONES));
        File folder = new File(music.getParentFile(), "Folder");
        Uri first = TestMedia.addAudio(app, "external", folder, "First", false, false, false);
        Uri second = TestMedia.addAudio(app, "external", folder, "Second", false, false, false);
        File text = new File(music.getParentFile(), "Text/notes.txt");
        text.getParentFile().mkdirs();
        text.createNewFile();
        // Three runs: a folder with two tones, a folder holding only a text file, and a path that
        // does not exist.
        String[] paths = {folder.getPath(), text.getParent(), folder.getPath() + "-missing"};
        // No snackbar follows a successful import; the other two runs report no music found and an
        // invalid directory.
        String[] reports = {null, app.getString(R.string.playlist_editor_nomusicfound),
                app.getString(R.string.playlist_editor_invalid_directory)};
        for (int i = 0; i < paths.length; i++) {
            editor.findViewById(R.id.playlist_editor_floating_add_all_songs_in_folder).performClick();
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(ask).getView()).setText(paths[i]);
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Each run shows a progress dialog; waiting for it to close means the import finished.
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof android.app.ProgressDialog);
            await(() -> !progress.isShowing());
            assertEquals(reports[i], snackbar(editor));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // gone, so the next one shows at once
        }
        // After all three runs only the two tones from the real folder were added.
        await(() -> "Default Ringtones (2)".equals(title(editor)));
        List<String> tones = Arrays.asList(tonesOf(1).split(","));
        assertTrue(tones.containsAll(Arrays.asList(first.getLastPathSegment(), second.getLastPathSegment())));
        // The last path entered is stored even though it was invalid.
        assertEquals(paths[2], AppPreferences.getStringPref(app, "rrmlastdirectorypathentered"));
    }

    @Test
    public void editorShareZipsTheTonesIntoAnRrmSentThroughTheFileProviderAndAnEmptyPlaylistSaysSo() throws Exception {
        // An empty playlist produces no share intent, only a snackbar.
        PlaylistEditorActivity empty = editor(playlist("Quiet"));
        empty.findViewById(R.id.playlist_editor_floating_share).performClick();
        await(() -> snackbar(empty) != null);
        assertEquals(app.getString(R.string.playlist_editor_nothing_to_share), snackbar(empty));

        PlaylistEditorActivity editor = editor(playlist("Work", rainBells));
        editor.findViewById(R.id.playlist_editor_floating_share).performClick();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The playlist name becomes the archive name, exposed through the app's file provider.
        assertEquals("content://com.mitarel.randomringtonesmanager.fileprovider/rrm_zips/Work.rrm", stream.toString());
        try (ZipFile zip = new ZipFile(new File(app.getExternalCacheDir(), "rrmZips/Work.rrm"))) {
            // The archive holds the tone under its file name.
            assertEquals("Rain bells.wav", zip.entries().nextElement().getName());
        }
    }

    @Test
    public void editorGeofenceButtonOpensTheMapUntilAFreeUserHasTwoGeofencedPlaylists() throws Exception {
        PlaylistEditorActivity editor = editor(AppPreferences.getDefaultPlaylist(app, RINGTONES));
        editor.findViewById(R.id.playlist_editor_floating_geofence_button).performClick();
        // With no geofenced playlists, the button opens the map activity.
        assertEquals(GeoFenceActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());

        ContentValues fenced = new ContentValues();
        fenced.put(RRMPlaylist.COL_GEOFENCE_REQUESTID, "fenced");
        // Giving two playlists a geofence request id puts them at the limit shown in the dialog
        // below.
        app.getContentResolver().update(RRMPlaylist.getContentUri(), fenced, "_id = ?", new String[]{"" + playlist("A").id});
        app.getContentResolver().update(RRMPlaylist.getContentUri(), fenced, "_id = ?", new String[]{"" + playlist("B").id});
        editor.findViewById(R.id.playlist_editor_floating_geofence_button).performClick();
        // At the limit the map is not opened; a dialog explains that only the paid version allows
        // more.
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertEquals(app.getString(R.string.rrmpro_only_message, app.getString(R.string.geofence_onlyone_allowed_message)),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void editorHandlesEachChangeOnceAfterARestartAndOpensOnAPlaylistWithNoDefault() throws Exception {
        String changed = "com.mitarel.randomringtonesmanager.onplaylistchanged";
        // Reads the broadcast manager's receiver table by reflection to count receivers per
        // action.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        Map<?, List<?>> byAction = (Map<?, List<?>>) actions.get(LocalBroadcastManager.getInstance(app));
        ActivityController<PlaylistEditorActivity> controller = Robolectric.buildActivity(PlaylistEditorActivity.class,
                PlaylistEditorActivity.createIntent(app, AppPreferences.getDefaultPlaylist(app, RINGTONES), true)).setup();
        // Number of receivers registered for playlist changes after the first setup.
        int registered = byAction.get(changed).size();
        // After a full stop and restart the count is unchanged, so the editor does not register a
        // second receiver and each change is handled once.
        controller.pause().stop().restart().start().resume();
        assertEquals(registered, byAction.get(changed).size());

        // A playlist for a package with no default playlist, never inserted; the editor still
        // opens it with a count of 0 and marks it inactive.
        RRMPlaylist orphan = new RRMPlaylist("com.example.chat", "Chat");
        orphan.name = "Chat tones";
        assertEquals("Chat tones (0) (inactive)", title(editor(orphan)));
    }

    @Test
    public void settingsPreviewAndToneRowsShowTheChosenMetadata() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View preview = settings.findViewById(R.id.preference_item_tone);
        // Artist is hidden in the preview until its setting is turned on.
        assertEquals(View.GONE, preview.findViewById(R.id.tone_artist).getVisibility());
        settings.findViewById(R.id.pref_checkbox_showartist).performClick();
        // Turning on artist and file location shows both in the preview, while album stays hidden.
        settings.findViewById(R.id.pref_checkbox_showfilelocation).performClick();
        assertEquals(View.VISIBLE, preview.findViewById(R.id.tone_artist).getVisibility());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.tone_filelocation).getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.tone_album).getVisibility());

        // A main list row built afterwards follows the same saved choices and shows the artist
        // seeded for Rain bells; album and duration stay hidden.
        View row = mainList().getChildAt(0);
        assertEquals("Artist of Rain bells", ((TextView) row.findViewById(R.id.tone_artist)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.tone_artist).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.tone_filelocation).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.tone_album).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.tone_duration).getVisibility());
    }
}
