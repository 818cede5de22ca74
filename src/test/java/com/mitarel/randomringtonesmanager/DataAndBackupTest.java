/*
 * Exercises the app's content provider on a fresh database and on an older-version file it must
 * upgrade. It checks that inserts, updates and deletes on both tables notify observers, and that
 * row URIs act on one row only. It also runs the manifest's backup agent through a backup and a
 * restore of the preferences file. Tests that need a specific starting database delete the file
 * and start the provider themselves; the others rely on the two default playlists with ids 1 and
 * 2.
 */
package com.mitarel.randomringtonesmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import com.mitarel.randomringtonesmanager.db.RRMProvider;
import com.mitarel.randomringtonesmanager.model.RRMPlaylist;
import com.mitarel.randomringtonesmanager.model.RRRingtone;
import com.mitarel.randomringtonesmanager.utils.RRMBackupAgentHelper;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowLog;

/** The database and its provider, and the backup agent. */
@RunWith(RobolectricTestRunner.class)
public class DataAndBackupTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * This is the preferences file holding the default playlist ids, which the backup agent
     * restores.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("rrm_prefs", Context.MODE_PRIVATE);

    /** The provider as the next start of the app opens it, on whatever database file is there. */
    private static void startProvider() {
        // Creating the provider opens the database, which runs creation or upgrade on whatever
        // file is present.
        Robolectric.setupContentProvider(RRMProvider.class, "com.mitarel.randomringtonesmanager.provider");
    }

    private Cursor playlists() {
        // Sorting by _id makes the row order predictable for tests that read rows by position.
        Cursor c = resolver.query(RRMPlaylist.getContentUri(), null, null, null, "_id");
        c.moveToFirst();
        return c;
    }

    @Test
    public void freshInstallCreatesTheTwoDefaultPlaylistsAndSavesThemAsDefaults() {
        // Deleting both the database and the preferences simulates a first install.
        app.deleteDatabase("rrmdb.sqlite");
        prefs.edit().clear().commit();
        startProvider();
        Cursor c = playlists();
        assertEquals(2, c.getCount());
        assertEquals(1, RRMPlaylist.parseFromCursor(c, app).id);
        c.moveToNext();
        RRMPlaylist notifications = RRMPlaylist.parseFromCursor(c, app);
        assertEquals(RRMPlaylist.PACKAGENAME_DEFAULT_NOTIFICATION, notifications.getPackageName());
        // The defaults are stored as preference entries keyed by each playlist's package name,
        // each holding that playlist's id.
        assertEquals(1, prefs.getInt(RRMPlaylist.PACKAGENAME_RINGTONE, -1));
        assertEquals(notifications.id, prefs.getInt(RRMPlaylist.PACKAGENAME_DEFAULT_NOTIFICATION, -1));
    }

    @Test
    public void databaseOfAnOlderVersionIsUpgradedInPlace() {
        app.deleteDatabase("rrmdb.sqlite");
        File file = app.getDatabasePath("rrmdb.sqlite");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Recreates an older layout in which each playlist's type is an integer in the tonetypes
        // column.
        old.execSQL("CREATE TABLE RRMPlaylist (_id INTEGER PRIMARY KEY, name STRING, tones STRING, tonetypes STRING)");
        old.execSQL(RRRingtone.CREATE_SQL);
        old.execSQL("INSERT INTO RRMPlaylist VALUES (4, 'Calls', '', 1000), (7, 'Texts', '', 2000)");
        // Version 2 marks the file as older than the provider's schema, so opening it takes the
        // upgrade path.
        old.setVersion(2);
        old.close();
        startProvider();
        Cursor c = playlists();
        assertEquals(2, c.getCount());
        RRMPlaylist calls = RRMPlaylist.parseFromCursor(c, app);
        c.moveToNext();
        RRMPlaylist texts = RRMPlaylist.parseFromCursor(c, app);
        // The test expects ids and names to survive, with tonetypes 1000 becoming the ringtone
        // package and 2000 the text-tone package.
        assertEquals("4 Calls " + RRMPlaylist.PACKAGENAME_RINGTONE + " Ringtones",
                calls.id + " " + calls.name + " " + calls.getPackageName() + " " + calls.getAppName());
        assertEquals("7 Texts " + RRMPlaylist.PACKAGENAME_TEXTTONES,
                texts.id + " " + texts.name + " " + texts.getPackageName());
    }

    private static void assertNotified(List<Uri> changes, String change) {
        // This only checks that at least one change arrived, not which URI; the label names the
        // failing step.
        assertTrue(change, !changes.isEmpty());
        changes.clear();
    }

    @Test
    public void providerQueriesInsertsUpdatesAndDeletesBothTablesAndNotifiesEachChange() {
        final List<Uri> changes = new ArrayList<>();
        ContentObserver observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        };
        Uri[] tables = {RRMPlaylist.getContentUri(), Uri.parse(RRRingtone.CONTENT_URI)};
        String[] columns = {RRMPlaylist.COL_NAME, RRRingtone.ANDROID_COL_TITLE};
        // Runs the same insert, update, query and delete cycle on the playlist table and then on
        // the ringtone table, each with one of its text columns.
        for (int t = 0; t < 2; t++) {
            // Passing true also reports changes on row URIs below the table URI.
            resolver.registerContentObserver(tables[t], true, observer);
            ContentValues values = new ContentValues();
            values.put(columns[t], "first");
            Uri row = resolver.insert(tables[t], values);
            String[] id = {row.getLastPathSegment()};
            assertNotified(changes, "insert " + t);
            values.put(columns[t], "second");
            assertEquals(1, resolver.update(tables[t], values, "_id=?", id));
            assertNotified(changes, "update " + t);
            Cursor c = resolver.query(row, new String[] {columns[t]}, null, null, null);
            assertTrue(c.moveToFirst());
            assertEquals("second", c.getString(0));
            assertEquals(1, resolver.delete(tables[t], "_id=?", id));
            assertNotified(changes, "delete " + t);
            assertEquals(0, resolver.query(row, null, null, null, null).getCount());
            // The observer is unregistered each round, so the next round registers it afresh on
            // the other table.
            resolver.unregisterContentObserver(observer);
        }
    }

    @Test
    public void deleteOnARowUriDeletesOnlyThatRow() {
        // Deleting playlist 1 leaves exactly one row, showing that the selection comes only from
        // the id in the URI.
        assertEquals(1, resolver.delete(ContentUris.withAppendedId(RRMPlaylist.getContentUri(), 1), null, null));
        assertEquals(1, playlists().getCount());
    }

    @Test
    public void updateOnARowUriUpdatesOnlyThatRow() {
        ContentValues values = new ContentValues();
        values.put(RRMPlaylist.COL_NAME, "Renamed");
        assertEquals(1, resolver.update(ContentUris.withAppendedId(RRMPlaylist.getContentUri(), 2), values, null, null));
        // Exactly one row carrying the new name shows that the update touched playlist 2 alone.
        assertEquals(1, resolver.query(RRMPlaylist.getContentUri(), null, "name = 'Renamed'", null, null).getCount());
    }

    @Test
    public void backupAgentNamedInTheManifestBacksUpAndRestoresThePreferencesFile() throws Exception {
        assertEquals(RRMBackupAgentHelper.class.getName(), app.getApplicationInfo().backupAgentName);
        RRMBackupAgentHelper agent = Robolectric.buildBackupAgent(RRMBackupAgentHelper.class).create().get();
        ParcelFileDescriptor state = ParcelFileDescriptor.open(new File(app.getCacheDir(), "backup-state"),
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
        agent.onBackup(null, BackupDataOutputFactory.newInstance(), state);
        agent.onRestore(BackupDataInputBuilder.newBuilder()
                .addEntity(BackupDataEntity.create("prefsBackupKey:rrm_prefs", "<map />")).build(), 1, state);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The test counts any log starting with this text as a failure, since it would mean no
            // helper was registered under that prefix.
            assertTrue(item.msg, !item.msg.startsWith("Couldn't find helper"));
        }
        // The restored map is empty, yet showDialog must read true afterwards.
        assertTrue(prefs.getBoolean("showDialog", false));
    }
}
