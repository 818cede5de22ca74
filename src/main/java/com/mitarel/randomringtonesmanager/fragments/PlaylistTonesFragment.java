/*
 * Lists audio files from the media store with a check per tone, so the user can add or remove
 * tones from the one playlist passed in the fragment's arguments. Every change to the three type
 * checkboxes or the filter text calls reloadTones, which restarts a CursorLoader whose query
 * buildSelection rebuilds from those views. onLoadFinished turns the rows into a separate
 * throwaway playlist for the adapter. The adapter asks isToneChecked against the held playlist and
 * reports edits through onToneCheckChanged. A local broadcast receiver swaps in updated copies of
 * the held playlist, reloads after a file deletion or a permission grant, and can disable the
 * whole page by its position.
 */
package com.mitarel.randomringtonesmanager.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.ads.AdView;
import com.mitarel.randomringtonesmanager.R;
import com.mitarel.randomringtonesmanager.activities.PlaylistEditorActivity;
import com.mitarel.randomringtonesmanager.adapters.ToneListAdapter;
import com.mitarel.randomringtonesmanager.model.RRMPlaylist;
import com.mitarel.randomringtonesmanager.model.RRRingtone;
import com.mitarel.randomringtonesmanager.utils.AppPreferences;
import com.mitarel.randomringtonesmanager.utils.DebugUtils;
import com.mitarel.randomringtonesmanager.utils.PermissionChecks;
import com.mitarel.randomringtonesmanager.utils.RingtoneUtils;

/**
 * The fragment serves as the loader callbacks for loader id 0 and as the adapter's listener, so
 * both the list data and the check state go through this class.
 */
public class PlaylistTonesFragment extends AdFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, ToneListAdapter.ToneActionListener {

    public static final String TAG = "PlaylistTonesFragment";

    /**
     * This is read by isToneChecked and edited through onToneCheckChanged. It is replaced by the
     * receiver only when the broadcast carries a playlist with the same package name.
     */
    private RRMPlaylist playlist;

    RecyclerView tonesListView;
    ToneListAdapter adapter;

    EditText filterEditText;
    ViewGroup checkboxContainer;
    CheckedTextView ringtonesCheckBox;
    CheckedTextView notificationsCheckBox;
    CheckedTextView alarmsCheckBox;
    FloatingActionButton editPlaylistFab;

    View rootView;

    /**
     * This is set only inside reloadTones when the permission check passes. When true, the next
     * finished load keeps the list at the item that was first visible.
     */
    private boolean scrollOnLoad;
    private LinearLayoutManager layoutManager;
    /**
     * This is the index given to newInstance. The receiver compares it with the position extra to
     * decide whether a disable broadcast is meant for this page.
     */
    private int position;

    /**
     * The keys "playlist" and "keyposition" must match the reads in onCreateView. The playlist
     * travels as a Serializable.
     */
    public static Fragment newInstance(RRMPlaylist rrmPlaylist, int position) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("playlist", rrmPlaylist);
        arguments.putInt("keyposition", position);

        Fragment f = new PlaylistTonesFragment();
        f.setArguments(arguments);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver matches the first four actions with equalsIgnoreCase and the last three
        // with equals. An action added here needs a branch there too.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mitarel.randomringtonesmanager.onplaylistchanged");
        filter.addAction("com.mitarel.randomringtonesmanager.onPlaylistSet");
        filter.addAction("com.mitarel.randomringtonesmanager.onplaylistdeleted");
        filter.addAction("com.mitarel.randomringtonesmanager.onfiledeleted");
        filter.addAction("ACTION_PERMISSION_GRANTED");
        filter.addAction("ACTION_DEFAULT_SYSTEM_RINGTONE_CHANGED");
        filter.addAction("ACTION_SHOULD_DISABLE_VIEWS");
        // The receiver registered here is unregistered in onDestroy(). Keep the two in step, or broadcasts
        // keep reaching a fragment whose views are gone.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playlistReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                                  Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_tones, container, false);

        tonesListView = rootView.findViewById(R.id.tones_listview);
        layoutManager = new LinearLayoutManager(rootView.getContext());
        tonesListView.setLayoutManager(layoutManager);

        filterEditText = rootView.findViewById(R.id.tones_filter);
        checkboxContainer = rootView.findViewById(R.id.tones_filter_checkboxes);
        ringtonesCheckBox = rootView.findViewById(R.id.tones_checkbox_ringtones);
        notificationsCheckBox = rootView.findViewById(R.id.tones_checkbox_notifications);
        alarmsCheckBox = rootView.findViewById(R.id.tones_checkbox_alarms);
        editPlaylistFab = rootView.findViewById(R.id.tones_edit_playlist_fab);

        // Each new view reads the playlist again from the arguments, so a copy taken from a
        // broadcast lasts only until the view is created again.
        playlist = (RRMPlaylist) getArguments().getSerializable("playlist");

        // The adapter starts with no data. Rows appear only once onLoadFinished hands it a
        // playlist.
        adapter = new ToneListAdapter(null, this, getActivity());

        tonesListView.setAdapter(adapter);
        filterEditText.addTextChangedListener(filterWatcher);

        ringtonesCheckBox.setOnClickListener(checkClickListener);
        notificationsCheckBox.setOnClickListener(checkClickListener);
        alarmsCheckBox.setOnClickListener(checkClickListener);

        Bundle args = getArguments();
        position = args.getInt("keyposition");

        // The touch listener is set only on the same API levels the click branch checks. Below
        // them touchEvent stays null and the plain intent is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editPlaylistFab.setOnTouchListener(touchListener);
        }
        editPlaylistFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A click with no touch before it, as from a keyboard, opens without the reveal.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && touchEvent != null) {
                startActivity(PlaylistEditorActivity.createIntentFromEvent(v.getContext(),
                        playlist, touchEvent));
                } else {
                    startActivity(PlaylistEditorActivity.createIntent(v.getContext(),
                            playlist, true));
                }
            }
        });

        // This must run after every view is bound, because buildSelection reads the checkboxes and
        // the filter text.
        reloadTones(false);
        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * A copy of the last event seen on the FAB, passed to the editor intent on click. The system
     * recycles the event it dispatched, so it is copied.
     */
    private MotionEvent touchEvent;
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // The previous copy is recycled before it is replaced, so at most one copy is held.
            // Returning false leaves the event unconsumed, so the FAB still gets its click.
            if (touchEvent != null) {
                touchEvent.recycle();
            }
            touchEvent = MotionEvent.obtain(motionEvent);
            return false;
        }
    };

    TextWatcher filterWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            // For example, typing "a" does not reload, "ab" reloads with that filter, and clearing
            // the field reloads the full list. Deleting from "ab" back to "a" does not reload, so
            // the list stays filtered by "ab".
            String filterText = filterEditText.getText().toString();
            // a single character is too short to filter by
            if (TextUtils.isEmpty(filterText) || filterText.length() > 1) {
                reloadTones(false);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {}
    };

    View.OnClickListener checkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            CheckedTextView checkbox = (CheckedTextView)v;
            // The listener flips the check state itself and then reloads, so buildSelection sees
            // the new state.
            checkbox.setChecked(!checkbox.isChecked());
            reloadTones(false);
        }
    };

    /**
     * The loader is only started when checkPermission returns true. Otherwise the scroll flag is
     * left as it was and nothing reloads.
     */
    private void reloadTones(boolean shouldScroll) {

        if (checkPermission(false, Manifest.permission.READ_EXTERNAL_STORAGE, 1)) {
            scrollOnLoad = shouldScroll;
            // restartLoader drops the existing loader with id 0, so onCreateLoader runs again and
            // builds a fresh selection from the current checkboxes and filter.
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    public static String getMediaUri(Context context) {
        String queryStrategy = AppPreferences.getQueryStrategy(context);
        return "content://media/" +
                queryStrategy +"/audio/media/";
    }

    /**
     * The query condition is built from the current views. With ringtones and alarms checked and
     * the filter "rock", it becomes (is_ringtone = 1 OR is_alarm = 1) AND title LIKE '%rock%'. The
     * parentheses are needed because AND binds tighter than OR. With nothing checked the type part
     * is absent, so every audio type matches rather than none.
     */
    private String buildSelection() {
        String selection = "";
        if (ringtonesCheckBox.isChecked()) {
            selection = MediaStore.Audio.Media.IS_RINGTONE + " = 1";
        }
        if (notificationsCheckBox.isChecked()) {
            if (TextUtils.isEmpty(selection)) {
                selection = MediaStore.Audio.Media.IS_NOTIFICATION + " = 1";
            } else {
                selection += " OR " + MediaStore.Audio.Media.IS_NOTIFICATION + " = 1";
            }
        }
        if (alarmsCheckBox.isChecked()) {
            if (TextUtils.isEmpty(selection)) {
                selection = MediaStore.Audio.Media.IS_ALARM + " = 1";
            } else {
                selection += " OR " + MediaStore.Audio.Media.IS_ALARM + " = 1";
            }
        }

        if (!TextUtils.isEmpty(filterEditText.getText().toString())) {

            // sqlEscapeString quotes the text and doubles any single quote in it, so the user's
            // input stays inside the literal. A % or _ typed by the user still acts as a LIKE
            // wildcard.
            String escaped = DatabaseUtils.sqlEscapeString("%" + filterEditText.getText().toString() + "%");

            if (escaped.length() != 1) {

                if (TextUtils.isEmpty(selection)) {
                    selection =
                            MediaStore.Audio.AudioColumns.TITLE + " LIKE " + escaped;

                } else {
                    selection =
                            "("+selection+")" + " AND " + MediaStore.Audio.AudioColumns.TITLE + " LIKE " + escaped;
                }
            }
        }
        // A null selection means no WHERE clause, so the query returns every row of the media
        // collection.
        if (TextUtils.isEmpty(selection)) {
            selection = null;
        }
        return selection;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter rebinds every row so that check marks match playlist changes made while this
        // fragment was away.
        adapter.notifyDataSetChanged();

        // This is re-read every time onResume() runs, so a preference changed elsewhere shows up when
        // this fragment comes back.
        if (AppPreferences.shouldShowFilterCheckboxes(checkboxContainer.getContext())) {
            checkboxContainer.setVisibility(View.VISIBLE);
        } else {
            checkboxContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult: ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(playlistReceiver);
    }

    private BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: " + intent.getAction());
            // A playlist for another package is ignored, so each page keeps only its own playlist
            // up to date.
            if (intent.getAction().equalsIgnoreCase("com.mitarel.randomringtonesmanager.onPlaylistSet")) {
                RRMPlaylist newPlaylist = (RRMPlaylist) intent.getSerializableExtra("playlist");
                if (newPlaylist.getPackageName().equals(playlist.getPackageName())) {
                    playlist = newPlaylist;
                }
            } else if (intent.getAction().equalsIgnoreCase("com.mitarel.randomringtonesmanager.onplaylistchanged")) {
                // The extra is named "changed_playlist" here, unlike the "playlist" extra of the
                // branch above.
                RRMPlaylist changedPlaylist = (RRMPlaylist) intent.getSerializableExtra("changed_playlist");
                if (changedPlaylist.getPackageName().equals(playlist.getPackageName())) {
                    playlist = changedPlaylist;
                }
            } else if (intent.getAction().equalsIgnoreCase("com.mitarel.randomringtonesmanager.onplaylistdeleted")) {
            } else if (intent.getAction().equalsIgnoreCase("com.mitarel.randomringtonesmanager.onfiledeleted")) {
                // Passing true keeps the list near its current scroll position after the deleted
                // file drops out.
                reloadTones(true);
            } else if (intent.getAction().equals("ACTION_PERMISSION_GRANTED")){
                reloadTones(true);
            } else if (intent.getAction().equals("ACTION_DEFAULT_SYSTEM_RINGTONE_CHANGED")) {
            } else if (intent.getAction().equals("ACTION_SHOULD_DISABLE_VIEWS")) {
                boolean shouldDisable = intent.getBooleanExtra("KEY_SHOULD_DISABLE_VIEWS", false);
                // When the extra is missing, the position defaults to -1.
                int position = intent.getIntExtra("KEY_SHOULD_DISABLE_VIEWS_POSITION", -1);
                // Only the page whose position matches is disabled.
                if (shouldDisable && PlaylistTonesFragment.this.position == position) {
                    tonesListView.setEnabled(false);
                    editPlaylistFab.setEnabled(false);
                    checkboxContainer.setEnabled(false);
                    filterEditText.setEnabled(false);

                    // The adapter is told to disable its own row controls and then rebinds every
                    // row. Disabling the RecyclerView alone does not reach the rows it has already
                    // bound.
                    adapter.disableControls();
                    adapter.notifyDataSetChanged();
                    tonesListView.setNestedScrollingEnabled(false);
                    reloadTones(false);
                }
            }
        }
    };

    @Override
    public boolean isToneChecked(RRRingtone tone) {
        // The adapter calls this while binding each row. Membership is checked against the held
        // playlist, not the list the adapter shows.
        return playlist.contains(tone);
    }

    @Override
    public void onToneCheckChanged(RRRingtone ringtone, boolean selected) {
        // The selection is applied first, and the playlist state is refreshed afterwards. The
        // dialog does not block, so the refresh runs straight away whatever the user answers.
        RingtoneUtils.applyToneSelection(ringtone, selected, playlist, getActivity());
        showWriteSettingsDialog();
        RingtoneUtils.refreshPlaylistState(playlist, getActivity());
    }

    private void showWriteSettingsDialog() {
        // The dialog appears only on API 23 and above while write-settings access is not granted.
        // It appears again on every tone toggle until access is given.
        if (!PermissionChecks.canWriteSettings(getActivity())
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.permission_write_settings_dialog_title)
                    .setMessage(R.string.permission_write_settings_dialog_message)
                    .setPositiveButton(R.string.settings_label, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen open on this app's own
                            // entry.
                            intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.later, null)
                    .show();
        }
    }

    @Override
    protected AdView getAdView() {
        // This reads from rootView, so it only works after onCreateView has run.
        return (AdView) rootView.findViewById(R.id.ad_container);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Context context = getActivity();
        // The method returns null when the fragment is not attached to an activity, since the
        // loader needs a context.
        if (context == null) {
            return null;
        }

        switch (id) {
            case 0:
                String selection = buildSelection();
                // A null projection asks for all columns. No selection arguments are passed
                // because the filter is already escaped inline. A null sort order leaves ordering
                // to the provider.
                return new CursorLoader(context,
                        Uri.parse(getMediaUri(getActivity())),
                        null,
                        selection,
                        null,
                        null);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor tones) {

        // The first visible position is captured before setPlaylist replaces the data, so a
        // scrolling reload can return to it.
        int position = layoutManager.findFirstVisibleItemPosition();
        // An empty or closed cursor empties the list. Only a non-empty filter produces the
        // no-results snackbar. The loader owns the cursor and closes it.
        if (tones != null && !tones.isClosed() && tones.moveToFirst()) {
            RRMPlaylist newPlaylist = new RRMPlaylist();
            // The rows are parsed into a new playlist that serves only as the adapter's data
            // source. The playlist being edited stays separate.
            newPlaylist.mTonesList = RRRingtone.parseListFromCursor(tones);
            adapter.setPlaylist(newPlaylist);
            if (scrollOnLoad) {
                layoutManager.scrollToPositionWithOffset(position, 0);
            }
        }
        else {
            adapter.setPlaylist(null);
            if (filterEditText!= null && filterEditText.getText() != null
                    && filterEditText.getText().toString().length() > 0) {
                DebugUtils.showSnackbar(rootView, getString(R.string.no_filter_results, filterEditText.getText().toString()));
            }
        }
    }

    /**
     * The adapter holds parsed objects rather than the cursor, so nothing refers to the cursor
     * when it is released.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
