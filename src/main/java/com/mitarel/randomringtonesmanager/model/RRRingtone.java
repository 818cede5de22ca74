/*
 * Models one audio item as a plain record whose public fields mirror media store columns, and also
 * defines the local "ringtones" table that stores such records. Rows come in through
 * parseFromCursor, which skips any column the cursor lacks and, through columnIndex, also accepts
 * names without their leading underscore. Objects go back out through getContentValues, and
 * modifyTable inserts them into, or deletes them by data path from, CONTENT_URI through the
 * content resolver. Identity in equals and hashCode rests on androidId alone, which falls back to
 * the row _id when the cursor has no android_id.
 */
package com.mitarel.randomringtonesmanager.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.mitarel.randomringtonesmanager.R;
import com.mitarel.randomringtonesmanager.db.RRMDatabaseHelper;
import com.mitarel.randomringtonesmanager.db.RRMProvider;
import com.mitarel.randomringtonesmanager.utils.DebugUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Instances are made with the default constructor and filled field by field; because it is
 * Serializable with a fixed serialVersionUID, changing field names or types affects any stored
 * serialized copies.
 */
public class RRRingtone implements RRMDatabaseHelper.DbTable, Serializable {

	public static final String NULL_COL_HACK = "album";
	private static final long serialVersionUID = 16128313355888788L;
	private static final String logTag = RRRingtone.class.getSimpleName();
	public static HashMap<String,String> sProjectionMap;

	/**
	 * Row id from the source cursor; stays 0 when the cursor has no _id column.
	 */
	public int _id;
	/**
	 * Key for equals, hashCode and getRingtoneUri; parseFromCursor sets it to the text of _id when
	 * the cursor has no android_id value.
	 */
	public String androidId;
	public String data;
	public String displayName;
	public int size;
	public String mimeType;
	public String dateAdded;
	public String isDrm;
	public String dateModified;
	public String title;
	public String titleKey;
	public int duration;
	public String artistId;
	public int artistId1;
	public String composer;
	public int albumId;
	public int albumId1;
	public int track;
	public String year;
	public int isRingtone;
	public int isMusic;
	public int isAlarm;
	public int isNotification;
	public int isPodcast;
	public String bookmark;
	public String albumArtist;
	public String artistKey;
	public String artist;
	public String albumKey;
	public String album;
	/**
	 * Set only by parseFromCursor as uriPrefix plus _id, e.g. prefix "p/" and _id 42 give "p/42";
	 * it is never written to the table.
	 */
	public String uri;


	/**
	 * Column names shared by this table and the cursors it parses; the underscored ones used with
	 * columnIndex may also be found without the underscore.
	 */
	public static final String ANDROID_COL_DATA = "_data";
	public static final String ANDROID_COL_DISPLAY_NAME = "_display_name";
	public static final String ANDROID_COL_SIZE = "_size";
	public static final String ANDROID_COL_MIME_TYPE = "_mime_type";
	public static final String ANDROID_COL_DATE_ADDED = "_date_added";
	public static final String ANDROID_COL_IS_DRM = "_is_drm";
	public static final String ANDROID_COL_DATE_MODIFIED = "_date_modified";
	public static final String ANDROID_COL_TITLE = "title";
	public static final String ANDROID_COL_TITLE_KEY = "title_key";
	public static final String ANDROID_COL_DURATION = "duration";
	public static final String ANDROID_COL_ARTIST_ID = "artist_id";
	public static final String ANDROID_COL_COMPOSER = "composer";
	public static final String ANDROID_COL_ALBUM_ID = "album_id";
	public static final String ANDROID_COL_TRACK = "track";
	public static final String ANDROID_COL_YEAR = "year";
	public static final String ANDROID_COL_IS_RINGTONE = "is_ringtone";
	public static final String ANDROID_COL_IS_MUSIC = "is_music";
	public static final String ANDROID_COL_IS_ALARM = "is_alarm";
	public static final String ANDROID_COL_IS_NOTIFICATION = "is_notification";
	public static final String ANDROID_COL_IS_PODCAST = "is_podcast";
	public static final String ANDROID_COL_BOOKMARK = "bookmark";
	public static final String ANDROID_COL_ALBUM_ARTIST = "album_artist";
	public static final String ANDROID_COL_ARTIST_KEY = "artist_key";
	public static final String ANDROID_COL_ARTIST = "artist";
	public static final String ANDROID_COL_ALBUM_KEY = "album_key";
	public static final String ANDROID_COL_ALBUM = "album";

	public static final String COL_ID = "_id";
	public static final String COL_ANDROID_ID = "android_id";

	public static final String TABLE_NAME = "ringtones";
	/**
	 * Built once at class load from the provider's base; modifyTable parses it again on each call.
	 */
	public static final String CONTENT_URI = RRMProvider.getContentUriBase() + "/" + TABLE_NAME;
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + RRMProvider.getMimeTypeBase() + "." + TABLE_NAME;

	/**
	 * Every media column is declared STRING, including those read back with getInt. _data is
	 * UNIQUE, so the table holds at most one row per file path, which is also the key REMOVE
	 * deletes by.
	 */
	public static final String CREATE_SQL =
			"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
					COL_ID + " INTEGER PRIMARY KEY," +
					COL_ANDROID_ID + " STRING," +
					ANDROID_COL_DATA + " STRING UNIQUE," +
					ANDROID_COL_DISPLAY_NAME + " STRING," +
					ANDROID_COL_SIZE + " STRING," +
					ANDROID_COL_MIME_TYPE + " STRING," +
					ANDROID_COL_DATE_ADDED + " STRING," +
					ANDROID_COL_IS_DRM + " STRING," +
					ANDROID_COL_DATE_MODIFIED + " STRING," +
					ANDROID_COL_TITLE + " STRING," +
					ANDROID_COL_TITLE_KEY + " STRING," +
					ANDROID_COL_DURATION + " STRING," +
					ANDROID_COL_ARTIST_ID + " STRING," +
					ANDROID_COL_COMPOSER + " STRING," +
					ANDROID_COL_ALBUM_ID + " STRING," +
					ANDROID_COL_TRACK + " STRING," +
					ANDROID_COL_YEAR + " STRING," +
					ANDROID_COL_IS_RINGTONE + " STRING," +
					ANDROID_COL_IS_MUSIC + " STRING," +
					ANDROID_COL_IS_ALARM + " STRING," +
					ANDROID_COL_IS_NOTIFICATION + " STRING," +
					ANDROID_COL_IS_PODCAST + " STRING," +
					ANDROID_COL_BOOKMARK + " STRING," +
					ANDROID_COL_ALBUM_ARTIST + " STRING," +
					ANDROID_COL_ARTIST_KEY + " STRING," +
					ANDROID_COL_ARTIST + " STRING," +
					ANDROID_COL_ALBUM_KEY + " STRING," +
					ANDROID_COL_ALBUM + " STRING" +
					");";

	/**
	 * Appends androidId straight onto uriBase, so the base must end with its own separator, e.g.
	 * base "b/" and androidId "7" give "b/7".
	 */
	public Uri getRingtoneUri(String uriBase) {
		return Uri.parse(uriBase + androidId);
	}

	@Override
	public void onCreate(SQLiteDatabase db, Context c) {
		// IF NOT EXISTS in CREATE_SQL makes a repeated call leave the existing table and its rows
		// untouched.
		Log.v(logTag, "Creating SQL");
		db.execSQL(CREATE_SQL);
	}

	@Override
	public void drop(SQLiteDatabase db) {
		// Has no IF EXISTS, so it throws when the table is absent.
		db.execSQL("DROP TABLE " + TABLE_NAME);
	}

	@Override
	public boolean shouldDropOnUpgrade() {
		return false;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion, Context c) {
	}

	/**
	 * Empty prefix, so uri ends up as just the _id text.
	 */
	public static RRRingtone parseFromCursor(Cursor c) {
		return parseFromCursor(c, "");
	}

	/**
	 * Reads the cursor's current row without moving it. Each column sits in its own try: a missing
	 * column makes getColumnIndexOrThrow throw IllegalArgumentException, which leaves that field
	 * at null or 0 while the remaining columns still load.
	 */
	public static RRRingtone parseFromCursor(Cursor c, String uriPrefix) {
		RRRingtone r = new RRRingtone();
		try {
			r._id = c.getInt(c.getColumnIndexOrThrow(COL_ID));
		} catch (IllegalArgumentException ex) {
		}
		try {
			r.androidId = c.getString(c.getColumnIndexOrThrow(COL_ANDROID_ID));
		} catch (IllegalArgumentException ex) {
		}
		try {
			r.data = c.getString(c.getColumnIndexOrThrow(ANDROID_COL_DATA));
		} catch (IllegalArgumentException ex) {
		}
		try {
			r.displayName = c.getString(c.getColumnIndexOrThrow(ANDROID_COL_DISPLAY_NAME));
		} catch (IllegalArgumentException ex) {
		}
		try {
			r.size = c.getInt(c.getColumnIndexOrThrow(ANDROID_COL_SIZE));
		} catch (IllegalArgumentException ex) {
		}
		// These four go through columnIndex, so a cursor naming them without the leading
		// underscore is read too.
		try {
			r.mimeType = c.getString(columnIndex(c, ANDROID_COL_MIME_TYPE));
		} catch (IllegalArgumentException ex) {
		}
		try {
			r.dateAdded = c.getString(columnIndex(c, ANDROID_COL_DATE_ADDED));
		} catch (IllegalArgumentException ex) {
		}
		try {
			r.isDrm = c.getString(columnIndex(c, ANDROID_COL_IS_DRM));
		} catch (IllegalArgumentException ex) {
		}
		try {
			r.dateModified = c.getString(columnIndex(c, ANDROID_COL_DATE_MODIFIED));
		} catch (IllegalArgumentException ex) {
		}
		try {
			r.title = c.getString(c.getColumnIndexOrThrow(ANDROID_COL_TITLE));
		} catch (IllegalArgumentException ex) {
		}
		try {
			r.titleKey = c.getString(c.getColumnIndexOrThrow(ANDROID_COL_TITLE_KEY));
		} catch (IllegalArgumentException ex) {
		}
		try {
			r.duration = c.getInt(c.getColumnIndexOrThrow(ANDROID_COL_DURATION));
		} catch (IllegalArgumentException ex) {
		}
		try {
			r.artistId = c.getString(c.getColumnIndexOrThrow(ANDROID_COL_ARTIST_ID));
		} catch (IllegalArgumentException ex) {
		}
		try {
			r.composer = c.getString(c.getColumnIndexOrThrow(ANDROID_COL_COMPOSER));
		} catch (IllegalArgumentException ex) {
		}
		try {
			r.albumId = c.getInt(c.getColumnIndexOrThrow(ANDROID_COL_ALBUM_ID));
		} catch (IllegalArgumentException ex) {
		}
		try {
			r.track = c.getInt(c.getColumnIndexOrThrow(ANDROID_COL_TRACK));
		} catch (IllegalArgumentException ex) {
		}
		try {
			r.year = c.getString(c.getColumnIndexOrThrow(ANDROID_COL_YEAR));
		} catch (IllegalArgumentException ex) {
		}
		try {
			r.isRingtone = c.getInt(c.getColumnIndexOrThrow(ANDROID_COL_IS_RINGTONE));
		} catch (IllegalArgumentException ex) {
		}
		try {
			r.isMusic = c.getInt(c.getColumnIndexOrThrow(ANDROID_COL_IS_MUSIC));
		} catch (IllegalArgumentException ex) {
		}
		try {
			r.isAlarm = c.getInt(c.getColumnIndexOrThrow(ANDROID_COL_IS_ALARM));
		} catch (IllegalArgumentException ex) {
		}
		try {
			r.isNotification = c.getInt(c.getColumnIndexOrThrow(ANDROID_COL_IS_NOTIFICATION));
		} catch (IllegalArgumentException ex) {
		}
		try {
			r.isPodcast = c.getInt(c.getColumnIndexOrThrow(ANDROID_COL_IS_PODCAST));
		} catch (IllegalArgumentException ex) {
		}
		try {
			r.bookmark = c.getString(c.getColumnIndexOrThrow(ANDROID_COL_BOOKMARK));
		} catch (IllegalArgumentException ex) {
		}
		try {
			r.albumArtist = c.getString(c.getColumnIndexOrThrow(ANDROID_COL_ALBUM_ARTIST));
		} catch (IllegalArgumentException ex) {
		}
		try {
			r.artistKey = c.getString(c.getColumnIndexOrThrow(ANDROID_COL_ARTIST_KEY));
		} catch (IllegalArgumentException ex) {
		}
		try {
			r.artist = c.getString(c.getColumnIndexOrThrow(ANDROID_COL_ARTIST));
		} catch (IllegalArgumentException ex) {
		}
		try {
			r.albumKey = c.getString(c.getColumnIndexOrThrow(ANDROID_COL_ALBUM_KEY));
		} catch (IllegalArgumentException ex) {
		}
		try {
			r.album = c.getString(c.getColumnIndexOrThrow(ANDROID_COL_ALBUM));
		} catch (IllegalArgumentException ex) {
		}
		// Keeps the equality key set even when android_id is absent or null, e.g. _id 42 gives
		// "42"; if _id was missing as well this yields "0".
		if (r.androidId == null)
			r.androidId = String.valueOf(r._id);
		r.uri = uriPrefix + r._id;
		return r;
	}

	/**
	 * This table's column, or else the media store's column of the same name without the leading
	 * underscore, e.g. "mime_type" for "_mime_type".
	 */
	private static int columnIndex(Cursor c, String column) {
		// getColumnIndex returns -1 for an absent name; the unprefixed lookup then throws
		// IllegalArgumentException if that is absent too, which the caller's try swallows.
		int index = c.getColumnIndex(column);
		return index >= 0 ? index : c.getColumnIndexOrThrow(column.substring(1));
	}

	/**
	 * Returns null for a null uri, a null cursor or an empty result; otherwise parses only the
	 * first row, with no uri prefix, and the finally closes the cursor on every path.
	 */
	public static RRRingtone parseFromUri(Context c, Uri uri) {
		if (uri == null)
			return null;
		Cursor cur = c.getContentResolver().query(uri, null, null, null, null);
		if (cur == null)
			return null;
		try {
			if (cur.moveToFirst()) {
				return parseFromCursor(cur);
			} else {
				return null;
			}
		} finally {
			cur.close();
		}
	}

	/**
	 * Starts at the first row whatever the cursor's position and returns an empty list for a null
	 * or empty cursor. The cursor is left open and past its last row, so closing it is the
	 * caller's job.
	 */
	public static ArrayList<RRRingtone> parseListFromCursor(Cursor c) {
		ArrayList<RRRingtone> ret = new ArrayList<RRRingtone>();
		if (c != null && c.moveToFirst()) {
			while (!c.isAfterLast()) {
				ret.add(parseFromCursor(c));
				c.moveToNext();
			}
		}
		return ret;
	}

	/**
	 * Leaves out _id, so an insert gets a fresh row id from SQLite; uri, artistId1 and albumId1
	 * are not stored either.
	 */
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(COL_ANDROID_ID, androidId);
		cv.put(ANDROID_COL_DATA, data);
		cv.put(ANDROID_COL_DISPLAY_NAME, displayName);
		cv.put(ANDROID_COL_SIZE, size);
		cv.put(ANDROID_COL_MIME_TYPE, mimeType);
		cv.put(ANDROID_COL_DATE_ADDED, dateAdded);
		cv.put(ANDROID_COL_IS_DRM, isDrm);
		cv.put(ANDROID_COL_DATE_MODIFIED, dateModified);
		cv.put(ANDROID_COL_TITLE, title);
		cv.put(ANDROID_COL_TITLE_KEY, titleKey);
		cv.put(ANDROID_COL_DURATION, duration);
		cv.put(ANDROID_COL_ARTIST_ID, artistId);
		cv.put(ANDROID_COL_COMPOSER, composer);
		cv.put(ANDROID_COL_ALBUM_ID, albumId);
		cv.put(ANDROID_COL_TRACK, track);
		cv.put(ANDROID_COL_YEAR, year);
		cv.put(ANDROID_COL_IS_RINGTONE, isRingtone);
		cv.put(ANDROID_COL_IS_MUSIC, isMusic);
		cv.put(ANDROID_COL_IS_ALARM, isAlarm);
		cv.put(ANDROID_COL_IS_NOTIFICATION, isNotification);
		cv.put(ANDROID_COL_IS_PODCAST, isPodcast);
		cv.put(ANDROID_COL_BOOKMARK, bookmark);
		cv.put(ANDROID_COL_ALBUM_ARTIST, albumArtist);
		cv.put(ANDROID_COL_ARTIST_KEY, artistKey);
		cv.put(ANDROID_COL_ARTIST, artist);
		cv.put(ANDROID_COL_ALBUM_KEY, albumKey);
		cv.put(ANDROID_COL_ALBUM, album);
		return cv;
	}

	/**
	 * A null ringtone or one with an empty data path only shows a debug toast. ADD inserts all
	 * content values; REMOVE deletes every row whose _data equals this path; any other mode does
	 * nothing.
	 */
	public static void modifyTable(RRRingtone r, Context c, RRMPlaylist.PlaylistModificationMode mode) {
		if (r == null || TextUtils.isEmpty(r.data)) {
			DebugUtils.showDebugToast(c, "Invalid ringtone!!! " + r);
			return;
		}

		if (mode == RRMPlaylist.PlaylistModificationMode.ADD) {
			c.getContentResolver().insert(Uri.parse(CONTENT_URI), r.getContentValues());
		} else if (mode == RRMPlaylist.PlaylistModificationMode.REMOVE) {
			c.getContentResolver().delete(Uri.parse(CONTENT_URI), ANDROID_COL_DATA + "=?", new String[]{r.data});
		}
	}

	/**
	 * Compares androidId only, so two objects read from different sources with the same androidId
	 * count as equal even if other fields differ.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof RRRingtone))
			return false;
		if (o == this)
			return true;
		return ((RRRingtone) o).androidId.equals(androidId);
	}

	@Override
	public int hashCode() {
		// Hashes the same single field equals compares, keeping the two consistent for hash sets
		// and maps.
		return androidId == null ? 0 : androidId.hashCode();
	}

	public String getDurationText(Context c) {
		// duration is in milliseconds: minutes holds the whole minutes and seconds the remainder,
		// e.g. 125000 ms gives 125 s minus 120 s, so 2 and 5, which the timestamp_format resource
		// then formats.
		long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
		long seconds = TimeUnit.MILLISECONDS.toSeconds(duration) -
				TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration));
		return String.format(c.getString(R.string.timestamp_format), minutes, seconds);
	}
}
