package com.mitarel.randomringtonesmanager.utils;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.mitarel.randomringtonesmanager.R;
import com.mitarel.randomringtonesmanager.RRMApplication;
import com.mitarel.randomringtonesmanager.activities.SoundInspectorActivity;
import com.mitarel.randomringtonesmanager.broadcast_receivers.PhoneCallBroadcastReceiver;
import com.mitarel.randomringtonesmanager.model.RRMPlaylist;
import com.mitarel.randomringtonesmanager.model.RRRingtone;
import com.mitarel.randomringtonesmanager.utils.alive.MusicPlayerService;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * Static helpers for tone editing and deletion, playlist updates, setting the device ringtone, and
 * playback. The two last-pick indices below are process-wide state shared by every caller.
 */
public class RingtoneUtils
{


  private static final String logTag = "RingtoneUtils";
  /**
   * Index of the last default-noise pick. It is kept apart from lastToneIndex so the two pickers
   * don't disturb each other's repeat avoidance. It holds a list position, not a tone, so after
   * the playlist changes it may point at a different tone.
   */
  static int lastDefaultIndex = -1;
  /**
   * Shared by every playlist passed to playNextTone. -1 means nothing has been picked yet.
   */
  private static int lastToneIndex = -1;


  /**
   * Prompt to edit/remove a tone from the list.
   *
   * @param context         Android {@link Context}.
   * @param ringtone        the ringtone to edit.
   */
  public static void showToneOptions(final Context context, final RRRingtone ringtone) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.dialog_title);

    // Item positions follow the order of R.array.dialog_options: 0 edits, 1 deletes, and anything
    // else is ignored.
    builder.setItems(R.array.dialog_options, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
        switch (item) {
          case 0: // Edit the file
            RingtoneUtils.editRingtone(ringtone, context);
            break;
          case 1: // Delete the file
            AlertDialog.Builder confirm = new AlertDialog.Builder(context);
            confirm.setTitle(R.string.dialog_confirm_delete);
            confirm.setMessage(String.format(context.getString(R.string.dialog_confirm_message),
                ringtone.title));

            confirm.setPositiveButton(context.getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // The file is removed first. The media row, the playlist entry and the broadcast
                // follow only when that succeeds, so a failed delete leaves every record in place.
                boolean deleted = new File(ringtone.data).delete();

                if (deleted) {
                  ContentResolver contentResolver = context.getContentResolver();
                  contentResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                      MediaStore.Audio.Media._ID + "=?", new String[]{ringtone.androidId});
                  String success = context.getString(R.string.dialog_deleted_tone);
                  Toast.makeText(context, success, Toast.LENGTH_SHORT).show();
                  RingtoneUtils.removeFromPlaylist(context, ringtone);
                  // Sent after the playlist removal so that listeners reload a playlist that no
                  // longer holds the tone.
                  LocalBroadcastManager.getInstance(context).sendBroadcast(BroadcastUtils.fileDeletedIntent());
                } else {
                  String fail = context.getString(R.string.dialog_deleted_tone_failed);
                  Toast.makeText(context, fail, Toast.LENGTH_SHORT).show();
                }

                dialog.dismiss();
              }
            });

            confirm.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            });

            confirm.show();
            break;
          default:
            break;
        }
      }
    });

    builder.show();
  }

  private static void removeFromPlaylist(Context context, RRRingtone ringtone) {
    // Only the first playlist row is parsed and updated. A null or empty cursor skips the update.
    Cursor playlistCursor = context.getContentResolver().query(Uri.parse(RRMPlaylist.CONTENT_URI), null, null, null, null);
    if (playlistCursor != null && playlistCursor.moveToFirst()) {
      RRMPlaylist playlist = RRMPlaylist.parseFromCursor(playlistCursor, context);
      playlist.modifyPlaylist(ringtone, context, RRMPlaylist.PlaylistModificationMode.REMOVE, true);
    }
    // Closed here whether or not a row was found.
    if (playlistCursor != null && !playlistCursor.isClosed()) {
      playlistCursor.close();
    }
  }


  /**
   * Try using Ringdroid to edit the ringtone file.
   *
   * @param ringtone the tone.
   * @param context  context.
   */
  private static void editRingtone(final RRRingtone ringtone, final Context context) {

    // We need to get the URI from where Ringdroid will load from
    Uri mediaUri = getMediaStoreUri(ringtone, context);

    if (mediaUri == null) {
      AnalyticsTracker.trackError(context, "RRManagerUtils", "Uri null in editRingtone for " + ringtone.data);
      DebugUtils.showToast(context, "Problem editing this ringtone :(");
      return;
    }

    try {
      // Start Ringdroid
      ComponentName cn = new ComponentName("com.ringdroid", "com.ringdroid.RingdroidEditActivity");
      Intent intent = new Intent();
      intent.setComponent(cn);
      // The intent carries the DATA path of the media row, not the content Uri itself. A missing
      // row gives null, which only shows a toast.
      Uri dataUri = resolveDataUri(context, mediaUri);

      if (dataUri != null) {
        intent.setData(dataUri);
        // Throws ActivityNotFoundException when the editor component is not installed. The catch
        // below turns that into an offer to open its store listing.
        context.startActivity(intent);
      } else {
        AnalyticsTracker.trackError(context, "RRManagerUtils", "null uri in editRingtone for " + ringtone.data);
        DebugUtils.showToast(context, "Could not edit ringtone :(");
      }
    } catch (ActivityNotFoundException ex) {
      Log.e(logTag, "error: ", ex);
      AlertDialog.Builder confirm = new AlertDialog.Builder(context);
      confirm.setTitle(R.string.dialog_error_nosuchactivity);
      confirm.setMessage(context.getString(R.string.dialog_error_nosuchactivity_message));

      confirm.setPositiveButton(context.getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // Redirect user to the Play Store to download the app
          context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ringdroid")));
        }
      });

      confirm.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      });

      confirm.show();
    }
  }


  /**
   * Returns a {@link Uri} which can be used to edit a file.
   */
  private static Uri getMediaStoreUri(RRRingtone ringtone, Context context) {
    return Uri.parse(getAudioMediaBaseUri(context) + ringtone.androidId);
  }

  /**
   * Builds the base {@link String} representation of the audio media content {@link Uri}.
   */
  private static String getAudioMediaBaseUri(Context context) {
    return
        "content://media/" + AppPreferences.getQueryStrategy(context) + "/audio/media/";
  }


  /**
   * Based on whether or not the file we are loading has been scanned,
   * we can load it from different sources, so we need to resolve the path
   * dynamically depending on the information we have (the Uri).
   *
   * @param context     Android context
   * @param mediaUri    the (content-) Uri to verify
   * @return if successful, the Uri of the stored file path to pass to the edit activity
   */
  public static Uri resolveDataUri(Context context, Uri mediaUri) {
    Cursor c = null;
    try {
      // No projection is given, so all columns come back. DATA must be among them, or
      // getColumnIndexOrThrow throws IllegalArgumentException.
      c = context.getContentResolver().query(mediaUri,
          null,
          null,
          null,
          null);

      // Make sure the Cursor is pointing to a valid row
      if (c != null && c.moveToFirst()) {
        // The file path from DATA is wrapped as a Uri. An empty cursor gives null.
        return Uri.parse(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
      }

      return null;
    } finally {
      // Runs on every exit, including the early return, so the cursor never outlives the call.
      if (c != null) {
        c.close();
      }
    }
  }

  /**
   * Display the "default playlist error" dialog.
   */
  public static void showDefaultPlaylistError(final Context context) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.dialog_default_playlist_error_title);
    builder.setMessage(context.getString(R.string.dialog_default_playlist_error_message));
    builder.setPositiveButton(context.getString(R.string.dialog_drawer_ok), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    builder.show();
  }

  /**
   * Refreshes the current tone for the package the playlist belongs to.
   *
   * @param thisPlaylist the PL to refresh
   * @param context      context
   */
  public static void refreshPlaylistState(RRMPlaylist thisPlaylist, Context context) {
    // Only the ringtone and default-noise packages are refreshed; any other package name does
    // nothing. Each branch picks a new tone before broadcasting the change.
    switch (thisPlaylist.getPackageName()) {
      case ("com.mitarel.randomringtonesmanager.ringtones"):
        PhoneCallBroadcastReceiver.setRandomRingtone(context);
        BroadcastUtils.sendDefaultRingtoneChanged(context);
        break;
      case ("com.mitarel.randomringtonesmanager.defaultnoise"):
        playDefaultNoise(context);
        BroadcastUtils.sendDefaultRingtoneChanged(context);
        break;
    }
  }


  /**
   * Adds the ringtone to or removes it from the tone table and the playlist,
   * then broadcasts the playlist change.
   */
  public static void applyToneSelection(final RRRingtone ringtone, final boolean selected, final RRMPlaylist playlist, final Context context) {
    Log.d(logTag, "onRingtoneSelected " + ringtone.displayName);
    DebugUtils.startTimer("onToneSelected");
    new Thread(new Runnable() {
      @Override
      public void run() {
        // The tone table changes first, then the playlist. The broadcast goes out only after both
        // are done.
        if (selected) {
          RRRingtone.modifyTable(ringtone, context, RRMPlaylist.PlaylistModificationMode.ADD);
          playlist.modifyPlaylist(ringtone, context, RRMPlaylist.PlaylistModificationMode.ADD, true);
        } else {
          RRRingtone.modifyTable(ringtone, context, RRMPlaylist.PlaylistModificationMode.REMOVE);
          playlist.modifyPlaylist(ringtone, context, RRMPlaylist.PlaylistModificationMode.REMOVE, true);
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(BroadcastUtils.playlistChangedIntent(playlist, context));
      }
    }).run();
    DebugUtils.stopTimer();
  }

  /**
   * Converts DIP units to Pixels.
   *
   * @param passedDP DP value that you want to get Px from...
   */
  public static float dipToPx(Context context, int passedDP) {
    // Scales by display density, e.g. 16 dp at density 2.0 gives 32.0 px. The result is not
    // rounded.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, passedDP, context.getResources().getDisplayMetrics());
  }


  /**
   * Possibly return a real file path from a given Uri
   *
   * @param context The context
   * @param uri     The Uri to query.
   */
  public static String getFilePathFromUri(final Context context,
                                          final Uri uri) throws URISyntaxException {

    // Scheme matching ignores case. Any scheme other than content or file returns null.
    if ("content".equalsIgnoreCase(uri.getScheme())) {
      String[] projection = {MediaStore.Images.Media.DATA};
      Cursor cursor = null;
      try {
        cursor = context.getContentResolver()
            .query(uri, projection, null, null, null);
        // A null cursor or a missing DATA column raises an exception, which the empty catch turns
        // into a null return.
        int column_index = cursor
            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        // An empty result also ends in null.
        if (cursor.moveToFirst()) {
          return cursor.getString(column_index);
        }
      } catch (Exception e) {
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    } else if ("file".equalsIgnoreCase(uri.getScheme())) {
      return uri.getPath();
    }
    return null;
  }


  /**
   * Take the file and insert it into the Media DB as a ringtone.
   */
  public static Uri insertIntoRingtoneDb(final RRRingtone ringtone,
                                         final Context context) {
    // The target table is chosen from the file path by getContentUriForPath below.
    ContentValues values = new ContentValues();
    values.put(MediaStore.Audio.Media.DATA, ringtone.data);
    values.put(MediaStore.Audio.Media.TITLE, ringtone.displayName);
    values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/*");
    values.put(MediaStore.Audio.Media.ARTIST, ringtone.artist);
    // Marks the row as a ringtone only, clearing the notification, alarm and music flags.
    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
    values.put(MediaStore.Audio.Media.IS_ALARM, false);
    values.put(MediaStore.Audio.Media.IS_MUSIC, false);

    // Insert it into the database
    Uri tableUri = MediaStore.Audio.Media.getContentUriForPath(ringtone.data);

    // insert into Ringtone DB
    Uri uri = context.getContentResolver()
        .insert(tableUri, values);

    // insert returns null when the row could not be added, so callers must check the result. The
    // toast is shown only on success.
    if (uri != null) {
      DebugUtils.showToast(context, "Successfully inserted into Android Ringtone DB.");
    }

    return uri;

  }


  /**
   * Returns a random UUID.
   *
   * @return A random id in string format.
   */
  public static String generateRandomId() {
    return UUID.randomUUID().toString();
  }


  /**
   * Load all playlists and group them by package name.
   *
   * @param context Context.
   * @return playlists keyed by package name.
   */
  public static LinkedHashMap<String, ArrayList<RRMPlaylist>> groupPlaylistsByPackage(Context context) {

    ArrayList<RRMPlaylist> pl_list;
    // LinkedHashMap keeps packages in the order they are first met in the cursor, and each list
    // keeps cursor row order. A null or empty cursor gives an empty map.
    LinkedHashMap<String, ArrayList<RRMPlaylist>> results = new LinkedHashMap<>();

    Cursor playlistCursor = context.getContentResolver().query(Uri.parse(RRMPlaylist.CONTENT_URI), null, null, null, null);
    if (playlistCursor != null) {
      if (playlistCursor.getCount() > 0) {

        playlistCursor.moveToFirst();

        while (!playlistCursor.isAfterLast()) {
          RRMPlaylist playlist = RRMPlaylist.parseFromCursor(playlistCursor, context);

          // The first playlist for a package starts a new list; later ones are appended to it.
          if (results.get(playlist.getPackageName()) == null) {
            // insert an arrayList of one
            pl_list = new ArrayList<>();
            pl_list.add(playlist);
            results.put(playlist.getPackageName(), pl_list);
          } else {
            // put the playlist in the already made arrayList
            pl_list = results.get(playlist.getPackageName());
            pl_list.add(playlist);
          }

          playlistCursor.moveToNext();
        }
      }

      // Close the cursor, empty or not
      playlistCursor.close();
    }

    return results;
  }


  /**
   * Set the given ringtone as the device default for the given type, looking it up in the
   * external and internal media stores and inserting it if it isn't found.
   *
   * @param context    context.
   * @param ringtone   the tone.
   * @param ringerType the {@link RingtoneManager} type.
   */
  public static void setDeviceRingtone(final Context context, final RRRingtone ringtone, int ringerType) throws SecurityException {
    Cursor internal;
    try {
      // Lookup order is the external store, then internal, then inserting a new row. Matching is
      // by exact DATA path.
      Cursor external = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
          MediaStore.MediaColumns.DATA + "=?",
          new String[]{ringtone.data}, null);

      if (external != null && !external.isClosed() && external.getCount() > 0) {
        // When several rows share the path, the first row wins and the rest only trigger a
        // warning.
        external.moveToFirst();
        String id = external.getString(external.getColumnIndex(MediaStore.Audio.Media._ID));
        Uri newUri = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + id);

        // A SecurityException from writing the setting is reported here. The method still returns
        // without trying the internal store or an insert.
        try {
          RingtoneManager.setActualDefaultRingtoneUri(context, ringerType, newUri);
          notifyRingtoneChanged(context);
        } catch (SecurityException e) {
          AnalyticsTracker.trackError(context, "PhoneCallBroadcastReceiver", e.toString());
          DebugUtils.showToast(context, "RRM failed to change the ringtone!");
        }

        if (external.getCount() > 1) {
          Log.w(logTag, "Multiple external entries found for " + ringtone.displayName);
        }

        Log.d(logTag, "Successfully set new ringtone: " + ringtone.displayName);
        external.close();
        AnalyticsTracker.trackDailyUsage(context);
        return;
      } else {
        Log.e(logTag, "Nothing found for " + ringtone.displayName + ". Trying internal");
      }

      if (external != null) {
        external.close();
      }

      // Reached only when the external store had no row for this path.
      internal = context.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null,
          MediaStore.MediaColumns.DATA + "=?",
          new String[]{ringtone.data}, null);

      if (internal != null && !internal.isClosed() && internal.getCount() > 0) {
        internal.moveToFirst();
        String id = internal.getString(internal.getColumnIndex(MediaStore.Audio.Media._ID));
        Uri newUri = Uri.parse(MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/" + id);

        try {
          RingtoneManager.setActualDefaultRingtoneUri(context, ringerType, newUri);
          notifyRingtoneChanged(context);
        } catch (SecurityException e) {
          AnalyticsTracker.trackError(context, "PhoneCallBroadcastReceiver", e.toString());
          DebugUtils.showToast(context, "RRM failed to change the ringtone!");
        }

        if (internal.getCount() > 1) {
          Log.w(logTag, "Multiple internal entries found for " + ringtone.displayName);
        }

        Log.d(logTag, "Successfully set new ringtone: " + ringtone.displayName);
        internal.close();

        AnalyticsTracker.trackDailyUsage(context);

        return;
      } else {
        Log.w(logTag, "Still haven't found " + ringtone.displayName);
      }

      if (internal != null) {
        internal.close();
      }

      // If we get here, the tone wasn't found. Let's insert it and try again
      Uri newUri = insertIntoRingtoneDb(ringtone, context);
      // A SecurityException from this branch is not caught locally and reaches the outer catch.
      if (newUri != null) {
        RingtoneManager.setActualDefaultRingtoneUri(context, ringerType, newUri);
        notifyRingtoneChanged(context);

        Log.d(logTag, "I hope that worked!");
        AnalyticsTracker.trackDailyUsage(context);
      } else {
        Log.e(logTag, "uri is null!");
        AnalyticsTracker.trackError(context, "PhoneCallBroadcastReceiver", "null uri in setRingtone!");
      }
    } catch (SecurityException e) {
      // Permission failures from the queries, and write failures from the insert branch, both end
      // here with the same storage toast.
      Crashlytics.logException(e);
      DebugUtils.showToast(context, "RRM Does not have storage permissions");
    }
  }

  private static void notifyRingtoneChanged(Context context) {
    BroadcastUtils.sendDefaultRingtoneChanged(context);
  }


  /**
   * If the playlist has items, select one at random and start a {@code MediaPlayer} to play it.
   */
  public static void playNextTone(final Context context, RRMPlaylist playlist, boolean looping, int interruptionPriority) {
    // An empty playlist plays nothing and leaves lastToneIndex unchanged.
    if (playlist.mTonesList.size() > 0) {
      int toneIndex = RRMApplication.getRandom().nextInt(playlist.mTonesList.size());

      // There is only one re-roll, and only for playlists of more than two tones. With 3 tones a
      // repeat still happens with chance 1/3 × 1/3 = 1/9. With 2 tones repeats are never avoided
      // and occur half the time.
      if (playlist.mTonesList.size() > 2 && lastToneIndex == toneIndex) {
        // try not repeating the last tone if we can help it
        Log.w(logTag, toneIndex + " is same as last time. Trying to get another MPS_ID...");
        toneIndex = RRMApplication.getRandom().nextInt(playlist.mTonesList.size());

        if (toneIndex == lastToneIndex) {
          DebugUtils.showDebugToast(context, "playing the same ringtone as last time...");
        }

        Log.d(logTag, "target id is " + toneIndex);
      }

      // Stored even when the re-roll repeated, so the next call compares against this pick.
      lastToneIndex = toneIndex;

      if (AppPreferences.shouldUseNotificationApi(context)) {
        playToneWithNotification(context, playlist, toneIndex);
      } else {
        final RRRingtone tone = playlist.mTonesList.get(toneIndex);

        MusicPlayerService.ServiceLauncher.startPlayback(context, tone.data, looping, interruptionPriority, tone, playlist);
        // Playback is recorded and broadcast as soon as it starts, not after it finishes.
        SoundInspectorActivity.Companion.addRingtone(tone, playlist, context);
        BroadcastUtils.sendNotificationPlayed(context, tone, playlist);
      }
    }
  }


  /**
   * Plays the tone by posting a notification with it as the sound, and removes
   * the notification once the sound has ended.
   *
   * @param context context.
   * @param playlist playlist.
   * @param toneIndex position of the tone in the playlist.
   */
  @Deprecated
  private static void playToneWithNotification(final Context context, final RRMPlaylist playlist, final int toneIndex) {
    final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    // The tone's DATA path is used directly as the sound Uri.
    Uri ringtoneUri = Uri.parse(playlist.mTonesList.get(toneIndex).data);
    Notification.Builder builder = new Notification.Builder(context)
        .setSmallIcon(android.R.color.transparent)
        .setPriority(AppPreferences.getNotificationPriority(context));

    // AudioAttributes exists only from API 21; older devices fall back to a stream type.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      AudioAttributes audio = new AudioAttributes.Builder()
          .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
          .setUsage(AudioAttributes.USAGE_NOTIFICATION)
          .build();

      builder.setSound(ringtoneUri, audio);
    } else {
      builder.setSound(ringtoneUri, AudioManager.STREAM_RING);
    }


    if (AppPreferences.shouldVibrateOnSms(context)) {
      // The pattern is delay then vibrate, in ms: no delay, then a 1000 ms buzz. The empty pattern
      // below gives no vibration.
      builder.setVibrate(new long[]{0, 1000});
    } else {
      builder.setVibrate(new long[]{});
    }

    final Notification notification = builder.build();

    final int notificationId = RRMApplication.randomDigit();

    // The notification is posted before the duration is read. The Handler created next binds to
    // the calling thread's Looper, so this must run on a thread that has one.
    notificationManager.notify(notificationId, notification);

    // remove the notification after the sound ends
    final Handler toneHandler = new Handler();
    MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
    metadataRetriever.setDataSource(context, ringtoneUri);
    // Duration in ms from the file's metadata. The notification is cancelled that long after
    // posting, e.g. 4200 for a 4.2 s tone.
    int duration = Integer.parseInt(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
    try {
      metadataRetriever.release();
    } catch (IOException e) {
    }

    toneHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        notificationManager.cancel(notificationId);
      }
    }, duration);

    BroadcastUtils.sendNotificationWithPlaylist(context, notification, playlist);

    AnalyticsTracker.trackDailyUsage(context);
  }


  /**
   * Stop the music player service.
   *
   * @param context context
   */
  public static void stopMusicService(Context context) {
    MusicPlayerService.ServiceLauncher.stopPlayback(context);
  }


  public static void playTone(final RRRingtone tone, final Context context, int interruptionPriority) {
    // Always loops and passes no playlist.
    MusicPlayerService.ServiceLauncher.startPlayback(context, tone.data, true, interruptionPriority, tone, null);
  }

  /**
   * Picks a random tone from the default noise playlist and sets it as the notification sound.
   */
  public static void playDefaultNoise(final Context context) {
    // Returns without any change when no default-noise playlist is set.
    RRMPlaylist playlist = AppPreferences.getDefaultPlaylist(context, "com.mitarel.randomringtonesmanager.defaultnoise");

    if (playlist == null) {
      return;
    }

    if (playlist.mTonesList.size() > 0) {
      int toneIndex = RRMApplication.getRandom().nextInt(playlist.mTonesList.size());

      if (playlist.mTonesList.size() > 2 && lastDefaultIndex == toneIndex) {
        // try not repeating the last tone if we can help it
        Log.w(logTag, toneIndex + " is same as last time. Trying to get another MPS_ID...");
        toneIndex = RRMApplication.getRandom().nextInt(playlist.mTonesList.size());

        if (toneIndex == lastDefaultIndex) {
          DebugUtils.showDebugToast(context, "playing the same ringtone as last time...");
        }

        Log.d(logTag, "target id is " + toneIndex);
      }

      lastDefaultIndex = toneIndex;

      // The pick becomes the device notification sound rather than being played now.
      setDeviceRingtone(context, playlist.mTonesList.get(lastDefaultIndex), RingtoneManager.TYPE_NOTIFICATION);
    }
  }


  public static void applyVolumeSetting(final Context context, int percentage,
                                        RRMPlaylist.VolumeSetting volumeSetting) {
    AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    // Without billing access, or with DEVICE_DEFAULT, the ringer is left as it is.
    if (BillingUtils.getInstance().hasAnyAccess() && volumeSetting != RRMPlaylist.VolumeSetting.DEVICE_DEFAULT) {
      if (volumeSetting == RRMPlaylist.VolumeSetting.VIBRATE) {
        // Stream volume is zeroed before the ringer mode switch.
        audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
      } else if (volumeSetting == RRMPlaylist.VolumeSetting.SILENT) {
        audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
      } else {
        audio.setStreamVolume(AudioManager.STREAM_RING, (int) (audio.getStreamMaxVolume(AudioManager.STREAM_RING) * percentage / 100.0), 0);

        // play a short beep at the new volume
        final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_RING, percentage);
        // percentage is also used as the ToneGenerator volume, whose range is 0 to 100.
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
        // released once the beep has played
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
          @Override
          public void run() {
            toneGenerator.release();
          }
        }, 1000);
      }
    }
  }

  public static void createNotificationChannels(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Create the NotificationChannels, but only on API 26+ because
      // the NotificationChannel class is new and not in the support library

      createInformationChannel(context);
      createDownloadChannel(context);
    }
  }

  private static void createDownloadChannel(Context context) {
    CharSequence name = context.getString(R.string.download_channel_name);
    String description = context.getString(R.string.download_channel_description);
    int importance = NotificationManager.IMPORTANCE_HIGH;
    // Notifications are routed to this channel by this exact id string, so any poster must use the
    // same value.
    NotificationChannel channel = new NotificationChannel(
        "NOTIFICATION_CHANNEL_DOWNLOADED_PLAYLIST",
        name, importance);
    channel.setDescription(description);
    // Register the channel with the system. You can't change the importance
    // or other notification behaviors after this.
    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
    notificationManager.createNotificationChannel(channel);
  }

  private static void createInformationChannel(Context context) {
    CharSequence name = context.getString(R.string.information_channel_name);
    String description = context.getString(R.string.information_channel_description);
    int importance = NotificationManager.IMPORTANCE_DEFAULT;
    // Notifications are routed to this channel by this exact id string, so any poster must use the
    // same value.
    NotificationChannel channel = new NotificationChannel(
        "NOTIFICATION_CHANNEL_INFORMATION",
        name, importance);
    channel.setDescription(description);
    // Register the channel with the system. You can't change the importance
    // or other notification behaviors after this.
    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
    notificationManager.createNotificationChannel(channel);
  }
}
