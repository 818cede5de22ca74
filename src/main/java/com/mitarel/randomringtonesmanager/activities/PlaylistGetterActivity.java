/*
 * Takes a playlist archive from a scanned QR code, a typed address, a fixed card or an incoming
 * intent, and imports it. Remote files are downloaded, and shared content is copied, into the
 * external cache directory. A chooser dialog then asks which app the playlist is for. The archive
 * is unzipped into a public media folder chosen by that app's package, and the folder is scanned
 * into the playlist before the editor opens. The steps pass state through fields: showImportDialog
 * sets playlistUri and playlistName, onAppSelected uses them to build playlist, and UnzipTask
 * reads playlist to pick its folder.
 */
package com.mitarel.randomringtonesmanager.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdView;
import com.mitarel.randomringtonesmanager.R;
import com.mitarel.randomringtonesmanager.adapters.AppListAdapter;
import com.mitarel.randomringtonesmanager.model.RRMPlaylist;
import com.mitarel.randomringtonesmanager.model.RRRingtone;
import com.mitarel.randomringtonesmanager.utils.AnalyticsTracker;
import com.mitarel.randomringtonesmanager.utils.AppPreferences;
import com.mitarel.randomringtonesmanager.utils.BroadcastUtils;
import com.mitarel.randomringtonesmanager.utils.DebugUtils;
import com.mitarel.randomringtonesmanager.utils.Links;
import com.mitarel.randomringtonesmanager.utils.RingtoneScanTask;
import com.mitarel.randomringtonesmanager.utils.RingtoneUtils;
import com.mitarel.randomringtonesmanager.utils.ZipUtils;
import com.mitarel.randomringtonesmanager.views.AppChooserDialog;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This activity handles user input and accesses a remote file specified by the user and streams its contents.
 * It can be opened by
 * 1. the home activity, which shows the cards to choose a playlist source from
 * 2. an intent carrying a file or link, for example a link on the internet.
 */
public class PlaylistGetterActivity extends BaseActivity implements
        MediaScannerConnection.MediaScannerConnectionClient,
        AppListAdapter.OnAppSelectedListener{

    /**
     * Log tag, also passed as the source name when errors are tracked.
     */
    public static final String TAG = PlaylistGetterActivity.class.getSimpleName();
    /**
     * One client serves every download; calls are enqueued, so their callbacks run on a background
     * thread rather than the UI thread.
     */
    private final OkHttpClient httpClient = new OkHttpClient();

    /**
     * The up arrow leads to onUpButtonClicked, which simply finishes this activity.
     */
    @Override
    protected BaseActivity.ActionBarType getActionBarType() {
        return BaseActivity.ActionBarType.ARROW;
    }

    /**
     * Returns false; onCreate supplies the whole layout itself through setContentView.
     */
    @Override
    protected boolean hasBaseLayout() {
        return false;
    }

    /**
     * Created and stored in the database by onAppSelected, read by UnzipTask to choose the output
     * folder, and replaced by the scan task's result when it finishes.
     */
    private RRMPlaylist playlist;
    ViewGroup qrCardView;
    ViewGroup enterUrlCardView;
    ViewGroup subredditCardView;
    /**
     * Reused for both fixed playlist cards; after initCards it holds only the last one looked up,
     * since each card keeps its own listener.
     */
    ViewGroup cardView;
    /**
     * One reference shared by the download, unzip and scan steps; each step overwrites it, so a
     * dismiss always acts on the dialog shown most recently.
     */
    private ProgressDialog progressDialog;
    /**
     * File name without ".rrm", set when the import dialog opens and copied into the new playlist
     * in onAppSelected.
     */
    private String playlistName;
    /**
     * Local path of the archive to unzip; also reused by onRefreshRequested to unzip the same file
     * again.
     */
    private Uri playlistUri;
    private ViewGroup rootView;
    /**
     * True only when the caller set the "fromhome" extra; decides whether the source cards are
     * wired up.
     */
    private boolean fromHome;

    /**
     * Create this activity's intent
     * @param fromHome whether this activity was opened from the home screen or other means
     * @return the requested intent
     */
    public static Intent createIntentFromHome(Context context, boolean fromHome) {
        // The extra key must match the one onCreate reads, otherwise fromHome stays false and no
        // cards are wired.
        Intent intent = new Intent(context, PlaylistGetterActivity.class);
        intent.putExtra("fromhome", fromHome);
        return intent;
    }

    /**
     * Create this activity's intent
     * @param url the url to parse
     * @return the requested intent
     */
    public static Intent createIntentFromUrl(Context context, String url) {
        Intent intent = new Intent(context, PlaylistGetterActivity.class);
        // handleIntentData picks this up: an http or https address is downloaded, while content
        // and file URIs are imported locally.
        intent.setData(Uri.parse(url));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init
        setContentView(R.layout.activity_playlistgetter);
        // Kept as the anchor view for the snackbars shown by the download and scan callbacks.
        this.rootView = (ViewGroup)findViewById(R.id.activity_playlistgetter);

        // start gathering intent data
        this.handleIntentData();
        // when opened from home, populate the view with our cardviews
        this.fromHome = getIntent().getBooleanExtra("fromhome", false);
        // Intent data is handled on every creation whatever fromHome is; with no data,
        // handleIntentData does nothing and returns false.
        if(fromHome) {
            // When not opened from home the card fields stay null and no card responds to clicks.
            initCards();
        }
    }

    @Override
    protected View getAdView() {
        // Delegates to createAdView, which returns null here.
        return this.createAdView();
    }

    /**
     * Wires all five cards to the single cardClickListener, which tells them apart by view id.
     */
    private void initCards() {
        // starter
        this.setTitle(getString(R.string.playlist_getter_title));

        // custom cardviews - get the card views
        this.qrCardView = (ViewGroup) this.findViewById(R.id.playlist_getter_qr_card_view);
        this.enterUrlCardView = (ViewGroup) this.findViewById(R.id.playlist_getter_enterurl_card_view);
        this.subredditCardView = (ViewGroup) this.findViewById(R.id.playlist_getter_subreddit_card_view);
        cardView = (ViewGroup) this.findViewById(R.id.navi_card_viewgroup);
        cardView.setOnClickListener(cardClickListener);
        cardView = (ViewGroup) this.findViewById(R.id.sonic2_card_viewgroup);
        cardView.setOnClickListener(cardClickListener);
        // custom cardviews - apply click listener
        this.qrCardView.setOnClickListener(this.cardClickListener);
        this.enterUrlCardView.setOnClickListener(this.cardClickListener);
        this.subredditCardView.setOnClickListener(this.cardClickListener);
    }

    /** Listener for the cards */
    private View.OnClickListener cardClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // Ids not listed here fall through the switch and do nothing.
            switch (view.getId()) {
                // navi-card
                case R.id.navi_card_viewgroup:
                    // Fixed playlist addresses go through the same parseAndLoad and download path
                    // as typed or scanned ones.
                    PlaylistGetterActivity.this.parseAndLoad("http://playlists.example/rrm/Navi SMS.rrm");
                    AnalyticsTracker.trackEvent(view.getContext(),"Special Item Viewed", "Whats New: Navi Clicked");
                    break;
                case R.id.sonic2_card_viewgroup:
                    PlaylistGetterActivity.this.parseAndLoad("http://playlists.example/rrm/Sonic 2 SMS.rrm");
                    AnalyticsTracker.trackEvent(view.getContext(),"Special Item Viewed", "Whats New: Sonic 2 Clicked");
                    break;

                // QR Code
                case R.id.playlist_getter_qr_card_view:
                    // The scan intent is aimed at one scanner package; request code 0 is the value
                    // onActivityResult checks for.
                    Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                    intent.setPackage("com.google.zxing.client.android");
                    intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                    try {
                        startActivityForResult(intent, 0);
                        AnalyticsTracker.trackEvent(view.getContext(),"Special Item Viewed", "Playlist Getter: Scan QR Code");
                    } catch (ActivityNotFoundException e) {
                        // ZXING not installed, show a dialog
                        showZxingInstallDialog();
                    }
                    break;

                // Enter Clicked
                case R.id.playlist_getter_enterurl_card_view:
                    // create and show a dialog asking for user input
                    AlertDialog.Builder builder = new AlertDialog.Builder(PlaylistGetterActivity.this);
                    // A plain EditText serves as the dialog's whole content view.
                    final EditText urlInput = new EditText(PlaylistGetterActivity.this);
                    // fill in with last url entered just for convenience of not having to retype a long address
                    String lastUrlEntered = AppPreferences.getStringPref(PlaylistGetterActivity.this, "rrmlasturlentered");
                    urlInput.setText(lastUrlEntered);
                    // URI text variation gives a keyboard suited to typing addresses.
                    urlInput.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
                    urlInput.setSingleLine(true);
                    // configure dialog
                    builder.setTitle(PlaylistGetterActivity.this.getString(R.string.playlist_getter_enter_url_title))
                            .setMessage(PlaylistGetterActivity.this.getString(R.string.playlist_getter_enter_url_message))
                            .setView(urlInput)
                            .setPositiveButton(R.string.dialog_new_playlist_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // start the music downloading!
                                    String url = urlInput.getText().toString();
                                    // Saved before loading, so even an address that fails to
                                    // download is offered again next time.
                                    AppPreferences.setStringPref(PlaylistGetterActivity.this, "rrmlasturlentered", url);
                                    PlaylistGetterActivity.this.parseAndLoad(url);
                                }
                            });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // canceled, do nothing
                        }
                    });
                    // show the dialog
                    AlertDialog dialog = builder.create();
                    // Asks for the soft keyboard to open together with the dialog; the window
                    // exists once create has returned.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    dialog.show();
                    AnalyticsTracker.trackEvent(view.getContext(),"Special Item Viewed", "Playlist Getter: Enter Url");
                    break;

                // subreddit clicked
                case R.id.playlist_getter_subreddit_card_view:
                    // Opens the subreddit link defined in Links; no playlist is loaded from this
                    // card.
                    PlaylistGetterActivity.this.startActivity(Links.subredditLink);
                    AnalyticsTracker.trackEvent(view.getContext(),"Special Item Viewed", "Playlist Getter: View Subreddit Clicked");
                    break;
            }
        }
    };

    /**
     * Shown only when no activity handles the scan intent; Yes opens the scanner's store listing
     * and both answers are tracked.
     */
    private void showZxingInstallDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.playlist_getter_zxing_dialog_title))
                .setMessage(getString(R.string.playlist_getter_zxing_dialog_message))
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // open the app in google play
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.zxing.client.android"));
                        startActivity(intent);
                        AnalyticsTracker.trackEvent(PlaylistGetterActivity.this, "Special Item Viewed", "Playlist Getter: Get ZXing Dialog: Yes");
                    }
                }).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // canceled, do nothing
                        AnalyticsTracker.trackEvent(PlaylistGetterActivity.this, "Special Item Viewed", "Playlist Getter: Get ZXing Dialog: No");
                    }
                });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only results for request code 0, the QR scan, are handled; cancelled scans are ignored.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // the user selected a QR code and scanning was successful. get the data
                String contents = intent.getStringExtra("SCAN_RESULT");
                String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
                // parse the data!
                this.parseAndLoad(contents);
            }
        }
    }

    /** Closes the stream, if there is one, after a copy that may have failed part way. */
    private static void closeQuietly(Closeable stream) {
        // A null stream is skipped because an exception can occur before a stream is opened; close
        // errors are swallowed since the copy result has already been decided or reported.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The dialog is posted to the UI thread so network callbacks can call this; the tracking call
     * runs on the caller's thread.
     */
    private void showError(final String errorText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(PlaylistGetterActivity.this).setTitle(PlaylistGetterActivity.this.getString(R.string.playlist_getter_error_title))
                        .setMessage(errorText).setPositiveButton(R.string.awwman, null).show();
            }
        });
        AnalyticsTracker.trackError(this, TAG, errorText);
    }

    @Override
    protected void onUpButtonClicked() {
        // Finishes outright, with no confirmation and no result set.
        this.finish();
    }

    /** Scan the intent for a url. If it exists, then attempt to download from it **/
    private boolean handleIntentData() {
        // Routes intent data by scheme: a content URI (or one containing "gmail-ls") is copied
        // into the cache and imported, a file URI is imported in place, and http or https is
        // downloaded. Other schemes are only tracked. Returns true whenever any data was present,
        // whether or not the import worked.
        if(getIntent().getData() != null) {
            // there is something in the intent. Examine it to find a url or a local file
            Uri intentUri = getIntent().getData();
            if(!intentUri.getScheme().equals("http") && !intentUri.getScheme().equals("https")) {
                if(intentUri.toString().contains("gmail-ls") || "content".equals(intentUri.getScheme())) {
                    // email attachment from gmail, handle it!
                    Cursor returnCursor =
                            this.getContentResolver().query(intentUri, null, null, null, null);
                    // A null or empty cursor skips the copy, so no import dialog appears for this
                    // URI.
                    if(returnCursor != null && returnCursor.moveToFirst()) {
                        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        // The index is negative when the provider offers no display name column;
                        // nothing is copied then.
                        if(nameIndex >= 0) {
                            String fileName = returnCursor.getString(nameIndex);
                            Log.d(TAG, fileName);

                            InputStream in = null;
                            OutputStream out = null;
                            // keep only the last path segment so the copy stays inside the cache directory
                            String outputPath = this.getExternalCacheDir().getPath() + "/" + new File(fileName).getName();
                            try {
                                in = this.getContentResolver().openInputStream(intentUri);
                                out = new FileOutputStream(outputPath);
                                // Copies in 4 KB chunks until read returns 0 or -1.
                                byte[] buf = new byte[4096];
                                int len;
                                while ((len = in.read(buf)) > 0) {
                                    out.write(buf, 0, len);
                                }
                                // Closed before the import dialog so the cached copy is complete;
                                // the later closeQuietly calls on already closed streams are
                                // harmless.
                                out.close();
                                in.close();
                                // Parsing a bare path gives a URI without a scheme whose getPath
                                // is that path, which is how showImportDialog and UnzipTask turn
                                // it back into a File.
                                intentUri = Uri.parse(outputPath);
                                this.showImportDialog(intentUri);
                            } catch (IOException e) {
                                e.printStackTrace();
                                showError(getString(R.string.playlist_getter_error_exceptioninfileoutputstream, e.getMessage()));
                            } finally {
                                closeQuietly(in);
                                closeQuietly(out);
                            }
                        }
                    }
                    // The cursor is closed on every path where the query returned one, including
                    // when the copy failed.
                    if (returnCursor != null) {
                        returnCursor.close();
                    }
                } else if("file".equals(intentUri.getScheme())){
                    // import it
                    this.showImportDialog(intentUri);
                }
            } else {
                // download
                this.downloadPlaylist(intentUri);
            }
            // track event
            AnalyticsTracker.trackEvent(PlaylistGetterActivity.this, "Special Item Viewed", "Get playlist: " + intentUri.toString());
            // True means data was present, not that the download or import succeeded.
            return true;
        }
        return false;
    }

    /**
     * Shared entry for scanned, typed and fixed addresses. Any exception here, such as a null scan
     * result reaching Uri.parse, is reported with the invalid QR code message plus the raw text.
     */
    private void parseAndLoad(String contents) {
        try {
            downloadPlaylist(Uri.parse(contents));
        } catch (Exception e) {
            showError(getString(R.string.playlist_getter_error_invalidqrcode) +" QR Code contents: " + contents);
        }
    }

    /**
     * Shows an indeterminate progress dialog, builds a request, and enqueues it. The success
     * callback streams the body into the cache under the URI's last path segment, then opens the
     * import dialog.
     */
    private void downloadPlaylist(final Uri fileUri) {
        // we have a valid file, downloading it
        this.progressDialog = ProgressDialog.show(this, getString(R.string.playlist_editor_downloading_file),
                getString(R.string.playlist_editor_downloading_file_message, fileUri.getPath()), true);
        this.progressDialog.show();

        Request request = null;
        try {
            // The builder rejects malformed or non-http(s) addresses with
            // IllegalArgumentException; the dialog is closed, the message is shown and no call is
            // made.
            request = new Request.Builder().url(fileUri.toString()).build();
        } catch (IllegalArgumentException e) {
            this.progressDialog.dismiss();
            this.showError(e.getMessage());
            return;
        }
        this.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(final Response response) {
                // Any non-2xx status ends here with a snackbar; the body is closed and no import
                // starts.
                if (!response.isSuccessful()) {
                    DebugUtils.showLongSnackbar(rootView, "Unexpected code " + response);
                    PlaylistGetterActivity.this.progressDialog.dismiss();
                    closeQuietly(response.body());
                    return;
                }

                Headers responseHeaders = response.headers();
                // Every response header is printed to standard output, one "name: value" line
                // each.
                for (int i = 0, size = responseHeaders.size(); i < size; i++) {
                    System.out.println(responseHeaders.name(i) + ": " + responseHeaders.value(i));
                }

                OutputStream outputFileStream = null;
                try {
                    // build a file from the extracted file name
                    String fileName = fileUri.getPath().substring(fileUri.getPath().lastIndexOf('/') + 1);
                    File outputFile = new File(PlaylistGetterActivity.this.getExternalCacheDir().getPath() + "/" + fileName);
                    // FileOutputStream truncates an existing file anyway, so downloading the same
                    // name again overwrites the earlier copy.
                    if(!outputFile.exists()) {
                        outputFile.createNewFile();
                    }
                    // create an InputStream from the downloaded file and open an OutputStream to the downloaded file
                    InputStream downloadedFile = response.body().byteStream();
                    BufferedInputStream inputStream = new BufferedInputStream(downloadedFile);
                    outputFileStream = new FileOutputStream(outputFile);

                    // commence streaming!
                    byte buff[] = new byte[1024];
                    int dataSize;
                    while ((dataSize = inputStream.read(buff)) != -1) {
                        outputFileStream.write(buff, 0, dataSize);
                    }
                    // done writing. clean up
                    outputFileStream.flush();
                    outputFileStream.close();
                    inputStream.close();

                    // show a dialog to confirm importing this file
                    Uri outputFileUri = Uri.parse(outputFile.getAbsolutePath());
                    PlaylistGetterActivity.this.progressDialog.dismiss();
                    PlaylistGetterActivity.this.showImportDialog(outputFileUri);
                } catch (IOException e) {
                    e.printStackTrace();
                    PlaylistGetterActivity.this.progressDialog.dismiss();
                    PlaylistGetterActivity.this.showError(e.getMessage());
                } finally {
                    closeQuietly(outputFileStream);
                    // The body is closed on every path after a successful response, including a
                    // failed copy.
                    closeQuietly(response.body());
                }
            }

            @Override
            public void onFailure(final Request request, final IOException e) {
                PlaylistGetterActivity.this.progressDialog.dismiss();
                DebugUtils.showLongSnackbar(rootView, e.getMessage());
                AnalyticsTracker.trackError(PlaylistGetterActivity.this, TAG, e.getMessage());
            }
        });
    }

    /**
     * Stores the archive URI and derives the playlist name, then lets the user pick the target
     * app; the choice arrives in onAppSelected, and a refresh request arrives in
     * onRefreshRequested.
     */
    private void showImportDialog(final Uri playlistUri) {
        // We must run on the ui thread to ensure that the dialog gets shown on the first try
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stored before the null check, so a null URI also clears any earlier value.
                PlaylistGetterActivity.this.playlistUri = playlistUri;
                if(PlaylistGetterActivity.this.playlistUri == null) {
                    Log.e(TAG, "Null uri!!");
                    return;
                }
                // the playlist name is the file name without its extension
                String filename = new File(playlistUri.getPath()).getName();
                // Every ".rrm" occurrence is removed, for example "Mix.rrm" becomes "Mix".
                PlaylistGetterActivity.this.playlistName = filename.replace(".rrm", "");
                try {
                    // The dialog lists the playlists grouped by package, and this activity
                    // receives its selection callbacks.
                    new AppChooserDialog(PlaylistGetterActivity.this,
                            RingtoneUtils.groupPlaylistsByPackage(PlaylistGetterActivity.this),
                            PlaylistGetterActivity.this).show();
                } catch (Exception e) {
                    // the dialog can fail to show when the window is not attached
                    Log.w(TAG, "Unable to add window is activity attached error");
                }
            }
        });
    }

    @Override
    public void onMediaScannerConnected() {
        Log.d(TAG, "msc connected!");
    }

    /**
     * Runs when a media scan reported to this client finishes. A URI that parses to a ringtone is
     * added to the ringtone table and to the current playlist, and listeners are told the playlist
     * changed. Requires playlist to be set, as it is after onAppSelected.
     */
    @Override
    public void onScanCompleted(String path, Uri uri) {
        RRRingtone rrRingtone = RRRingtone.parseFromUri(this, uri);
        if(rrRingtone != null) {
            /* Insert into Ringtone table */
            RRRingtone.modifyTable(rrRingtone, this, RRMPlaylist.PlaylistModificationMode.ADD);
            // The final false is passed through to modifyPlaylist unchanged; its meaning is
            // defined there.
            this.playlist.modifyPlaylist(rrRingtone, this, RRMPlaylist.PlaylistModificationMode.ADD, false);
            // Local broadcast, so only receivers inside this app see the change.
            LocalBroadcastManager.getInstance(this).sendBroadcast(BroadcastUtils.playlistChangedIntent(playlist, this));
            DebugUtils.showSnackbar(rootView, "Inserted into Android Ringtone DB");
        } else {
            DebugUtils.showSnackbar(rootView, "Manual Insert Failed :(");
            AnalyticsTracker.trackError(this, TAG, "Manual Insert Failed");
        }
    }

    @Override
    public void onAppSelected(String packageName, String appName) {
        // A playlist and package name along with the playlist name has been selected, so create a playlist!
        this.playlist = new RRMPlaylist(packageName, appName);
        this.playlist.name = this.playlistName;
        this.playlist = RRMPlaylist.insertIntoDb(this.playlist, this);
        // Unzip it!
        new UnzipTask().execute(this.playlistUri);
    }

    @Override
    public void onRefreshRequested() {
        // Unzips the same archive again without creating a playlist; if none was made yet,
        // UnzipTask falls back to the notifications folder.
        new UnzipTask().execute(this.playlistUri);
    }

    /**
     * An async task to unzip the file
     */
    private class UnzipTask extends AsyncTask<Uri, Integer, Boolean>{

        /**
         * Set in doInBackground and read in onUnzipResult, so it is only valid after the
         * background step ran.
         */
        private File outputDirectory;
        String fileName;

        @Override
        protected void onPreExecute() {
            // A failure to show the dialog is swallowed and the unzip still runs.
            try {
                PlaylistGetterActivity.this.progressDialog =
                        ProgressDialog.show(PlaylistGetterActivity.this,
                                getString(R.string.playlist_editor_unzipping_title),
                                getString(R.string.playlist_editor_unzipping_message), true);
                PlaylistGetterActivity.this.progressDialog.show();
            } catch (Exception e) {
            }
        }

        @Override
        protected Boolean doInBackground(Uri... uris) {
            // Only the first URI is used; execute is always called with exactly one.
            Uri fileUri = uris[0];
            Log.d(TAG, "extra intent uri: " + fileUri);
            File fileToParse = new File(fileUri.getPath());
            this.fileName = fileToParse.getName();
            // The folder is named after the archive, for example "Mix.rrm" unzips into
            // "<Ringtones>/Mix/".
            this.fileName = this.fileName.replace(".rrm", "");
            String outputPath;

            // The folder follows the playlist's package: ringtones go to Ringtones, alarms go to
            // Alarms, and texttones, other packages or a missing playlist go to Notifications.
            if(playlist == null) {
                outputPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS).getAbsolutePath() + "/" + this.fileName + "/";
            } else if(playlist.getPackageName().equals("com.mitarel.randomringtonesmanager.ringtones")){
                outputPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getAbsolutePath()+ "/" +this.fileName + "/";
            } else if(playlist.getPackageName().equals("com.mitarel.randomringtonesmanager.texttones")) {
                outputPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS).getAbsolutePath() + "/" + this.fileName + "/";
            } else if(playlist.getPackageName().equals("com.mitarel.randomringtonesmanager.alarms")) {
                outputPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS).getAbsolutePath()+ "/" +this.fileName + "/";
            } else {
                outputPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS).getAbsolutePath()+ "/" +this.fileName + "/";
            }

            this.outputDirectory = new File(outputPath);
            // The result is ignored; an existing folder is simply reused, and the unzip may
            // overwrite files in it.
            this.outputDirectory.mkdirs();

            // ZipUtils decides success; this Boolean is what onPostExecute receives.
            return ZipUtils.unzipFiles(fileToParse.getAbsolutePath(), outputPath);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Forwards to reportProgress; nothing in this class publishes progress.
            reportProgress(values);
        }

        @Override
        protected void onPostExecute(Boolean isSuccessful) {
            onUnzipResult(isSuccessful);
        }

        /**
         * On failure only the dialog is dismissed; no error message is shown.
         */
        protected void onUnzipResult(Boolean isSuccessful) {
            PlaylistGetterActivity.this.progressDialog.dismiss();
            if (isSuccessful) {
                // The scan runs on the folder the archive was extracted into.
                importDirectory(this.outputDirectory.getAbsolutePath());
            }
        }
        /**
         * Hands the values to AsyncTask's own onProgressUpdate rather than updating any view.
         */
        protected void reportProgress(final Integer... params) {
            super.onProgressUpdate(params);
        }

    }

    private void importDirectory(final String directoryPath) {
        // Remembers the last imported folder under "rrmlastdirectorypathentered" in the
        // "rrm_prefs" file.
        SharedPreferences prefs = this.getSharedPreferences("rrm_prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("rrmlastdirectorypathentered", directoryPath).apply();

        // The scan task receives this listener, the activity and the current playlist, and runs on
        // the unzipped folder.
        new RingtoneScanTask(new RingtoneScanTask.ScanListener() {
            @Override
            public void onTaskStarted() {
                // The last argument is false, so this progress dialog is not indeterminate, unlike
                // the download and unzip ones.
                PlaylistGetterActivity.this.progressDialog = ProgressDialog.show(PlaylistGetterActivity.this,
                        PlaylistGetterActivity.this.getString(R.string.playlist_editor_adding_all_songs_title),
                        PlaylistGetterActivity.this.getString(R.string.playlist_editor_adding_all_songs_message), false);
                PlaylistGetterActivity.this.progressDialog.show();
            }

            @Override
            public void onTaskFinished(int numSongsAdded, RRMPlaylist playlist) {
                progressDialog.dismiss();
                PlaylistGetterActivity.this.playlist = playlist;
                if(PlaylistGetterActivity.this.playlist != null) {
                    startActivity(PlaylistEditorActivity.createIntent(PlaylistGetterActivity.this, PlaylistGetterActivity.this.playlist, false));
                }
                PlaylistGetterActivity.this.finish();
            }

            @Override
            public void onProgress(int progress) {
                // Progress is only logged; the dialog is not updated.
                Log.d(TAG, "Progress: "+progress);
            }
        }, this, this.playlist).execute(directoryPath);
    }

    /**
     * Returns null, so getAdView supplies no ad view for this screen.
     */
    protected AdView createAdView() {
        return null;
    }
}
