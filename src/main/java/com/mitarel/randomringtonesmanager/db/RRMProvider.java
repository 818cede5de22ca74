/*
 * Exposes the ringtone and playlist tables to other components as a ContentProvider. A UriMatcher
 * maps each path, with or without a trailing numeric id, to code 1 (ringtones) or code 2
 * (playlists). Each operation uses that code to pick a table. A trailing id limits the operation
 * to that row. Reads and writes go through an RRMDatabaseHelper created in onCreate. Changes that
 * touch rows notify the content resolver so observers of those URIs reload. Failures are logged
 * and reported as null or zero rather than thrown.
 */
package com.mitarel.randomringtonesmanager.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.mitarel.randomringtonesmanager.model.RRMPlaylist;
import com.mitarel.randomringtonesmanager.model.RRRingtone;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RRMProvider extends ContentProvider {
	private static final String TAG = RRMProvider.class.getSimpleName();
   
   private RRMDatabaseHelper dbHelper;
   private UriMatcher uriMatcher;
   
   /**
    * Built once on first use. The list path and the item path share one code, so callers tell them
    * apart by the number of path segments.
    */
   private UriMatcher getUriMatcher() {
      if (uriMatcher == null) {
         uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
         
         uriMatcher.addURI("com.mitarel.randomringtonesmanager.provider", "ringtones", 1);
         uriMatcher.addURI("com.mitarel.randomringtonesmanager.provider", "ringtones/#", 1);

         uriMatcher.addURI("com.mitarel.randomringtonesmanager.provider", "RRMPlaylist", 2);
         uriMatcher.addURI("com.mitarel.randomringtonesmanager.provider", "RRMPlaylist/#", 2);
      }
      
      return uriMatcher;
   }
   
   @Override
   public String getType(Uri uri) {
      final int URI_CODE = getUriMatcher().match(uri);

      // A single-row URI gets the same MIME type as the list URI of its table.
      switch (URI_CODE) {
         case 1:
            return RRRingtone.CONTENT_TYPE;
         case 2:
            return RRMPlaylist.CONTENT_TYPE;
         default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
      }
   }

   @Override
   public boolean onCreate() {
      // Uses its own helper instance, not the shared getInstance one.
      dbHelper = new RRMDatabaseHelper(getContext());
      uriMatcher = getUriMatcher();

      return true;
   }

   private static void setupQueryBuilder(SQLiteQueryBuilder queryBuilder, List<String> uriSegments, String tableName,
                                         HashMap<String, String> projectionMap, String idField) {
      // if the URI contains an ID in its last segment, use it to query only that single ID
      if (uriSegments.size() == 2 && idField != null) {
         // The second segment matched "#", so it is all digits, and it is appended as a literal id
         // condition in the builder's WHERE clause.
         queryBuilder.appendWhere(idField + "=" + uriSegments.get(1));
      }

      // set the table name and projection map
      queryBuilder.setTables(tableName);
      queryBuilder.setProjectionMap(projectionMap);
   }

   @Override
   public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      Cursor cursor = null;
      List<String> uriSegments = uri.getPathSegments();

      try {
         SQLiteDatabase db = dbHelper.getReadableDatabase();
         final int URI_CODE = getUriMatcher().match(uri);
         SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

         // An unmatched URI skips both cases, leaving the builder with no table; whatever query
         // then does, an exception is caught below and null is returned.
         switch (URI_CODE) {
            case 1:
               setupQueryBuilder(queryBuilder, uriSegments, "ringtones", RRRingtone.sProjectionMap, "_id");
               break;
            case 2:
               setupQueryBuilder(queryBuilder, uriSegments, "RRMPlaylist", RRMPlaylist.sProjectionMap, "_id");
               break;
         }

         // Groups and having are not supported; only the caller's projection, selection and sort
         // order pass through, with columns mapped by the table's projection map.
         cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
         // Ties the cursor to the requested URI, so a later notifyChange on it tells the cursor's
         // observers to reload.
         cursor.setNotificationUri(getContext().getContentResolver(), uri);
      } catch (Exception e) {
         Log.e(TAG, "Exception in query: ", e);
         cursor = null;
      }

      return cursor;
   }

   @Override
   public int delete(Uri uri, String selection, String[] selectionArgs) {
      int count = 0;
      Set<Uri> urisToNotify = new HashSet<>();

      try {
         // Any exception from here on leaves count at 0, so no notification is sent.
         SQLiteDatabase db = dbHelper.getWritableDatabase();
         final int URI_CODE = getUriMatcher().match(uri);
         urisToNotify.add(uri);
         // A single-row path, e.g. "ringtones/5", also limits the deleted rows to _id=5.
         if (uri.getPathSegments().size() == 2) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()});
         }
         // An unmatched URI deletes nothing and returns 0.
         switch (URI_CODE) {
            case 1:
               count = db.delete("ringtones", selection, selectionArgs);
               break;
            case 2:
               count = db.delete("RRMPlaylist", selection, selectionArgs);
               break;
         }
      } catch (Exception e) {
         Log.e(TAG, "Exception in delete: ", e);
      }

      // Notifying only when rows went away avoids needless reloads for deletes that matched
      // nothing.
      if (count > 0) {
         //notify the content resolver if we have deleted anything
         for (Uri nuri : urisToNotify) {
            getContext().getContentResolver().notifyChange(nuri, null);
         }
      }

      return count;
   }

   @Override
   public Uri insert(Uri uri, ContentValues contentValues) {
      // Stays -1 for an unmatched URI or a failed insert, which makes the method return null.
      long result = -1;
      Uri insertUri = null;
      Uri resultUri = null;
      Set<Uri> urisToNotify = new HashSet<>();

      try {
         SQLiteDatabase db = dbHelper.getWritableDatabase();
         final int URI_CODE = getUriMatcher().match(uri);
         switch (URI_CODE) {
            case 1:
               // The "album" column receives NULL if contentValues is empty, so SQLite still
               // inserts a row. With REPLACE, a row clashing on a unique key is deleted first and
               // the new row id is returned.
               result = db.insertWithOnConflict("ringtones", "album", contentValues, SQLiteDatabase.CONFLICT_REPLACE);
               // Notifications go to the table's base content URI rather than to the URI passed
               // in.
               insertUri = Uri.parse(RRRingtone.CONTENT_URI);
               break;
            case 2:
               result = db.insertWithOnConflict("RRMPlaylist", "name", contentValues, SQLiteDatabase.CONFLICT_REPLACE);
               insertUri = Uri.parse(RRMPlaylist.CONTENT_URI);
               break;
         }
      } catch (Exception e) {
         Log.e(TAG, "error in insert: ", e);
         insertUri = null;
      }

      if (result >= 0 && insertUri != null) {
         // Builds the URI of the new row, for example the base URI plus "/12" for row id 12.
         resultUri = ContentUris.withAppendedId(insertUri, result);
         getContext().getContentResolver().notifyChange(insertUri, null);

         urisToNotify.add(insertUri);
         for (Uri u : urisToNotify) {
            getContext().getContentResolver().notifyChange(u, null);
         }
      }

      return resultUri;
   }

   @Override
   public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      int count = 0;
      Set<Uri> urisToNotify = new HashSet<>();

      try {
         SQLiteDatabase db = dbHelper.getWritableDatabase();
         final int URI_CODE = getUriMatcher().match(uri);

         // Notify this URI, since it should be updated
         urisToNotify.add(uri);
         // A single-row path limits the rows to its id, as in delete.
         if (uri.getPathSegments().size() == 2) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()});
         }

         switch (URI_CODE) {
            case 1:
               // CONFLICT_REPLACE removes any row the update would clash with on a unique key.
               count = db.updateWithOnConflict("ringtones", values, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
               break;
            case 2:
               count = db.updateWithOnConflict("RRMPlaylist", values, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
               break;
         }
      } catch (Exception e) {
         Log.e(TAG, "Exception in update: ", e);
      }

      // count is the number of rows changed; 0 means nothing matched or an exception occurred, so
      // observers are not told.
      if (count > 0) {
         //notify the content resolver if we have updated anything
         getContext().getContentResolver().notifyChange(uri, null);
         for (Uri nuri : urisToNotify) {
            getContext().getContentResolver().notifyChange(nuri, null);
         }
      }

      return count;
   }

   /**
    * Same authority the UriMatcher registers, so URIs built on it resolve to codes 1 and 2.
    */
   public static String getContentUriBase() {
      return "content://com.mitarel.randomringtonesmanager.provider";
   }

   public static String getMimeTypeBase() {
      return "vnd.mitarel.randomringtonesmanager";
   }
}
