/*
 * Imports audio files into a playlist, either a whole folder in the background as an AsyncTask or
 * a single Uri through the static importFile. The constructor connects a MediaScannerConnection,
 * and scanFolder waits on the static scanPending flag, which is true until the scanner connects
 * and again whenever importFile hands a file to the scanner; onScanCompleted clears it after
 * queuing the ringtone's insert on the UI thread. importFile first copies content with a known
 * size into the public Ringtones folder, then tries to parse the Uri directly and falls back to a
 * media scan. Progress and the final count go to the ScanListener, and finishTask disconnects the
 * scanner.
 */
package com.mitarel.randomringtonesmanager.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mitarel.randomringtonesmanager.RRMApplication;
import com.mitarel.randomringtonesmanager.model.RRMPlaylist;
import com.mitarel.randomringtonesmanager.model.RRRingtone;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;

public class RingtoneScanTask extends AsyncTask implements MediaScannerConnection.MediaScannerConnectionClient {
    /**
     * Static, so each new task overwrites it, and callbacks from any running instance go to the
     * most recently supplied listener.
     */
    static WeakReference<ScanListener> listenerRef;
    /** Keeps this task's listener reachable while the task runs; listenerRef alone is weak. */
    private final ScanListener listener;
    WeakReference<Activity> activityRef;
    private static final String TAG = "RingtoneScanTask";
    private final RRMPlaylist playlist;
    /**
     * Shared by all instances and written from scanner callbacks and the background thread;
     * volatile makes those writes visible to the sleeping wait loops in scanFolder.
     */
    private static volatile boolean scanPending;
    private MediaScannerConnection scannerConnection;

    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that constructs
     * the task, and refreshRunnable runs there.
     */
    Handler uiHandler = new Handler();

    public RingtoneScanTask(ScanListener listener, Activity activity, RRMPlaylist playlist) {
        listenerRef = new WeakReference<>(listener);
        this.listener = listener;
        activityRef = new WeakReference<>(activity);
        this.playlist = playlist;
        // Set before connecting so that scanFolder does not begin importing until
        // onMediaScannerConnected clears it.
        scanPending = true;
        scannerConnection = new MediaScannerConnection(activity, this);
        scannerConnection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        scanPending = false;
    }

    @Override
    public void onScanCompleted(String path, final Uri uri) {
        // A null context is logged and then fails the instanceof check below, which throws.
        final Context context = activityRef.get();

        if (context == null) {
            Log.e(TAG, "null context!!");
        }

        if (!(context instanceof Activity)) {
            throw new IllegalArgumentException("Context must be Activity!");
        }

        Activity activity = (Activity) context;
        // Parsing and database work for the scanned file are queued on the UI thread, while
        // scanPending is cleared below without waiting for that runnable to run.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RRRingtone ringtone = RRRingtone.parseFromUri(context, uri);

                if (ringtone != null) {
                    // insert it into the database
                    if (playlist != null) {
                        // The ringtone is added to the table and then to the playlist, and both
                        // happen only when a playlist was given.
                        RRRingtone.modifyTable(ringtone, context, RRMPlaylist.PlaylistModificationMode.ADD);

                        playlist.modifyPlaylist(ringtone, context, RRMPlaylist.PlaylistModificationMode.ADD, false);
                        refreshMediaLibrary(context);

                        Log.d(TAG, "Inserted ringtone");
                    }
                    else {
                        Log.e(TAG, "Manual Insert Failed :(");
                    }
                }
                else {
                    Log.e(TAG, "Manual Insert Failed :(");
                }
            }
        });
        scanPending = false;
    }

    /**
     * Sends the playlist change broadcast once the debounce delay ends; it does nothing once the
     * Activity has been collected.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (activityRef == null || activityRef.get() == null) {
                return;
            }
            LocalBroadcastManager.getInstance(activityRef.get()).sendBroadcast(BroadcastUtils.playlistChangedIntent(playlist, activityRef.get()));
        }
    };

    private void refreshMediaLibrary(Context context) {
        // When randomDigit returns 0, a change broadcast also goes out immediately, in addition to
        // the debounced one.
        if (RRMApplication.randomDigit() == 0) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(BroadcastUtils.playlistChangedIntent(playlist, context));
        }

        // debounce: broadcast the change once no further change came within a second
        uiHandler.removeCallbacks(refreshRunnable);
        uiHandler.postDelayed(refreshRunnable, 1000);
    }

    @Override
    protected void onPreExecute() {
        // The strong listener field keeps a referent alive, so get() is not null here; if a newer
        // task was constructed since, it returns that task's listener.
        listenerRef.get().onTaskStarted();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return scanFolder((String) params[0]);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        reportProgress((Integer[]) values);
    }

    @Override
    protected void onPostExecute(Object result) {
        finishTask((Integer) result);
    }

    protected Integer scanFolder(String... folders) {
        int songsLoaded = 0;

        // Only the first path is scanned; further arguments are ignored.
        String importPath = folders[0];

        Context context = activityRef.get();

        File dir = new File(importPath);

        // listFiles returns null for a missing path or a non-directory, which leads to the -1
        // result below.
        File[] files = dir.listFiles();
        Log.d(TAG, "files is " + files);
        if (files != null && files.length > 0 && context != null) {
            int i = 0;

            for (File f : files) {
                // Before each entry, waits first for the scanner connection and then for the
                // previous file's media scan, polling every 100 ms; an interrupt is printed and
                // the wait goes on.
                while (scanPending) {
                    try {
                        Thread.sleep(100);
                        Log.d(TAG, "Sleeping...");
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // The extension test is case-sensitive, so "TUNE.MP3" is skipped and not counted;
                // directories are skipped too.
                String fileName = f.getName();

                // Check for valid file types
                if (f.isFile() && (fileName.endsWith(".mp3") || fileName.endsWith(".ogg") ||
                        fileName.endsWith(".wav") || fileName.endsWith(".m4a") ||
                        fileName.endsWith(".mp4") || fileName.endsWith(".flac"))) {

                    importFile(context, Uri.parse(f.toURI().toString()), playlist, scannerConnection);
                    i++;
                    // Progress counts imported files against all entries, skipped ones included.
                    // For example, 3 matches among 10 entries report 10, 20 and 30.
                    publishProgress(new Integer[]{(int)(((double)i / (double)files.length) * 100)});
                }
            }
            // finishTask closes the scanner connection, so the last file's scan is awaited too.
            while (scanPending) {
                try {
                    Thread.sleep(100);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Counts files handed to importFile whether or not their import succeeded; e.g. 3
            // audio files among 10 entries returns 3.
            songsLoaded = i;
        }
        else {
            // -1 is returned for an empty or unlistable folder or a collected Activity, while a
            // folder with entries but no audio files returns 0.
            songsLoaded = -1;
        }

        return songsLoaded;
    }

    protected void reportProgress(Integer... progress) {
        int prog = progress[0];

        // A collected listener simply drops the progress value.
        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onProgress(prog);
        }
    }

    protected void finishTask(Integer songsLoaded) {
        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onTaskFinished(songsLoaded, playlist);
        }
        // The scanner is disconnected after the listener has been told, and only if it is still
        // connected.
        if (scannerConnection != null && scannerConnection.isConnected()) {
            scannerConnection.disconnect();
        }
    }

    /**
     * Static, so it can run without a task; a null or disconnected scannerConnection makes the
     * fallback scan log an error instead. It also writes the shared scanPending flag that
     * scanFolder waits on.
     */
    public static void importFile(Context context, Uri uri, RRMPlaylist playlist, MediaScannerConnection scannerConnection) {
        Log.d(TAG, "File Uri: " + uri.toString());

        String importedFilePath = "";
        // On KitKat and later the Uri is first queried for its display name and size; earlier
        // versions go straight to parsing the Uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Cursor cursor = context.getContentResolver()
                    .query(uri, null, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    String displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    Log.i(TAG, "Display Name: " + displayName);

                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    // If the size is unknown, the value stored is null.  But since an
                    // int can't be null in Java, the behavior is implementation-specific,
                    // which is just a fancy term for "unpredictable".  So as
                    // a rule, check if it's null before assigning to an int.  This will
                    // happen often:  The storage API allows for remote files, whose
                    // size might not be locally known.
                    String size = null;
                    // Only content whose size is known is copied; otherwise the original Uri is
                    // kept and parsed as it is.
                    if (!cursor.isNull(sizeIndex)) {
                        // Technically the column stores an int, but cursor.getString()
                        // will do the conversion automatically.
                        size = cursor.getString(sizeIndex);

                        File ringtonesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
                        File newFile = new File(ringtonesDir.getAbsolutePath(), displayName);
                        // Canonical paths resolve "..", so a display name such as "../x.mp3" ends
                        // up outside Ringtones and is refused; the exception is caught below and
                        // the original Uri is kept.
                        if (!newFile.getCanonicalPath().startsWith(ringtonesDir.getCanonicalPath() + File.separator)) {
                            throw new IOException("Invalid file name: " + displayName);
                        }

                        InputStream in = context.getContentResolver().openInputStream(uri);

                        // A file with the same display name is overwritten. Both streams are
                        // closed even when the copy fails, and a failed copy's partial file is
                        // deleted.
                        try (BufferedInputStream bis = new BufferedInputStream(in);
                             OutputStream out = new FileOutputStream(newFile)) {
                            // copy file to the public ringtones folder
                            byte[] buff = new byte[1024];
                            int read = 0;

                            while ((read = bis.read(buff)) != -1) {
                                out.write(buff, 0, read);
                            }

                            // finish copying
                            out.flush();
                        } catch (NullPointerException | IOException e) {
                            newFile.delete();
                            throw e;
                        }
                        // From here on, uri is the copy's file Uri; the fallback below scans it.
                        uri = Uri.fromFile(newFile);
                        Log.d(TAG, "new uri: " + uri.getPath());
                    } else {
                        size = "Unknown";
                    }

                    Log.i(TAG, "Size: " + size);
                }
            }
            catch (NullPointerException | IOException e) {
                // Any IOException or NullPointerException, including a refused name or a failed
                // copy, is only printed, and the import goes on with whatever uri holds.
                e.printStackTrace();
            }
            finally {
                // The cursor is closed whether or not the copy succeeded.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // before we do a full blown scan, try to add it directly from its uri
        RRRingtone ringtone = RRRingtone.parseFromUri(context, uri);

        // Direct parsing worked, so no scan is needed and scanPending is cleared at once to let
        // scanFolder move on.
        if (ringtone != null) {
            // insert it into the database
            RRRingtone.modifyTable(ringtone, context, RRMPlaylist.PlaylistModificationMode.ADD);

            playlist.modifyPlaylist(ringtone, context, RRMPlaylist.PlaylistModificationMode.ADD, false);
            // Unlike onScanCompleted, which debounces, this path sends the change broadcast
            // immediately for each file.
            LocalBroadcastManager.getInstance(context).sendBroadcast(BroadcastUtils.playlistChangedIntent(playlist, context));

            scanPending = false;
        }
        else {
            try {
                importedFilePath = RingtoneUtils.getFilePathFromUri(context, uri);

                Log.d(TAG, "File Path: " + importedFilePath);

                if (scannerConnection != null && scannerConnection.isConnected()) {
                    // Set before scanFile so that scanFolder waits until onScanCompleted clears
                    // it.
                    scanPending = true;
                    scannerConnection.scanFile(importedFilePath, null);
                }
                else {
                    Log.e(TAG, "media scanner not connected!!");
                }
            }
            catch (URISyntaxException e) {
                // A Uri that cannot be turned into a path is skipped, and scanPending is cleared
                // so scanFolder does not wait for a scan that never started.
                scanPending = false;
                e.printStackTrace();
            }
        }
    }

    /**
     * onTaskFinished receives the imported count, or -1, together with the task's playlist.
     */
    public interface ScanListener {
        void onTaskStarted();
        void onProgress(int percentComplete);
        void onTaskFinished(int songsLoaded, RRMPlaylist plist);
    }
}
