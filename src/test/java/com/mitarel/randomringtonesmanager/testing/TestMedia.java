/*
 * register installs the provider, and addAudio writes a WAV through writeWav and inserts its row
 * through the ContentResolver, which arrives at insert here. query, update and delete turn the
 * Uri's volume and optional id into SQL terms through where and args. Every change notifies the
 * Uri, so open cursors re-query. call stands in for the media scanner, finding or adding the row
 * for a path.
 */
package com.mitarel.randomringtonesmanager.testing;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.Robolectric;

/**
 * Test helper: Robolectric has no MediaStore, so tests register this provider for authority
 * "media". It keeps audio rows per volume (content://media/external|internal/audio/media[/id]) in
 * an in-memory SQLite table with MediaStore's column names, and writes small real WAV files.
 */
public class TestMedia extends ContentProvider {
    /**
     * Opened once in onCreate and shared by every operation; it lives only as long as this
     * provider, so each registered instance starts empty.
     */
    private SQLiteDatabase db;

    /**
     * Creates, attaches and starts the provider, so onCreate has run and the table exists before
     * the first call reaches it.
     */
    public static TestMedia register() {
        return Robolectric.setupContentProvider(TestMedia.class, "media");
    }

    /** Writes a short WAV file into dir and adds its MediaStore row; returns the row's Uri. */
    public static Uri addAudio(Context context, String volume, File dir, String title,
                               boolean ringtone, boolean notification, boolean alarm) throws IOException {
        File file = writeWav(new File(dir, title + ".wav"));
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Audio.Media.ARTIST, "Artist of " + title);
        values.put(MediaStore.Audio.Media.ALBUM, "Album of " + title);
        // 250 ms, the length of the quarter-second file that writeWav makes.
        values.put(MediaStore.Audio.Media.DURATION, 250);
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/x-wav");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, ringtone);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, notification);
        values.put(MediaStore.Audio.Media.IS_ALARM, alarm);
        // The Uri carries the volume, which insert stores in the volume column; the result ends in
        // the new _id, e.g. .../external/audio/media/1 for the first row.
        return context.getContentResolver().insert(MediaStore.Audio.Media.getContentUri(volume), values);
    }

    /** A quarter second of 8 kHz mono 8-bit silence. */
    public static File writeWav(File file) throws IOException {
        // The result of mkdirs is not checked; if dir cannot be made, the FileOutputStream below
        // throws IOException.
        file.getParentFile().mkdirs();
        int samples = 2000;
        // A 44-byte RIFF header plus one byte per sample, little-endian as WAV requires.
        ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size 36 + 2000 is the file length minus 8. The fmt chunk is 16 bytes: PCM format 1,
        // one channel, 8000 samples/s, byte rate 8000, block align 1 and 8 bits. The data chunk
        // that follows is 2000 bytes.
        b.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(samples);
        for (int i = 0; i < samples; i++) {
            // 8-bit WAV samples are unsigned, so 128 is the midpoint, which is silence.
            b.put((byte) 128);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }

    @Override
    public boolean onCreate() {
        // A null name gives an in-memory database, built by the onCreate below when
        // getWritableDatabase first opens it.
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                // The columns carry MediaStore's names, so callers' projections and selections
                // work unchanged; volume is this provider's own column, filled by insert.
                d.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, "
                        + "_data TEXT, _display_name TEXT, _size INTEGER, mime_type TEXT, title TEXT, "
                        + "artist TEXT, album TEXT, duration INTEGER, date_added INTEGER, "
                        + "is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, "
                        + "is_alarm INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0, is_podcast INTEGER DEFAULT 0)");
            }

            // Version 1 with no database file means no upgrade ever runs.
            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    /**
     * Example: .../external/audio/media/5 with selection "is_ringtone = 1" gives "volume = ? AND
     * _id = ? AND (is_ringtone = 1)". The parentheses keep an OR in the caller's selection from
     * escaping the volume and id terms.
     */
    private static String where(Uri uri, String selection) {
        String where = "volume = ?" + (uri.getPathSegments().size() > 3 ? " AND _id = ?" : "");
        return selection == null ? where : where + " AND (" + selection + ")";
    }

    /**
     * Builds the arguments in the same order as the placeholders from where: volume, then the id
     * when there is one, then the caller's own.
     */
    private static String[] args(Uri uri, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        // Segment 0 is the volume and audio/media fill segments 1 and 2, so a fourth segment is
        // the row id.
        args.add(uri.getPathSegments().get(0));
        if (uri.getPathSegments().size() > 3) {
            args.add(uri.getLastPathSegment());
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = db.query("audio", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
        // Lets whoever holds this cursor hear the notifyChange calls that insert, update and
        // delete make.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Copies values so that adding volume leaves the caller's object unchanged.
        ContentValues row = new ContentValues(values);
        row.put("volume", uri.getPathSegments().get(0));
        // SQLiteDatabase.insert gives -1 when no row is added, and that -1 then becomes the
        // returned Uri's last segment.
        Uri inserted = ContentUris.withAppendedId(uri, db.insert("audio", null, row));
        getContext().getContentResolver().notifyChange(uri, null);
        return inserted;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int n = db.delete("audio", where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int n = db.update("audio", values, where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    /**
     * MediaStore.scanFile (MediaScannerConnection) calls "scan_file" with a path: answers with the
     * path's row, first adding one for a file it does not know, as the media scanner would.
     */
    @Override
    public Bundle call(String method, String path, Bundle extras) {
        Uri volume = MediaStore.Audio.Media.getContentUri("external");
        // method and extras are never read, and only the external volume is searched, so a path
        // whose row is on internal gets a second row on external.
        Cursor c = query(volume, new String[]{"_id"}, "_data = ?", new String[]{path}, null);
        Uri row;
        if (c.moveToFirst()) {
            row = ContentUris.withAppendedId(volume, c.getLong(0));
        } else {
            String name = new File(path).getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DATA, path);
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
            // Drops only the last extension: "Song.v2.mp3" gives the title "Song.v2", and a name
            // with no dot stays whole.
            values.put(MediaStore.Audio.Media.TITLE, name.replaceFirst("\\.[^.]*$", ""));
            row = insert(volume, values);
        }
        c.close();
        Bundle out = new Bundle();
        out.putParcelable(android.content.Intent.EXTRA_STREAM, row);
        return out;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
