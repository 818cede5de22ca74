/*
 * Persists a playlist of tones, with its volume choice, its optional geofence and the app or tone
 * category it serves, as one row of a table reached through the app's content provider. Objects
 * are written through getContentValues and rebuilt by parseFromCursor, which also loads the tone
 * rows whose ids are stored as one comma-joined string. Saving is keyed on the numeric id, so a
 * playlist must get its id from insertIntoDb or parseFromCursor before modifyPlaylist, updateDb or
 * delete can match its row. The same class also creates and migrates the table and seeds the two
 * default playlists on first creation.
 */
package com.mitarel.randomringtonesmanager.model;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Circle;
import com.mitarel.randomringtonesmanager.R;
import com.mitarel.randomringtonesmanager.db.RRMDatabaseHelper;
import com.mitarel.randomringtonesmanager.db.RRMProvider;
import com.mitarel.randomringtonesmanager.fragments.PlaylistTonesFragment;
import com.mitarel.randomringtonesmanager.utils.AnalyticsTracker;
import com.mitarel.randomringtonesmanager.utils.AppPreferences;
import com.mitarel.randomringtonesmanager.utils.BroadcastUtils;
import com.mitarel.randomringtonesmanager.utils.DebugUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Playlist model object. This can be constructed from a cursor, and can be loaded into a Cursor.
 * This will also load its RRRingtone objects
 *
 */

public class RRMPlaylist implements RRMDatabaseHelper.DbTable, Serializable {

    private static final long serialVersionUID = 3466345879099653603L;
    public static final String TAG = RRMPlaylist.class.getSimpleName();

    public static final String TABLE_NAME = "RRMPlaylist";
    public static final String NULL_COL_HACK = "name";

    public static final String COL_ID = "_id";
    public static final String COL_VOLUME = "volume";
    public static final String COL_NAME = "name";
    public static final String COL_TONES = "tones";
    public static final String COL_GEOFENCE_REQUESTID = "geofence_requestid";
    public static final String COL_GEOFENCE_LAT_LNG = "geofence_latlng";
    public static final String COL_PLAYLIST_APP_PACKAGENAME = "app_packagename";
    public static final String COL_PLAYLIST_APP_NAME = "appname";
    // Deprecated: tone is determined by package name
    @Deprecated
    public static final String COL_TONETYPE = "tonetypes";

    public static final String PACKAGENAME_RINGTONE = "com.mitarel.randomringtonesmanager.ringtones";
    public static final String PACKAGENAME_TEXTTONES = "com.mitarel.randomringtonesmanager.texttones";
    public static final String PACKAGENAME_DEFAULT_NOTIFICATION = "com.mitarel.randomringtonesmanager.defaultnoise";
    public static final String PACKAGENAME_ALARMS = "com.mitarel.randomringtonesmanager.alarms";

    public static final String APPNAME_RINGTONE = "Ringtones";
    public static final String APPNAME_DEFAULT_NOTIFICATION = "Default Notifications";
    public static final String APPNAME_ALARMS = "Alarms";

    /**
     * Every column is declared STRING, so numbers such as volume go into these columns and come
     * back as text; parseFromCursor parses them back.
     */
    public static final String CREATE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
            + " (" + COL_ID + " INTEGER PRIMARY KEY,"
            + COL_NAME + " STRING,"
            + COL_TONES + " STRING,"
            + COL_GEOFENCE_REQUESTID + " STRING,"
            + COL_GEOFENCE_LAT_LNG + " STRING,"
            + COL_VOLUME + " STRING,"
            + COL_PLAYLIST_APP_PACKAGENAME + " STRING,"
            + COL_PLAYLIST_APP_NAME + " STRING"
            + ");";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + RRMProvider.getMimeTypeBase() + ".RRMPlaylist";
    public static final String CONTENT_URI = RRMProvider.getContentUriBase() + "/RRMPlaylist";

    public static HashMap<String, String> sProjectionMap;

    /**
     * Display name shown in toasts and logs; it is not used to find the row.
     */
    public String name;
    /**
     * Row key; 0 means not yet inserted, which makes getContentValues leave the key out.
     */
    public int id;

    /**
     * Tones currently in the playlist; only their androidId values are saved, joined into the
     * tones column.
     */
    public ArrayList<RRRingtone> mTonesList = new ArrayList<RRRingtone>();

    private String geofenceRequestId;
    /**
     * Geofence stored as "latitude,longitude,radius", for example "51.5,-0.12,200.0"; the geofence
     * getters split it on commas by position.
     */
    private String latLngRadiusStr;
    /**
     * Encoded volume: -2 vibrate, -1 silent, 0 device default, otherwise a percentage from 10 to
     * 100.
     */
    private int volume = 0;
    /**
     * Either one of the PACKAGENAME_* constants for built-in tone categories or the package name
     * of another installed app.
     */
    private String appPackageName;
    private String appName;

    public RRMPlaylist() {
    }

    public RRMPlaylist(String appPackageName, String appName) {
        this.appPackageName = appPackageName;
        this.appName = appName;
    }

    /**
     * Built as "<package>,<id>", for example
     * "com.mitarel.randomringtonesmanager.ringtones,1". The id is only meaningful after
     * insertIntoDb or parseFromCursor has set it.
     */
    public String generateGeofenceRequestId() {
        return appPackageName + "," + id;
    }

    public String getGeofenceRequestId() {
        return geofenceRequestId;
    }

    /**
     * Records the geofence id and circle on this object, then rewrites the whole row by id, so all
     * other fields are saved as they stand in memory too. Listeners are told through a local
     * broadcast only when a row was actually updated.
     */
    public boolean modifyPlaylist(Context context, Geofence request, Circle circle) {
        geofenceRequestId = request.getRequestId();
        LatLng latLng = circle.getCenter();
        double radius = circle.getRadius();
        // Concatenating doubles with commas gives the positional format the geofence getters split
        // apart again.
        latLngRadiusStr = latLng.latitude + "," + latLng.longitude + "," + radius;

        ContentValues cv = getContentValues();

        String[] whereArgs = { String.valueOf(id) };
        Uri uri = Uri.parse(RRMPlaylist.CONTENT_URI);
        int rowsUpdated = context.getContentResolver().update(uri, cv, COL_ID + "=?", whereArgs);

        if (rowsUpdated == 0) {
            Log.e(TAG, "Nothing updated!?");
            return false;
        } else {
            Log.d(TAG, "Updated geofence for " + name);
            LocalBroadcastManager.getInstance(context).sendBroadcast(BroadcastUtils.playlistChangedIntent(this, context));
            return true;
        }
    }

    /**
     * Finds the playlist whose stored geofence request id matches the given one and builds it from
     * the first matching row; an empty id or no match returns null. The cursor is closed on both
     * paths.
     */
    public static RRMPlaylist parseFromGeofenceRequestId(Context context, String requestId) {
        if (TextUtils.isEmpty(requestId)) {
            DebugUtils.showDebugToast(context, "Empty requestId!?");
            return null;
        }
        Log.d(TAG, "Parsing " + requestId);

        Cursor cursor = context.getContentResolver().query(Uri.parse(CONTENT_URI), null,
                COL_GEOFENCE_REQUESTID + " = ?", new String[] {requestId}, null);

        if (cursor != null && cursor.moveToFirst()) {
            // parseFromCursor reads the current row, so the cursor must already be on the first
            // row here.
            RRMPlaylist playlist = RRMPlaylist.parseFromCursor(cursor, context);
            cursor.close();
            return playlist;
        } else {
            Log.e(TAG, "Invalid cursor!!");
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
    }

    /**
     * Maps the stored volume to a setting: each percentage range rounds up to the next step of
     * ten, so 25 gives _30 and 100 gives _100. Values from 1 to 5 give VIBRATE, as do negative
     * values other than -1, and anything above 100 leaves the result null.
     */
    public VolumeSetting getVolumeSetting() {
        // we use -1 for 'Silent'
        // and -2 for 'Vibrate'
        VolumeSetting volumeSetting = null;
        if (volume == -1) {
            volumeSetting = VolumeSetting.SILENT;
        } else if (volume == -2) {
            volumeSetting = VolumeSetting.VIBRATE;
        } else if (volume == 0) {
            volumeSetting = VolumeSetting.DEVICE_DEFAULT;
        } else if (volume <= 5) {
            volumeSetting = VolumeSetting.VIBRATE;
        } else if (volume <= 10) {
            volumeSetting = VolumeSetting._10;
        } else if (volume <= 20) {
            volumeSetting = VolumeSetting._20;
        } else if (volume <= 30) {
            volumeSetting = VolumeSetting._30;
        } else if (volume <= 40) {
            volumeSetting = VolumeSetting._40;
        } else if (volume <= 50) {
            volumeSetting = VolumeSetting._50;
        } else if (volume <= 60) {
            volumeSetting = VolumeSetting._60;
        } else if (volume <= 70) {
            volumeSetting = VolumeSetting._70;
        } else if (volume <= 80) {
            volumeSetting = VolumeSetting._80;
        } else if (volume <= 90) {
            volumeSetting = VolumeSetting._90;
        } else if (volume <= 100) {
            volumeSetting = VolumeSetting._100;
        }

        return volumeSetting;
    }

    /**
     * Same mapping as the instance method, for a raw volume number; for example 55 gives _60 and
     * -1 gives SILENT.
     */
    public static VolumeSetting getVolumeSetting(int volume) {
        // we use -1 for 'Silent'
        // and -2 for 'Vibrate'
        VolumeSetting volumeSetting = null;
        if (volume == -1) {
            volumeSetting = VolumeSetting.SILENT;
        } else if (volume == -2) {
            volumeSetting = VolumeSetting.VIBRATE;
        } else if (volume == 0) {
            volumeSetting = VolumeSetting.DEVICE_DEFAULT;
        } else if (volume <= 5) {
            volumeSetting = VolumeSetting.VIBRATE;
        } else if (volume <= 10) {
            volumeSetting = VolumeSetting._10;
        } else if (volume <= 20) {
            volumeSetting = VolumeSetting._20;
        } else if (volume <= 30) {
            volumeSetting = VolumeSetting._30;
        } else if (volume <= 40) {
            volumeSetting = VolumeSetting._40;
        } else if (volume <= 50) {
            volumeSetting = VolumeSetting._50;
        } else if (volume <= 60) {
            volumeSetting = VolumeSetting._60;
        } else if (volume <= 70) {
            volumeSetting = VolumeSetting._70;
        } else if (volume <= 80) {
            volumeSetting = VolumeSetting._80;
        } else if (volume <= 90) {
            volumeSetting = VolumeSetting._90;
        } else if (volume <= 100) {
            volumeSetting = VolumeSetting._100;
        }

        return volumeSetting;
    }

    /**
     * Built-in categories get a localized label from resources; any other package shows its stored
     * app name, or an empty string when there is none.
     */
    public String getToneTypeString(Context context) {
        String toneTypeName = "";

        switch (appPackageName) {
            case PACKAGENAME_RINGTONE:
                toneTypeName = context.getString(R.string.ringtones);
                break;
            case PACKAGENAME_TEXTTONES:
                toneTypeName = context.getString(R.string.texttones);
                break;
            case PACKAGENAME_DEFAULT_NOTIFICATION:
                toneTypeName = context.getString(R.string.defaultnotificationsound);
                break;
            case PACKAGENAME_ALARMS:
                toneTypeName = context.getString(R.string.alarms_beta);
                break;
            default:
                if (!TextUtils.isEmpty(appName)) {
                    toneTypeName = appName;
                }
                break;
        }
        return toneTypeName;
    }

    public String getPackageName() {
        return appPackageName;
    }

    public String getAppName() {
        return appName;
    }

    /**
     * The built-in categories have no real app behind them, so each gets a bundled drawable; any
     * other package name is looked up as an installed app, falling back to the launcher icon when
     * it is not installed.
     */
    public static Drawable getAppIcon(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        switch (packageName) {
            case PACKAGENAME_RINGTONE:
                // Google Dialer icon
                return context.getResources().getDrawable(R.drawable.ic_google_dialer);
            case PACKAGENAME_TEXTTONES:
                // SMS icon
                return context.getResources().getDrawable(R.drawable.ic_nexus_sms);
            case PACKAGENAME_DEFAULT_NOTIFICATION:
                // notification icon, tinted charcoal
                Drawable icon = context.getResources().getDrawable(R.drawable.ic_notifications_white_48dp);
                // Wrapping and mutating before tinting keeps the tint on this copy instead of the
                // drawable state shared with other users of the same resource.
                icon = DrawableCompat.wrap(icon);
                icon = icon.mutate();
                DrawableCompat.setTint(icon, context.getResources().getColor(R.color.drawer_charcoal));
                return icon;
            case PACKAGENAME_ALARMS:
                // alarm icon
                return context.getResources().getDrawable(R.drawable.ic_alarm_white_48dp);
            default:
                try {
                    return packageManager.getApplicationInfo(packageName, 0).loadIcon(packageManager);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(TAG, "No icon found!! for " + packageName);
                    return context.getResources().getDrawable(R.drawable.ic_launcher);
                }

        }
    }

    /* do we vibrate with this playlist? */
    public boolean shouldVibrate(Context context) {
        return AppPreferences.shouldVibrateOnSms(context);
    }

    /* do we play tone even when audio focus is busy? */
    public boolean shouldPlayWhileAudioFocusIsBusy(Context context) {
        return AppPreferences.shouldPlayRingtoneWhileBusy(context);
    }

    /**
     * Converts a setting to a number by switch rather than enum order; each percentage setting
     * gives its own number, for example _40 gives 40.
     */
    public static int getIntFromVolumeSetting(VolumeSetting volumeSetting) {
        int volume = 0;
        switch (volumeSetting) {
            case VIBRATE:
                volume = -1;
                break;
            case SILENT:
                volume = -2;
                break;
            case DEVICE_DEFAULT:
                volume = 0;
                break;
            case _10:
                volume = 10;
                break;
            case _20:
                volume = 20;
                break;
            case _30:
                volume = 30;
                break;
            case _40:
                volume = 40;
                break;
            case _50:
                volume = 50;
                break;
            case _60:
                volume = 60;
                break;
            case _70:
                volume = 70;
                break;
            case _80:
                volume = 80;
                break;
            case _90:
                volume = 90;
                break;
            case _100:
                volume = 100;
                break;
        }

        return volume;
    }

    /**
     * Stores the encoded number that getVolumeSetting reads back, so VIBRATE saved here reads back
     * as VIBRATE from -2.
     */
    public void setVolume(VolumeSetting volumeSetting) {
        // -2 for VIBRATE
        // -1 for SILENT
        // 0 for DEVICE_DEFAULT
        switch (volumeSetting) {
            case VIBRATE:
                volume = -2;
                break;
            case SILENT:
                volume = -1;
                break;
            case DEVICE_DEFAULT:
                // 0 means whatever is the current volume while the tone is playing
                volume = 0;
                break;
            case _10:
                volume = 10;
                break;
            case _20:
                volume = 20;
                break;
            case _30:
                volume = 30;
                break;
            case _40:
                volume = 40;
                break;
            case _50:
                volume = 50;
                break;
            case _60:
                volume = 60;
                break;
            case _70:
                volume = 70;
                break;
            case _80:
                volume = 80;
                break;
            case _90:
                volume = 90;
                break;
            case _100:
                volume = 100;
                break;
            default:
                volume = 0;
                break;
        }
    }

    public static Uri getContentUri() {
        return Uri.parse(CONTENT_URI);
    }

    /**
     * modifyPlaylist inserts or removes a tone to the playlist
     *
     * @param ringtone         to insert or remove into this list
     * @param context          to access the content resolver and show toasts with
     * @param modificationMode whether we add or remove tone from list
     * @param showToast        whether to show a toast after a successful update
     */
    public void modifyPlaylist(RRRingtone ringtone, Context context, PlaylistModificationMode modificationMode, boolean showToast) {
        // A tone without a data path is rejected before the list or the database is touched.
        if (ringtone != null && !TextUtils.isEmpty(ringtone.data)) {
            if (mTonesList == null) {
                mTonesList = new ArrayList<>();
            }

            if (modificationMode == PlaylistModificationMode.ADD) {
                // No check against existing entries is made, so adding the same tone twice stores
                // its id twice in the joined string.
                mTonesList.add(ringtone);
            } else if (modificationMode == PlaylistModificationMode.REMOVE) {
                // Removal relies on RRRingtone's equals to find the matching entry.
                mTonesList.remove(ringtone);
            }

            ContentValues cv = getContentValues();

            String[] whereArgs = { String.valueOf(id) };
            Uri uri = Uri.parse(RRMPlaylist.CONTENT_URI);
            // The whole row is rewritten from memory, including the full joined id list, not just
            // the changed tone.
            int rowsUpdated = context.getContentResolver().update(uri, cv, COL_ID + "=?", whereArgs);

            Log.v(TAG, "UPDATE " + ringtone.androidId);
            if (rowsUpdated == 0) {
                // When no row has this id, the values are inserted as a new row; the id the
                // provider assigns is not read back into this object.
                Log.d(TAG, "Nothing updated! Inserting!");

                context.getContentResolver().insert(uri, cv);
                Cursor c = context.getContentResolver().query(uri, null, null, null, null);
                Log.d(TAG, "Cursor count is " + c.getCount());
                c.close();
            } else {
                // Toasts appear only after a successful update, never after the fallback insert.
                if (showToast) {
                    if (modificationMode == PlaylistModificationMode.ADD) {
                        Toast.makeText(context, ringtone.displayName + " added to " + name, Toast.LENGTH_SHORT).show();
                    } else if (modificationMode == PlaylistModificationMode.REMOVE) {
                        Toast.makeText(context, ringtone.displayName + " removed from " + name, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else {
            Log.e(TAG, "ringtone is null!!");
        }
    }

    /**
     * Inserts the playlist as a new row and copies the id parsed from the returned content URI
     * back onto the object, which later id-based updates depend on. Returns the same object it was
     * given.
     */
    public static RRMPlaylist insertIntoDb(RRMPlaylist playlist, Context context) {
        Uri insertUri = context.getContentResolver().insert(Uri.parse(RRMPlaylist.CONTENT_URI), playlist.getContentValues());
        playlist.id = (int) ContentUris.parseId(insertUri);

        AnalyticsTracker.trackEvent(context, "Special Item Viewed", playlist.getToneTypeString(context) + " Playlist Created");

        return playlist;
    }

    /**
     * Returns RRMPlaylist based on column names on this object and the values they contain
     *
     * @return ContentValues of the object
     */
    public ContentValues getContentValues() {
        // Leaving out the key when id is 0 lets the INTEGER PRIMARY KEY column assign a fresh
        // rowid on insert.
        ContentValues cv = new ContentValues();
        if (id != 0) {
            cv.put(COL_ID, id);
        }
        cv.put(COL_NAME, name);
        // Tones are saved as their ids, each followed by a comma, e.g. "12,34,".
        cv.put(COL_TONES, joinToneIds(mTonesList));
        cv.put(COL_GEOFENCE_REQUESTID, geofenceRequestId);
        cv.put(COL_GEOFENCE_LAT_LNG, latLngRadiusStr);
        cv.put(COL_VOLUME, volume);
        cv.put(COL_PLAYLIST_APP_PACKAGENAME, appPackageName);
        cv.put(COL_PLAYLIST_APP_NAME, appName);

        return cv;
    }

    /**
     * Returns an RRMPlaylist based on values in the cursor
     *
     * @param cursor The SQLDB cursor
     * @return a new instance of RRMPlaylist
     */
    public static RRMPlaylist parseFromCursor(Cursor cursor, Context context) {
        // Reads only the cursor's current row; the count check does not move the cursor, so the
        // caller must position it first. An empty or null cursor gives null.
        RRMPlaylist playlist = null;

        if (cursor != null && cursor.getCount() > 0) {
            RRMPlaylist rrmPlaylist = new RRMPlaylist();
            int id = cursor.getInt(cursor.getColumnIndex(COL_ID));
            if (id == 0) {
                Log.e(TAG, "playlist id is 0");
            }
            String name = cursor.getString(cursor.getColumnIndex(COL_NAME));
            String tones = cursor.getString(cursor.getColumnIndex(COL_TONES));
            String requestId = cursor.getString(cursor.getColumnIndex(COL_GEOFENCE_REQUESTID));
            String latLngRadiusStr = cursor.getString(cursor.getColumnIndex(COL_GEOFENCE_LAT_LNG));
            String volumeStr = cursor.getString(cursor.getColumnIndex(COL_VOLUME));
            String appPackageName = cursor.getString(cursor.getColumnIndex(COL_PLAYLIST_APP_PACKAGENAME));
            String appName = cursor.getString(cursor.getColumnIndex(COL_PLAYLIST_APP_NAME));

            // A missing or non-numeric volume, including a null column (Integer.parseInt throws
            // NumberFormatException on null), falls back to 0, which means device default.
            int volume = 0;
            try {
                volume = Integer.parseInt(volumeStr);
            } catch (NumberFormatException ignored) {
            }

            rrmPlaylist.appName = appName;
            rrmPlaylist.appPackageName = appPackageName;
            rrmPlaylist.id = id;
            rrmPlaylist.name = name;
            // This runs a second query per playlist to turn the stored id string into tone
            // objects.
            rrmPlaylist.mTonesList = loadTonesByIds(tones, context);
            rrmPlaylist.geofenceRequestId = requestId;
            rrmPlaylist.latLngRadiusStr = latLngRadiusStr;
            rrmPlaylist.volume = volume;

            playlist = rrmPlaylist;
        }

        if (playlist == null) {
            Log.w(TAG, "Warning: playlist is null!");
        }
        return playlist;
    }

    @Override
    public void onCreate(SQLiteDatabase db, Context context) {
        db.execSQL(CREATE_SQL);
        // create the default playlists
        db.execSQL("INSERT INTO " + TABLE_NAME + " (" + COL_NAME + ", " + COL_TONES + ", " + COL_PLAYLIST_APP_PACKAGENAME + "," + COL_PLAYLIST_APP_NAME + ") Values ('Default Ringtones', '','" + PACKAGENAME_RINGTONE + "','" + APPNAME_RINGTONE + "')");
        db.execSQL("INSERT INTO " + TABLE_NAME + " (" + COL_NAME + ", " + COL_TONES + ", " + COL_PLAYLIST_APP_PACKAGENAME + "," + COL_PLAYLIST_APP_NAME + ") Values ('Default Default Notifications', '','" + PACKAGENAME_DEFAULT_NOTIFICATION + "','" + APPNAME_DEFAULT_NOTIFICATION + "')");

        // The ids 1 and 2 follow from the two inserts into the fresh table, which get rowids 1 and
        // 2 in insertion order; these stub objects carry only package, app name and id for the
        // saved defaults.
        RRMPlaylist playlist = new RRMPlaylist(PACKAGENAME_RINGTONE, APPNAME_RINGTONE);
        playlist.id = 1;
        AppPreferences.saveDefaultPlaylist(context, playlist);

        playlist = new RRMPlaylist(PACKAGENAME_DEFAULT_NOTIFICATION, APPNAME_DEFAULT_NOTIFICATION);
        playlist.id = 2;
        AppPreferences.saveDefaultPlaylist(context, playlist);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion, Context context) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

        if (oldVersion < 3) {
            // No column type is given, so SQLite adds the column with no declared type.
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_GEOFENCE_REQUESTID);
        }
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_GEOFENCE_LAT_LNG);
        }
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_VOLUME);
        }
        if (oldVersion < 6) {
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_PLAYLIST_APP_PACKAGENAME);
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_PLAYLIST_APP_NAME);

            // map the old tonetypes values to package names
            db.execSQL("UPDATE " + TABLE_NAME + " SET app_packagename = '"+PACKAGENAME_RINGTONE+"' WHERE tonetypes=1000");
            db.execSQL("UPDATE " + TABLE_NAME + " SET app_packagename = '"+PACKAGENAME_TEXTTONES+"' WHERE tonetypes=2000");
            // only ringtone playlists get an app name here
            db.execSQL("UPDATE " + TABLE_NAME + " SET appname = '" +APPNAME_RINGTONE+"' WHERE tonetypes=1000");
        }
        if (oldVersion < 7) {
            // Removes every playlist for the alarm and default-notification categories; the counts
            // are only logged.
            int nAlarms = db.delete(TABLE_NAME, COL_PLAYLIST_APP_PACKAGENAME + "=?", new String[] { PACKAGENAME_ALARMS });
            int nNotifications = db.delete(TABLE_NAME, COL_PLAYLIST_APP_PACKAGENAME + "=?", new String[] { PACKAGENAME_DEFAULT_NOTIFICATION });
            Log.d(TAG, "Deleted " + nAlarms + " " + nNotifications);
        }
    }

    @Override
    public boolean shouldDropOnUpgrade() {
        return false;
    }

    @Override
    public void drop(SQLiteDatabase db) {
        db.execSQL("DROP TABLE " + TABLE_NAME);
    }

    /**
     * load a list of tones by their ids
     *
     * @param ids     a comma separated list of ids
     * @param context to load from
     * @return a List of RRRingtones
     */
    private static ArrayList<RRRingtone> loadTonesByIds(String ids, Context context) {
        Log.d(TAG, "ids is " + ids);
        // An empty string splits to one empty argument, giving a single "android_id=?" check for
        // the empty value.
        String[] args = ids.split(",");

        // construct selection string based on how many results we have
        // every element gets separated by "OR"
        String selection = "";
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                selection += " OR ";
            }
            selection += "android_id=?";
        }
        ArrayList<RRRingtone> tones = new ArrayList<RRRingtone>();
        Cursor cursor = context.getContentResolver().query(Uri.parse(RRRingtone.CONTENT_URI), null, selection, args, null);
        // if we have results
        if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Each row is parsed with the media URI from PlaylistTonesFragment, so tones built
                // here resolve against the same media location.
                tones.add(RRRingtone.parseFromCursor(cursor, PlaylistTonesFragment.getMediaUri(context)));
                cursor.moveToNext();
            }
            cursor.close();
        } else {
            // An empty result gives an empty list, not null.
            Log.e(TAG, "Error finding tones for query");
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return tones;
    }

    /**
     * join the android ids of a list of tones into a String
     * each id is followed by a comma
     *
     * @param list of ringtones to join ids
     * @return a String representation of the list
     */
    private static String joinToneIds(ArrayList<RRRingtone> list) {
        if (list == null) {
            return "";
        }
        String joinedIds = "";
        for (int i = 0; i < list.size(); i++) {
            joinedIds += list.get(i).androidId + ",";
        }
        Log.d(TAG, joinedIds);
        return joinedIds;
    }

    /**
     * Does this playlist contain the given tone
     *
     * @param tone to check
     * @return true if tone exists here
     */
    public boolean contains(RRRingtone tone) {
        // Null tones and a null list both give false instead of throwing; matching uses
        // RRRingtone's equals.
        return tone != null && mTonesList != null && mTonesList.contains(tone);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof RRMPlaylist)) {
            return false;
        }

        return ((RRMPlaylist) obj).id == id;
    }

    /**
     * Deletes by id only; if nothing matched, for example because the playlist was never inserted,
     * the failure is only logged.
     */
    public static void delete(RRMPlaylist playlist, Context context) {
        String[] args = new String[]{playlist.id + ""};
        int rowsDeleted = context.getContentResolver().delete(Uri.parse(CONTENT_URI), COL_ID + "=?", args);
        if (rowsDeleted == 0) {
            Log.e(TAG, "Error removing " + playlist.name);
        }
    }

    /**
     * Rewrites every column of the row with this id from the object's current fields; a missing
     * row is only logged, not inserted.
     */
    public static void updateDb(RRMPlaylist playlist, Context context) {
        String[] whereArgs = new String[]{playlist.id + ""};
        ContentValues cv = playlist.getContentValues();

        int rowsUpdated = context.getContentResolver().update(Uri.parse(CONTENT_URI), cv, COL_ID + "=?", whereArgs);
        if (rowsUpdated == 0) {
            Log.e(TAG, "Error updating " + playlist.name);
        }
    }

    /**
     * Returns null when no geofence was ever set; otherwise the first two comma-separated parts
     * become latitude and longitude.
     */
    public LatLng getGeoFenceLatLng() {
        if (TextUtils.isEmpty(latLngRadiusStr)) {
            return null;
        }
        String[] splitFence = latLngRadiusStr.split(",");
        return new LatLng(Double.parseDouble(splitFence[0]), Double.parseDouble(splitFence[1]));
    }

    /**
     * Returns -1.0 as the no-geofence marker; otherwise the third comma-separated part is the
     * radius.
     */
    public double getGeoFenceRadius() {
        if (TextUtils.isEmpty(latLngRadiusStr)) {
            return -1.0;
        }
        String[] splitFence = latLngRadiusStr.split(",");
        return Double.parseDouble(splitFence[2]);
    }

    public enum PlaylistModificationMode {
        ADD,
        REMOVE
    }

    /**
     * The conversion methods above map these by switch, so reordering or adding constants does not
     * change stored numbers, but each new constant needs a case in every switch.
     */
    public enum VolumeSetting {
        VIBRATE,
        SILENT,
        _10,
        _20,
        _30,
        _40,
        _50,
        _60,
        _70,
        _80,
        _90,
        _100,
        DEVICE_DEFAULT
    }
}
