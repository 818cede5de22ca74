/*
 * Edits one ringtone playlist. It lists the playlist's tones with check states and adds tones from
 * a single picked audio document or from a scan of a typed directory. It also shares the playlist
 * as a zip, opens the geofence screen, and can mark the playlist as the active default. The
 * playlist arrives as a serializable intent extra and is replaced in two cases: when a
 * playlist-changed local broadcast reaches playlistChangedReceiver, and when a directory scan
 * finishes. Each replacement builds a fresh ToneListAdapter and refreshes the title, which shows
 * the name and tone count. The media scanner connection and the broadcast receiver are both opened
 * in onCreate and released in onDestroy. The progressDialog field is shared by the directory scan
 * and the zip task.
 */
package com.mitarel.randomringtonesmanager.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Switch;

import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.gms.ads.AdView;
import com.mitarel.randomringtonesmanager.GeoFenceActivity;
import com.mitarel.randomringtonesmanager.R;
import com.mitarel.randomringtonesmanager.adapters.ToneListAdapter;
import com.mitarel.randomringtonesmanager.model.RRMPlaylist;
import com.mitarel.randomringtonesmanager.model.RRRingtone;
import com.mitarel.randomringtonesmanager.utils.AnalyticsTracker;
import com.mitarel.randomringtonesmanager.utils.AppPreferences;
import com.mitarel.randomringtonesmanager.utils.BillingUtils;
import com.mitarel.randomringtonesmanager.utils.BroadcastUtils;
import com.mitarel.randomringtonesmanager.utils.DebugUtils;
import com.mitarel.randomringtonesmanager.utils.RingtoneScanTask;
import com.mitarel.randomringtonesmanager.utils.RingtoneUtils;
import com.mitarel.randomringtonesmanager.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the MediaScannerConnection client, so single-file imports report back through
 * onScanCompleted. It also serves as the ToneListAdapter's ToneActionListener, so check boxes in
 * the list read and write the current playlist.
 */
public class PlaylistEditorActivity extends BaseActivity implements MediaScannerConnection
        .MediaScannerConnectionClient, ToneListAdapter.ToneActionListener {

    private static final String TAG = "PlaylistEditorActivity";

    /**
     * Packs the playlist under "playlistextra" and the hasparent flag. onCreate reads both:
     * hasParent decides whether up acts as back and whether the reveal fade runs.
     */
    public static Intent createIntent(final Context context, RRMPlaylist playlist,
                                      boolean hasParent){
        Intent intent = new Intent(context, PlaylistEditorActivity.class);
        intent.putExtra("playlistextra", playlist);
        intent.putExtra("hasparent", hasParent);
        return intent;
    }

    /**
     * Same extras as createIntent, with hasparent forced true. It also adds "sharenow", which
     * makes onCreate start zipping and sharing the playlist once the screen is set up.
     */
    public static Intent createShareIntent(final Context context, RRMPlaylist playlist){
        Intent shareIntent = new Intent(context, PlaylistEditorActivity.class);
        shareIntent.putExtra("playlistextra", playlist);
        shareIntent.putExtra("hasparent", true);
        shareIntent.putExtra("sharenow", true);
        return shareIntent;
    }

    //For circular reveal devices only
    public static Intent createIntentFromEvent(Context context, RRMPlaylist playlist,
                                               MotionEvent motionEvent){
        // Builds on BaseActivity's circular-reveal intent for the root layout id. hasparent is
        // true, so fadeOutRevealView runs on Lollipop and later.
        Intent intent = BaseActivity.createCircularRevealIntent(context, motionEvent,
                R.id.activity_playlist_editor, PlaylistEditorActivity.class);
        intent.putExtra("playlistextra", playlist);
        intent.putExtra("hasparent", true);
        return intent;
    }

    RecyclerView recyclerView;
    ToneListAdapter adapter;
    LinearLayoutManager layoutManager;
    FloatingActionsMenu actionsMenu;
    FloatingActionButton addMusicButton, geofenceButton, addAllSongsButton, shareButton;
    /**
     * Shared by ZipPlaylistTask and the directory scan listener; each one overwrites it with its
     * own dialog and later dismisses whatever it holds.
     */
    private ProgressDialog progressDialog;
    @Override
    protected View getAdView() {
        return findAdView();
    }
    private ViewGroup rootView;
    private boolean hasParent;
    /**
     * Only assigned inside fadeOutRevealView; fadeInRevealView uses it under the same version and
     * hasParent condition.
     */
    private View revealFadeView; //for circular reveal


    /**
     * Connected in onCreate and disconnected in onDestroy. It is passed to
     * RingtoneScanTask.importFile, and scans it completes come back to onScanCompleted.
     */
    MediaScannerConnection mediaScannerConnection;
    /**
     * Current playlist that every title, adapter, zip and geofence action reads. It is reassigned
     * by the broadcast receiver and by the directory scan result.
     */
    private RRMPlaylist playlist;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_editor);
        progressBar = (ProgressBar) findViewById(R.id.playlist_editor_progressbar);
        // Must be read before fadeOutRevealView and before any up-button handling, since both
        // branch on it.
        hasParent = getIntent().getBooleanExtra("hasparent", false);
        mediaScannerConnection = new MediaScannerConnection(this, this);
        mediaScannerConnection.connect();
        // On a new instance the field is still null, so the playlist always comes from the intent
        // here. setupViews reads playlist.name right after, so the extra is required.
        if (playlist == null) {
            playlist = (RRMPlaylist) getIntent().getSerializableExtra("playlistextra");
        }
        setupViews();
        fadeOutRevealView();
        // Register this activity as a listener to changes
        IntentFilter intentFilter = new IntentFilter("com.mitarel.randomringtonesmanager.onplaylistchanged");
        // Stays registered until onDestroy. Broadcasts sent by onScanCompleted and by other
        // screens land in playlistChangedReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistChangedReceiver, intentFilter);


        // Runs only for intents built by createShareIntent, and only when a playlist was found.
        // Posting with a 500 ms delay runs the zip after onCreate has returned and the views are
        // set up.
        if(getIntent().hasExtra("sharenow")
                && getIntent().getBooleanExtra("sharenow", false)
                && playlist != null){
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    shareZippedPlaylist();
                }
            }, 500);
        }
    }

    /**
     * On Lollipop and later with a parent, starts the overlay fully opaque and animates its alpha
     * to 0 over 600 ms. Otherwise it does nothing and revealFadeView stays unassigned.
     */
    private void fadeOutRevealView() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && hasParent) {
            revealFadeView = findViewById(R.id.playlist_editor_circularrevealfade);
            revealFadeView.setVisibility(View.VISIBLE);
            revealFadeView.setAlpha(1);
            revealFadeView.animate().alpha(0).setDuration(600).start();
        }
    }

    /**
     * Reverse of fadeOutRevealView: alpha goes from 0 to 1 over 600 ms. onBackPressed calls it
     * just before finishing.
     */
    private void fadeInRevealView() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && hasParent) {
            revealFadeView.setVisibility(View.VISIBLE);
            revealFadeView.setAlpha(0);
            revealFadeView.animate().alpha(1).setDuration(600).start();
        }
    }

    @Override
    protected void onUpButtonClicked() {
        if(hasParent){
            onBackPressed();
        } else {
            startActivity(MainActivity.createClearTopIntent(this));
        }
    }



    /**
     * Called from onCreate and again after every directory scan. Each call creates a new adapter
     * bound to the current playlist and re-attaches the same click listener to all four floating
     * buttons.
     */
    private void setupViews() {
        rootView = (ViewGroup) findViewById(R.id.activity_playlist_editor);
        recyclerView = (RecyclerView) findViewById(R.id.playlist_editor_listview);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ToneListAdapter(playlist, this, this);
        recyclerView.setAdapter(adapter);
        actionsMenu = (FloatingActionsMenu) findViewById(R.id.playlist_editor_floatingactionmenu);
        addMusicButton = (FloatingActionButton) findViewById(R.id.playlist_editor_floating_addmusic_button);
        geofenceButton = (FloatingActionButton) findViewById(R.id.playlist_editor_floating_geofence_button);
        addAllSongsButton = (FloatingActionButton) findViewById(R.id.playlist_editor_floating_add_all_songs_in_folder);
        shareButton = (FloatingActionButton) findViewById(R.id.playlist_editor_floating_share);
        addMusicButton.setOnClickListener(onFabClickListener);
        geofenceButton.setOnClickListener(onFabClickListener);
        addAllSongsButton.setOnClickListener(onFabClickListener);
        shareButton.setOnClickListener(onFabClickListener);


        // Title is formatted from the playlist name and tone count; for example, a playlist with
        // 12 tones shows 12.
        setTitle(getString(R.string.navdrawer_submenu_playlistdisplaytitle, playlist.name,
                playlist.mTonesList.size()));
    }

    /**
     * Creates a fresh task on every call, because an AsyncTask instance can only be executed once.
     */
    private void shareZippedPlaylist() {
        new ZipPlaylistTask().execute();
    }

    private View.OnClickListener onFabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The floating menu closes first, whichever button was pressed.
            actionsMenu.collapse();
            final Context context = v.getContext();
            switch (v.getId()) {
                case R.id.playlist_editor_floating_addmusic_button:
                    openFilePicker();
                    break;
                case R.id.playlist_editor_floating_share:
                    shareZippedPlaylist();
                    break;
                case R.id.playlist_editor_floating_add_all_songs_in_folder:
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    final EditText input = new EditText(context);
                    // Pre-fills the dialog with the directory stored under
                    // rrmlastdirectorypathentered. addSongsFromDirectory saves that value each
                    // time a path is confirmed.
                    String enteredDirectoryPath = AppPreferences
                            .getStringPref(context, "rrmlastdirectorypathentered");
                    input.setText(enteredDirectoryPath);
                    input.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
                    input.setSingleLine(true);
                    builder.setTitle(context.getString(R.string.dialog_editor_addallsongs_title))
                            .setMessage(context.getString(R.string.dialog_editor_addallsongs_subtitle))
                            .setView(input)
                            .setPositiveButton(R.string.dialog_new_playlist_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    String directoryPath = input.getText().toString();
                                    // Any text, including an empty string, goes straight to the
                                    // scan. An unusable path is reported by the scan result of -1.
                                    addSongsFromDirectory(directoryPath);
                                }
                            });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            //nothing
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    // Asks for the soft keyboard to be visible when the dialog opens, so the path
                    // can be edited right away.
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    alertDialog.show();
                    break;
                case R.id.playlist_editor_floating_geofence_button:
                    // Free users opening a playlist that has no geofence yet go through a limit
                    // check. The check counts playlists whose geofence_requestid is neither null
                    // nor empty: 2 or more shows the pro dialog, fewer shows a nag toast and opens
                    // the geofence screen. For example, with one geofenced playlist the count is
                    // 1, so the screen opens. Paid users, and playlists that already have a
                    // request id, skip the check.
                    if(!BillingUtils.getInstance().isPaid()
                            && TextUtils.isEmpty(playlist.getGeofenceRequestId())){
                        // The single empty-string argument makes the query exclude blank ids as
                        // well as nulls.
                        String[] selectionArgs = new String[]{""};
                        final Cursor cursor = getContentResolver().query(Uri.parse(RRMPlaylist.CONTENT_URI), null,
                                "geofence_requestid IS NOT NULL AND geofence_requestid !=?",
                                selectionArgs, null);
                        if(cursor != null && cursor.getCount() >= 2){
                            cursor.close();
                            BillingUtils.showProDialog(v.getContext(),
                                    getString(R.string.geofence_onlyone_allowed_message), "Adding Third Geofence");
                        } else {
                            // The cursor is closed on both branches; a null cursor counts as zero
                            // geofences.
                            if(cursor != null){
                                cursor.close();
                            }
                            DebugUtils.showToast(v.getContext(), getString(R.string.geofence_freeuser_nag));
                            startActivity(GeoFenceActivity.createIntent(PlaylistEditorActivity.this, playlist));
                        }
                    } else {
                        startActivity(GeoFenceActivity.createIntent(PlaylistEditorActivity.this, playlist));
                    }

                    break;
            }
        }
    };

    @Override
    public void onMediaScannerConnected() {
        // Only logged; nothing has to wait for the connection here.
        Log.d(TAG, "msc connected!");
    }

    @Override
    public void onScanCompleted(String uriPathString, final Uri uri) {
        // The callback's work is moved onto the UI thread because it shows snackbars and triggers
        // adapter rebuilds.
        final Activity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null parse result means the scanned uri could not be turned into a tone, so
                // the table and playlist are left as they were.
                RRRingtone newTone = RRRingtone.parseFromUri(activity, uri);
                if(newTone != null) {
                    // Order matters: the tone is added to the ringtone table and to the playlist
                    // before the broadcast. When the receiver handles that broadcast, it rebuilds
                    // the list from the playlist carried in it.
                    RRRingtone.modifyTable(newTone, activity,
                            RRMPlaylist.PlaylistModificationMode.ADD);
                    playlist.modifyPlaylist(newTone, activity,
                            RRMPlaylist.PlaylistModificationMode.ADD, false);
                    LocalBroadcastManager.getInstance(activity)
                            .sendBroadcast(BroadcastUtils.playlistChangedIntent(playlist, activity));

                    DebugUtils.showSnackbar(rootView, "Inserted into Android Ringtone DB");
                } else {
                    DebugUtils.showSnackbar(rootView, "Manual Insert Failed :(");
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The first back press while the floating menu is open only collapses it. The next press
        // plays the fade-in and leaves.
        if(actionsMenu.isExpanded()){
            actionsMenu.collapse();
        } else {
            fadeInRevealView();
            super.onBackPressed();
        }
    }

    /**
     * Saves the entered path, then runs RingtoneScanTask on it with the current playlist. The
     * listener shows a progress dialog, feeds it percentages, and on finish replaces the playlist
     * and rebuilds the views.
     */
    private void addSongsFromDirectory(String directoryPath) {
        getSharedPreferences("rrm_prefs", MODE_PRIVATE).edit()
                .putString("rrmlastdirectorypathentered", directoryPath).apply();
        RingtoneScanTask ringtoneScanner = new RingtoneScanTask(new RingtoneScanTask.ScanListener() {
            @Override
            public void onTaskStarted() {
                // ProgressDialog.show already displays the dialog. Passing false for indeterminate
                // lets the percentages from onProgress show as progress.
                progressDialog = ProgressDialog.show(
                        PlaylistEditorActivity.this,
                        getString(R.string.playlist_editor_adding_all_songs_title),
                        getString(R.string.playlist_editor_adding_all_songs_message),
                        false
                );
                progressDialog.show();
            }

            @Override
            public void onTaskFinished(int numberScanned, RRMPlaylist updatedPlaylist) {
                progressDialog.dismiss();
                // A count of 0 means no music was found and -1 means the directory was invalid.
                // Any other count shows no message.
                if(numberScanned == 0) {
                    DebugUtils.showSnackbar(rootView,
                            getString(R.string.playlist_editor_nomusicfound));
                } else if(numberScanned == -1){
                    DebugUtils.showSnackbar(rootView,
                            getString(R.string.playlist_editor_invalid_directory));
                }
                // The returned playlist replaces the current one even when the count is 0 or -1,
                // and setupViews then rebuilds the adapter and title from it.
                playlist = updatedPlaylist;
                setupViews();
            }

            @Override
            public void onProgress(int percentScanned) {
                progressDialog.setProgress(percentScanned);
            }
        }, this, playlist);
        ringtoneScanner.execute(directoryPath);
    }


    /**
     * Rebuilds the list for the playlist carried in "changed_playlist", keeping the same first
     * visible row. It shows the progress bar and debounces the title update. Each broadcast
     * cancels the pending title runnable and posts it again 5 seconds later. Broadcasts at 0, 2
     * and 4 seconds therefore update the title once, at about 9 seconds.
     */
    BroadcastReceiver playlistChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("com.mitarel.randomringtonesmanager.onplaylistchanged".equals(intent.getAction())) {
                // Ignores broadcasts that arrive before setupViews has built the views.
                if(rootView == null){
                    return;
                }
                playlist = (RRMPlaylist) intent
                        .getSerializableExtra("changed_playlist");
                adapter = new ToneListAdapter(playlist,
                        PlaylistEditorActivity.this, PlaylistEditorActivity.this);
                // Captured before the adapter swap and restored after it, so the list does not
                // jump back to the top.
                int currentPosition = layoutManager.findFirstVisibleItemPosition();
                recyclerView.setAdapter(adapter);
                if(progressBar.getVisibility() != View.VISIBLE){
                    progressBar.setVisibility(View.VISIBLE);
                }
                layoutManager.scrollToPositionWithOffset(currentPosition, 0);
                getHandler().removeCallbacks(updateTitleRunnable);
                getHandler().postDelayed(updateTitleRunnable, TimeUnit.SECONDS.toMillis(5));
            }
        }
    };

    /**
     * Ends the busy state started by the receiver: it hides the progress bar and sets the title
     * from whatever playlist is current when it finally runs.
     */
    private Runnable updateTitleRunnable = new Runnable() {
        @Override
        public void run() {
            if(progressBar == null){
                return;
            }
            progressBar.setVisibility(View.GONE);
            final String newTitle = getString(R.string.navdrawer_submenu_playlistdisplaytitle,
                    playlist.name,
                    playlist.mTonesList.size());
            setTitle(newTitle);
        }
    };

    @Override
    protected BaseActivity.ActionBarType getActionBarType() {
        return BaseActivity.ActionBarType.ARROW;
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations made in onCreate, so no broadcast or scan callback reaches a
        // destroyed activity.
        super.onDestroy();
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistChangedReceiver);
        mediaScannerConnection.disconnect();
    }

    protected AdView findAdView() {
        return (AdView) findViewById(R.id.ad_container);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(playlist != null){
            boolean isActivePlaylist = playlist.equals(
                    AppPreferences.getDefaultPlaylist(this, playlist.getPackageName()));
            if(!isActivePlaylist){
                getMenuInflater().inflate(R.menu.menu_playlisteditor, menu);
                final MenuItem activeItem = menu.findItem(R.id.menu_playlisteditor_activeplaylist);
                final Switch activeSwitch = (Switch) MenuItemCompat.getActionView(activeItem);
                activeSwitch.setChecked(isActivePlaylist);
                activeSwitch.setVisibility(View.VISIBLE);
                activeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(isChecked){
                            DebugUtils.showLongSnackbar(rootView,
                                    getString(R.string.playlist_editor_now_active_playlist,
                                            playlist.name));
                            activeItem.setEnabled(false);
                            activeSwitch.setEnabled(false);

                            AppPreferences.saveDefaultPlaylist(PlaylistEditorActivity.this,
                                    playlist);
                            LocalBroadcastManager.getInstance(PlaylistEditorActivity.this)
                                    .sendBroadcast(BroadcastUtils.playlistSetIntent(playlist, true));
                            AnalyticsTracker.trackEvent(PlaylistEditorActivity.this,
                                    "Special Item Viewed", "Playlist Editor Playlist Activated");
                            updateActiveState(true);
                        }
                    }
                });
            }
            // Runs for both states, so the toolbar, status bar and title always match whether the
            // playlist is the default.
            updateActiveState(isActivePlaylist);
        }
        return true;
    }

    /**
     * Active: orange toolbar and status bar with the plain title. Inactive: gray bars, and the
     * plain title is wrapped in the not-active string.
     */
    private void updateActiveState(boolean isActive) {
        if(isActive){
            toolbar.setBackgroundColor(getResources().getColor(R.color.selected_tab_color_orange));
            setStatusBarColor(R.color.orange_dark_status_bar_color);
            final String newTitle = getString(R.string.navdrawer_submenu_playlistdisplaytitle,
                    playlist.name,
                    playlist.mTonesList.size());
            setTitle(newTitle);

        } else {
            toolbar.setBackgroundColor(getResources().getColor(R.color.toolbar_disabled_gray));
            setTitle(getString(R.string.playlist_editor_title_notactive,
                    getString(R.string.navdrawer_submenu_playlistdisplaytitle,
                            playlist.name, playlist.mTonesList.size())));
            setStatusBarColor(R.color.statusbar_disabled_gray);
        }
    }

    /**
     * Only on Lollipop and later. The translucent-status flag is cleared and the
     * draws-system-bar-backgrounds flag is added, because without them setStatusBarColor has no
     * visible effect.
     */
    private void setStatusBarColor(final int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(getResources().getColor(color));
        }
    }

    private void openFilePicker(){
        // Opens the system document picker limited to openable audio, inside a chooser. The
        // request code 12340 must match the case in onActivityResult.
        Intent chooseFile = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        chooseFile.setType("audio/*");
        chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
        try {

            startActivityForResult(
                    Intent.createChooser(chooseFile, getString(R.string.playlist_editor_choose)),
                    12340);
        } catch (ActivityNotFoundException ex) {
            // Reached when no app can handle the chooser intent; the user is asked to install a
            // file manager instead.
            DebugUtils.showSnackbar(rootView,
                    getString(R.string.playlist_editor_pleaseinstallafilemanager));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only request 12340 is handled here. A cancelled result, null data or a null uri ends
        // silently apart from a log line, and other codes go to the superclass.
        switch (requestCode) {
            case 12340:
                if (resultCode == RESULT_OK) {
                    if(data == null){
                        return;
                    }
                    Uri uri = data.getData();
                    if(uri == null){
                        Log.e(TAG, "uri is null!!!");
                        return;
                    }

                    // Hands the picked uri, the current playlist and the scanner connection to
                    // RingtoneScanTask.importFile.
                    RingtoneScanTask.importFile(this, uri, playlist, mediaScannerConnection);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public boolean isToneChecked(RRRingtone ringtone) {
        return playlist.contains(ringtone);
    }

    @Override
    public void onToneCheckChanged(RRRingtone ringtone, boolean isChecked) {
        // After the selection is applied, the title is refreshed so the count reflects the added
        // or removed tone.
        RingtoneUtils.applyToneSelection(ringtone, isChecked, playlist, this);
        setTitle(getString(R.string.navdrawer_submenu_playlistdisplaytitle,
                playlist.name,
                playlist.mTonesList.size()));
    }


    @Override
    protected boolean hasBaseLayout() {
        return false;
    }

    /**
     * Zips the files of every tone in the playlist and shares the archive. The blocking progress
     * dialog is shown before the work and dismissed after it. doInBackground sets zipPath or
     * errorMessage, and onPostExecute reads one of them depending on the result.
     */
    public class ZipPlaylistTask extends AsyncTask<Void, Void, Boolean>{

        /**
         * Written on the background thread and read in onPostExecute only when the zip succeeded.
         */
        String zipPath;
        /**
         * Set only on the failure paths; onPostExecute shows it when the result is false.
         */
        private String errorMessage;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(PlaylistEditorActivity.this,
                    getString(R.string.playlist_editor_zipping_title),
                    getString(R.string.playlist_editor_zipping_message),
                    true);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // A null or empty tone list produces the nothing-to-share message, and no zip is
            // attempted.
            if(playlist.mTonesList == null || playlist.mTonesList.size() < 1){
                errorMessage = getString(R.string.playlist_editor_nothing_to_share);
                return false;
            }
            // One File per tone, in list order, built from the tone's data path.
            File files[] = new File[playlist.mTonesList.size()];
            for (int i = 0; i < playlist.mTonesList.size(); i++) {
                RRRingtone ringtone = playlist.mTonesList.get(i);
                files[i] = new File(ringtone.data);
            }

            // For a playlist named Work, the archive path is the external cache directory followed
            // by /rrmZips/Work.rrm.
            final String zipFileName = playlist.name + ".rrm";
            zipPath = getExternalCacheDir().getPath()
                    + "/rrmZips/"
                    + zipFileName;
            try {
                return ZipUtils.zipFiles(zipPath, files);
            } catch (IOException e) {
                e.printStackTrace();
                // The string concatenation turns a null exception message into the text "null"
                // rather than passing null to the snackbar.
                errorMessage = "" + e.getMessage();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The dialog is dismissed first on both outcomes.
            progressDialog.dismiss();
            if (success){
                File requestFile = new File(zipPath);
                Uri contentUri = null;
                try {
                    // FileProvider throws IllegalArgumentException when the file lies outside the
                    // paths configured for this authority. That exception is caught below and
                    // shown as a snackbar.
                    contentUri = FileProvider.getUriForFile(
                            PlaylistEditorActivity.this,
                            "com.mitarel.randomringtonesmanager.fileprovider", requestFile);
                    // Sent as ACTION_SEND with the content uri in EXTRA_STREAM and a zip MIME
                    // type. The read grant lets the receiving app open the uri.
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
                    shareIntent.setType("application/zip");
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(shareIntent);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "The selected file can't be shared: " + requestFile + " " + e);
                    DebugUtils.showSnackbar(rootView, e.getMessage());

                }

            } else {
                // Shows the message set in doInBackground, either nothing-to-share or the
                // IOException text.
                DebugUtils.showSnackbar(rootView, errorMessage);
            }
        }
    }
}
