/*
 * Base class for the app's activities, run through the Android lifecycle. Creation locks
 * orientation, logs a screen view and can inflate a shared layout whose container subclasses fill.
 * Each start reports to analytics and sets up ads, and post-creation wires the toolbar, drawer
 * toggle and a circular reveal driven by launch-intent extras. Back press closes an open drawer,
 * then plays the reverse reveal before finishing. Helpers show playlist create, rename and delete
 * dialogs that write through RRMPlaylist or the content resolver, then announce changes with local
 * broadcasts, plus permission checks.
 */
package com.mitarel.randomringtonesmanager.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.mitarel.randomringtonesmanager.R;
import com.mitarel.randomringtonesmanager.RRMApplication;
import com.mitarel.randomringtonesmanager.model.RRMPlaylist;
import com.mitarel.randomringtonesmanager.utils.AnalyticsTracker;
import com.mitarel.randomringtonesmanager.utils.AppPreferences;
import com.mitarel.randomringtonesmanager.utils.BroadcastUtils;
import com.mitarel.randomringtonesmanager.utils.DebugUtils;
import com.mitarel.randomringtonesmanager.utils.RingtoneUtils;

/**
 * Subclasses must answer hasBaseLayout, getActionBarType and getAdView, which are read during
 * onCreate, onPostCreate and onStart.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";
    /**
     * Assigned only when hasBaseLayout() returns true, so it stays null for activities that set
     * their own content view.
     */
    private ViewGroup contentContainer;

    public enum ActionBarType {
        ARROW,
        HAMBURGER,
    }

    /**
     * Kept so refreshActionBarTitle can apply it again once setupDrawer has installed the toolbar,
     * since setTitle may run in a subclass onCreate before any action bar exists.
     */
    private String title;
    protected Toolbar toolbar;
    /**
     * Nothing in this class assigns it; the drawer toggle and the drawer check in onBackPressed
     * act only when it is non-null.
     */
    DrawerLayout drawerLayout;
    protected ActionBarDrawerToggle drawerToggle;

    protected AdView adView;
    /**
     * Created on first use by getHandler and reused afterwards.
     */
    private Handler handler;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any content view is set, so the requested orientation is in place before the
        // layout is inflated.
        applyOrientation();

        AnalyticsTracker.trackClassView(this, this.getClass());

        // The shared layout is inflated here, before the subclass's onCreate body continues, so
        // subclasses can add views into getContentContainer() right after calling super.
        if (hasBaseLayout()) {
            setContentView(R.layout.layout_base);
            contentContainer = (ViewGroup) findViewById(R.id.base_layout_container);
        }
    }

    /**
     * Returns whether this activity uses the base layout, whose content container
     * is then available from {@link #getContentContainer()}.
     */
    protected abstract boolean hasBaseLayout();

    /**
     * The orientation is only requested when AppPreferences.canUseNotifications() returns true;
     * otherwise the activity keeps its manifest or system default.
     */
    protected void applyOrientation() {
        if (AppPreferences.canUseNotifications()) {
            setRequestedOrientation(getDefaultOrientation());
        }
    }

    protected abstract ActionBarType getActionBarType();

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, getClass().getSimpleName());
    }

    /**
     * setupAds runs on every start, not once per creation, so the ad view is looked up and the ad
     * preference checked again each time the activity becomes visible.
     */
    @Override protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        setupAds();
    }

    @Override protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Builds an intent whose extras drive the target activity's reveal: the touch point in raw
     * screen coordinates, a final radius and the id of the view to clip.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Intent createCircularRevealIntent(Context context, MotionEvent event, int clippedViewId, Class activityToStart) {
        Intent intent = new Intent(context, activityToStart);
        int cx = Math.round(event.getRawX());
        int cy = Math.round(event.getRawY());
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point p = new Point();
        wm.getDefaultDisplay().getSize(p);
        // The radius is the larger screen side; on a 1080 by 1920 display fradius is 1920, enough
        // for the circle to cover the screen from most touch points.
        int maxContainerDimen = Math.max(p.x, p.y);

        intent.putExtra("cx", cx);
        intent.putExtra("cy", cy);
        intent.putExtra("fradius", maxContainerDimen);
        intent.putExtra("clippedid", clippedViewId);
        return intent;
    }

    /**
     * Filled by startRevealEnterAnimation and read back by startRevealExitAnimation, so the exit
     * shrinks around the same centre and radius the entry used; if the entry never ran they are
     * still 0.
     */
    private int revealCenterX, revealCenterY, revealRadius, clippedId;
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startRevealEnterAnimation() {
        revealCenterX = getIntent().getIntExtra("cx", 0);
        revealCenterY = getIntent().getIntExtra("cy", 0);
        revealRadius = getIntent().getIntExtra("fradius", 0);
        clippedId = getIntent().getIntExtra("clippedid", 0);

        // An id of 0 means the activity was not launched through createCircularRevealIntent, so no
        // reveal is played.
        if (clippedId == 0) { return; }
        final View v = findViewById(clippedId);
        // The circle grows from radius 0 to the stored final radius over 500 ms; the view is made
        // visible just before the animation starts because onPostCreate hid it.
        Animator anim = ViewAnimationUtils.createCircularReveal(v, revealCenterX, revealCenterY, 0, revealRadius);
        anim.setDuration(500);
        v.setVisibility(View.VISIBLE);
        anim.start();
    }

    /**
     * Returns false when no view with the stored id exists, letting onBackPressed fall back to the
     * default back behaviour.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean startRevealExitAnimation() {
        final View v = findViewById(clippedId);
        if (v == null) {
            return false;
        }
        // Mirrors the entry animation by shrinking from the full radius to 0.
        Animator anim = ViewAnimationUtils.createCircularReveal(v, revealCenterX, revealCenterY, revealRadius, 0);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                v.setVisibility(View.INVISIBLE);
                finish();
                // finish() runs only when the shrink ends, and the zero transition suppresses the
                // system closing animation because the reveal has already hidden the content.
                overridePendingTransition(0, 0);
            }
        });
        anim.setDuration(500);
        anim.start();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_settings: {
                startActivity(SettingsActivity.newIntent(this));
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1001 is passed to the application object first, and super is only called
        // when the application reports it did not handle the result.
        switch (requestCode) {
            case 1001: {
                boolean handled = getRRMApplication().handleActivityResult(requestCode, resultCode, data);
                if (!handled) {
                    super.onActivityResult(requestCode, resultCode, data);
                }
                break;
            }
            default: {
                // Any other request code just shows a debug toast and does not reach
                // super.onActivityResult.
                DebugUtils.showToast(this, "false. Request Code: " + requestCode);
                break;
            }
        }
    }

    protected RRMApplication getRRMApplication() {
        return (RRMApplication) getApplication();
    }

    /**
     * Called from onPostCreate, so the subclass layout already holds the toolbar and any drawer.
     */
    private void setupDrawer() {
        initToolbar();

        if (drawerLayout != null) {
            // Closing the drawer refreshes the options menu and hides the soft keyboard; opening
            // it does nothing extra.
            drawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout, toolbar, R.string.title_playlists, R.string.app_name) {
                @Override
                public void onDrawerClosed(View drawerView) {
                    BaseActivity.this.invalidateOptionsMenu();
                    hideKeyboard();
                }

                @Override
                public void onDrawerOpened(View drawerView) {

                }
            };
        }

        // Both ActionBarType values enable the home button, and clicks on it go to
        // onUpButtonClicked through the listener set in initToolbar.
        if (toolbar != null) {
            if (getActionBarType() == ActionBarType.ARROW) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            } else if (getActionBarType() == ActionBarType.HAMBURGER) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        // Reapplies any title stored by setTitle before the toolbar became the support action bar.
        refreshActionBarTitle();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The music service is stopped whenever the activity leaves the foreground, so playback
        // does not continue behind another screen.
        RingtoneUtils.stopMusicService(this);
    }

    /**
     * Looks up the toolbar only once and caches it; returns null when the layout has no
     * toolbar_actionbar view, and then no navigation listener is set.
     */
    protected Toolbar initToolbar() {
        if (toolbar == null) {
            toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }

        // the Toolbar may be missing from the layout
        if (toolbar == null) {
            return null;
        }

        // Reset on each call, so clicks always go to the current onUpButtonClicked, which
        // subclasses can override.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUpButtonClicked();
            }
        });

        return toolbar;
    }

    protected void onUpButtonClicked() {
        Log.d(TAG, "onUpButtonClicked: ");
        finish();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setupDrawer();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Reads the clipped view id straight from the intent because the reveal fields are not
            // filled yet at this point.
            final View parent = findViewById(getIntent().getIntExtra("clippedid", 0));
            if (parent != null) {
                // The view is hidden until its first layout, when its size is known and a reveal
                // can be built on it.
                parent.setVisibility(View.INVISIBLE);
                parent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // The listener removes itself first so the entry animation runs only once,
                        // not on every later layout pass.
                        parent.removeOnLayoutChangeListener(this);
                        startRevealEnterAnimation();
                    }
                });
            }
        }
    }

    public void updateActionBarTitle(RRMPlaylist selectedPlaylist) {
        if (selectedPlaylist == null) {
            AnalyticsTracker.trackError(this, "BaseActivity", "null playlist in updateActionBarTitle");
            return;
        }

        // The title shows the name and tone count; a playlist named Work with 12 tones gives "Work
        // (12)".
        title = selectedPlaylist.name + " (" + selectedPlaylist.mTonesList.size() + ")";
        setTitle(title);
    }

    @Override
    public void setTitle(final CharSequence title) {
        // Stores the title before refreshing so it can be applied again once an action bar exists.
        this.title = (String) title;
        refreshActionBarTitle();
    }

    @Override
    public void setTitle(final int titleId) {
        title = getString(titleId);
        refreshActionBarTitle();
    }

    /**
     * Does nothing while there is no support action bar; the stored title waits for the next
     * refresh.
     */
    private void refreshActionBarTitle() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public void onBackPressed() {
        // An open left drawer takes the first back press and only closes; the activity stays.
        if (drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                drawerLayout.closeDrawer(Gravity.LEFT);
                return;
            }
        }

        // On Lollipop and newer the exit reveal runs when possible and finishes the activity
        // itself; super only runs when no clipped view exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!startRevealExitAnimation()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Helper method to hide the soft keyboard.
     *
     */
    protected void hideKeyboard() {
        // Hides the keyboard for the currently focused view and also marks the window's soft input
        // as hidden, so it stays down when focus returns.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Returns the subclass's AdView
     *
     * @return the AdView if exists, else null
     */
    protected abstract View getAdView();

    /**
     * Subclasses may override this; the value only takes effect when applyOrientation decides to
     * request an orientation.
     */
    protected int getDefaultOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the ad view set by the latest setupAds call.
        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * Reads the subclass's ad view each time; ads load only when the ads preference is on, the
     * view exists and the build is not a debug build.
     */
    void setupAds() {
        // getAdView() must return an AdView or null, or this cast fails.
        adView = (AdView) getAdView();

        if (AppPreferences.isShowAdsEnabled(this)) {

            MobileAds.initialize(this, getString(R.string.admob_ad_id));

            Log.d(TAG, "Instantiating AdView");
            if (adView != null && !DebugUtils.isDebugBuild()) {

                AdRequest adRequest = new AdRequest.Builder().build();

                // Start loading the ad in the background.
                adView.loadAd(adRequest);
            }
        } else {
            // With ads turned off the ad view is removed from layout entirely instead of being
            // left blank.
            Log.d(TAG, "RRM Pro! GONEing AdView!");
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * new Handler() binds to the looper of the thread making the first call, so the first call
     * should come from the main thread.
     */
    protected Handler getHandler() {
        if (handler == null) {
            handler = new Handler();
        }
        return handler;
    }

    protected void confirmDeletePlaylist(final RRMPlaylist playlist) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.dialog_confirm_delete);
        dialogBuilder.setMessage(String.format(getString(R.string.dialog_confirm_message),
            playlist.name));
        // Computed before deletion, comparing against the default stored for the playlist's
        // package, because the row is gone once the user confirms.
        final boolean isDeletingDefaultPlaylist = playlist.equals(AppPreferences.getDefaultPlaylist(this, playlist.getPackageName()));

        dialogBuilder.setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // The deletion happens first, so the query below only returns the playlists that
                // remain for the same package.
                RRMPlaylist.delete(playlist, BaseActivity.this);

                // Set the new default playlist if this is true
                if (isDeletingDefaultPlaylist) {
                    ContentResolver cr = getContentResolver();
                    Cursor cursor = cr.query(RRMPlaylist.getContentUri(), null,
                        "app_packagename=?", new String[]{playlist.getPackageName()}, null);
                    // The first remaining row for the package becomes the new default; when none
                    // is left, debug builds throw while release builds keep the old default
                    // preference.
                    if (cursor != null && cursor.moveToFirst()) {
                        // create playlist object from the cursor
                        RRMPlaylist newPlaylist = RRMPlaylist.parseFromCursor(cursor, BaseActivity.this);
                        AppPreferences.saveDefaultPlaylist(BaseActivity.this, newPlaylist);
                        cursor.close();
                    } else {
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (DebugUtils.isDebugBuild()) {
                            throw new IllegalStateException("Failed to set new default playlist :(");
                        }
                    }
                }

                // Send broadcast to notify activities that listen to deletions for this to happen
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(BaseActivity.this)
                    .sendBroadcast(BroadcastUtils.playlistDeletedIntent(playlist));
            }
        });
        dialogBuilder.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        dialogBuilder.show();
    }

    protected void showDeleteAppPlaylistsDialog(Intent intent) {
        // Both extras must be non-empty; otherwise an error is logged and no dialog is shown.
        final String packageName = intent.getStringExtra("deletepackagename");
        final String appName = intent.getStringExtra("deletealappname");

        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(appName)) {
            Log.e(TAG, "Cannot create! " + packageName + " " + appName);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_deleteall_playlists_for_app_title, appName))
            .setMessage(getString(R.string.dialog_deleteall_playlists_for_app_message))
            .setPositiveButton(R.string.dialog_deleteall_playlist_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Removes every playlist row whose app_packagename matches, and the
                        // returned row count is logged and broadcast.
                        int deleted = getContentResolver().delete(
                            RRMPlaylist.getContentUri(),
                            "app_packagename = ?",
                            new String[] { packageName });

                        Log.d(TAG, "Deleted " + deleted + " playlists");
                        BroadcastUtils.sendAllPlaylistsDeleted(BaseActivity.this, deleted);
                        // The preference keyed by the package name is dropped after its playlists
                        // are deleted.
                        AppPreferences.removePref(BaseActivity.this, packageName);
                    }
                })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
        AlertDialog deleteAllPlaylistsDialog = builder.create();
        deleteAllPlaylistsDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        deleteAllPlaylistsDialog.show();
    }

    protected void showCreatePlaylistDialog(Intent intent) {
        final String packageName = intent.getStringExtra("createpackagename");
        final String appName = intent.getStringExtra("createappname");

        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(appName)) {
            Log.e(TAG, "Cannot create! " + packageName + " " + appName);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText nameInput = new EditText(this);
        // Single-line text input that capitalises each word, used as the new playlist's name.
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        nameInput.setSingleLine(true);
        builder.setTitle(getString(R.string.dialog_new_playlist_title))
            .setMessage(getString(R.string.dialog_new_playlist_message))
            .setView(nameInput);
        builder.setPositiveButton(R.string.dialog_new_playlist_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The name is taken as typed, and insertIntoDb returns the stored playlist, which
                // is sent in the onplaylistchanged broadcast.
                RRMPlaylist playlist = new RRMPlaylist(packageName, appName);
                playlist.name = nameInput.getText().toString();
                RRMPlaylist newPlaylist = RRMPlaylist.insertIntoDb(playlist, BaseActivity.this);

                Intent playlistChangedIntent = new Intent("com.mitarel.randomringtonesmanager.onplaylistchanged");
                playlistChangedIntent.putExtra("changed_playlist", newPlaylist);
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(BaseActivity.this).sendBroadcast(playlistChangedIntent);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        AlertDialog createPlaylistDialog = builder.create();
        createPlaylistDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        createPlaylistDialog.show();
    }

    protected void showRenamePlaylistDialog(final RRMPlaylist playlist) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText nameInput = new EditText(this);
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        nameInput.setSingleLine(true);
        builder.setTitle(String.format(getString(R.string.dialog_rename_playlist_title), playlist.name))
            .setMessage(getString(R.string.dialog_rename_playlist_message))
            .setView(nameInput);
        builder.setPositiveButton(R.string.dialog_new_playlist_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The playlist object passed in is changed in place before the database update, so
                // callers holding it see the new name.
                playlist.name = nameInput.getText().toString();
                RRMPlaylist.updateDb(playlist, BaseActivity.this);

                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(BaseActivity.this)
                    .sendBroadcast(BroadcastUtils.playlistChangedIntent(playlist, BaseActivity.this));
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        AlertDialog renamePlaylistDialog = builder.create();
        renamePlaylistDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        renamePlaylistDialog.show();
    }

    /**
     * Checks every permission; the result is true only when all are granted, and an empty array
     * returns true without requesting anything.
     */
    public final boolean checkPermissions(boolean shouldRequest, String[] permissions, int requestCode) {
        boolean granted = true;

        for (String permission : permissions) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }

        // When any permission is missing the whole array is requested, including permissions
        // already granted, with the caller's request code.
        if (shouldRequest && !granted) {
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        }

        return granted;
    }

    /**
     * Single-permission form of checkPermissions: returns false when not granted and requests it
     * only if shouldRequest is true.
     */
    public final boolean checkPermission(boolean shouldRequest, String permission, int requestCode) {
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (shouldRequest) {
                ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
            }
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // Request code 1 looks only at the first result and, when granted, broadcasts a
                // WRITE_EXTERNAL_STORAGE grant; other codes are ignored here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    BroadcastUtils.sendPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Null unless hasBaseLayout() returned true when onCreate ran.
     */
    protected ViewGroup getContentContainer() {
        return contentContainer;
    }
}
