/*
 * Runs the home screen: a ViewPager with one page per app package that has playlists, then a final
 * "Add App" page, plus a tab strip that mirrors those pages and a navigation drawer that lists the
 * current page's playlists. Playlists are grouped by package into playlistsByPackage. The pager
 * adapter, the tab builder and the drawer builder all read that map, so reloadPlaylists must run
 * before any of them rebuild. Selecting a page refreshes the drawer, shows permission warnings and
 * saves the position. A local broadcast receiver registered in onStart handles playlist set,
 * delete and change events, and a location-enabled Google API client is connected at creation to
 * remove geofences of deleted playlists.
 */
package com.mitarel.randomringtonesmanager.activities;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.mitarel.randomringtonesmanager.R;
import com.mitarel.randomringtonesmanager.adapters.AppListAdapter;
import com.mitarel.randomringtonesmanager.fragments.AddAppFragment;
import com.mitarel.randomringtonesmanager.fragments.PlaylistTonesFragment;
import com.mitarel.randomringtonesmanager.fragments.ToneFragmentRedesign;
import com.mitarel.randomringtonesmanager.model.RRMPlaylist;
import com.mitarel.randomringtonesmanager.newfeatures.WhatsNewActivity;
import com.mitarel.randomringtonesmanager.injection.ServiceRegistry;
import com.mitarel.randomringtonesmanager.utils.AnalyticsTracker;
import com.mitarel.randomringtonesmanager.utils.AppPreferences;
import com.mitarel.randomringtonesmanager.utils.BillingUtils;
import com.mitarel.randomringtonesmanager.utils.BroadcastUtils;
import com.mitarel.randomringtonesmanager.utils.DebugUtils;
import com.mitarel.randomringtonesmanager.utils.PermissionChecks;
import com.mitarel.randomringtonesmanager.utils.RingtoneUtils;
import com.mitarel.randomringtonesmanager.utils.alive.MusicPlayerService;
import com.mitarel.randomringtonesmanager.utils.alive.RRMNotificationListenerService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own page-change listener, its own Google API connection and failure
 * callback, and its own app-selection listener. The pager, the location client and the app list
 * therefore all report back to this class.
 */
public class MainActivity extends BaseActivity implements ViewPager.OnPageChangeListener, com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks,
                                            com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener,
                                            AppListAdapter.OnAppSelectedListener {

    /**
     * Used as the log tag and as the source tag passed to AnalyticsTracker.trackError.
     */
    protected static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Builds a PendingIntent that opens this activity. It uses request code 0 and no extra flags.
     */
    public static PendingIntent createLaunchPendingIntent(Context context) {
        return PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP makes an instance already in the task come to the front, and the
     * activities above it are finished, instead of a second copy being stacked.
     */
    public static Intent createClearTopIntent(Context context) {
        Intent result = new Intent(context, MainActivity.class);
        result.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return result;
    }

    ViewPager viewPager;
    MainActivity.PlaylistPagerAdapter pagerAdapter;
    TabLayout tabLayout;
    NavigationView navigationView;
    /**
     * The map's key order fixes the page order. getPlaylistAt and getItem index the key set as an
     * array, so the Nth package is page N, and the "Add App" page comes after all of them.
     */
    LinkedHashMap<String, ArrayList<RRMPlaylist>> playlistsByPackage;
    private View rootView;
    /**
     * Holds the most recent warning snackbar. It is replaced by showWarningsForPage and
     * showStorageSettingsSnackbar. It is dismissed when a page has no warnings or when the storage
     * permission is granted.
     */
    private Snackbar alertSnackbar;
    /**
     * Set only when notification access is allowed but the listener is not bound. It is dismissed
     * by the ACTION_NOTIFICATION_LISTENER_CONNECTED broadcast.
     */
    private Snackbar notificationAccessSnackbar;
    /**
     * Connected in setupGoogleApi and disconnected in onDestroy. It is only used by
     * removeGeofence.
     */
    private com.google.android.gms.common.api.GoogleApiClient googleApiClient;

    @Override
    protected boolean hasBaseLayout() { return false; }

    /**
     * This class never creates an ad view: createAdView returns null, and getAdView passes that
     * on.
     */
    @Override
    protected View getAdView() { return createAdView(); }

    protected AdView createAdView() { return null; }

    /**
     * The order matters. Views are looked up before listeners are attached. reloadPlaylists fills
     * the map before onStart builds the pager adapter. The snackbar decision comes last because it
     * needs rootView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Keeps the soft keyboard hidden when the window first appears.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Runs before the options menu is created, so the overflow button can be shown.
        forceOverflowMenu();
        rootView = findViewById(R.id.main_root);
        viewPager = (ViewPager) findViewById(R.id.main_viewpager);
        tabLayout = (TabLayout) findViewById(R.id.main_tablayout);
        navigationView = (NavigationView) findViewById(R.id.main_navigation_view);

        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.geofence_other_green_stroke));
        tabLayout.setSelectedTabIndicatorHeight((int) RingtoneUtils.dipToPx(this, 4));
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setOnTabSelectedListener(tabSelectedListener);

        // Two page listeners are needed. TabLayoutOnPageChangeListener moves the tab indicator
        // when the user swipes, and this activity's onPageSelected does the drawer, warning and
        // position work.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        viewPager.addOnPageChangeListener(this);


        // drawerLayout is not declared here, so it is a field inherited from BaseActivity.
        drawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);

        // Before any page is chosen, the title comes from the ringtones package's default
        // playlist.
        updateActionBarTitle(AppPreferences.getDefaultPlaylist(this, "com.mitarel.randomringtonesmanager.ringtones"));
        setupGoogleApi();
        // pagerAdapter is still null here, so this only fills playlistsByPackage.
        reloadPlaylists();
        // Only one snackbar is shown at start. The notification-access error wins, and its Info
        // action opens Sound Inspector. Otherwise the promo snackbar may appear.
        if (RRMNotificationListenerService.Companion.getAccessState(this)
                == RRMNotificationListenerService.NotificationAccessEnabledEnum.ALLOWED_BUT_NOT_BOUND) {
            notificationAccessSnackbar = Snackbar.make(rootView, R.string.snackbar_notification_access_error, Snackbar.LENGTH_INDEFINITE);
            notificationAccessSnackbar.setAction(R.string.info, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(SoundInspectorActivity.Companion.createIntent(MainActivity.this));
                }
            });
            notificationAccessSnackbar.show();
        } else {
            showPromoSnackbar();
        }
    }

    /**
     * Decides whether the controls on page position should be disabled, and which warning to show.
     * The texttones page is always disabled. The ringtones page needs permission to write settings
     * and the phone-state permission. The defaultnoise page needs notification access and the
     * phone-state permission. If nothing is missing, the page is enabled and any old warning is
     * dismissed.
     */
    private void showWarningsForPage(int position) {
        Context context = ServiceRegistry.get(Context.class);
        // This is the index of the "Add App" page. For example, with 4 packages getCount() is 5
        // and this is 4. Pages at or past it have no playlist, so there is nothing to warn about.
        int addAppPageIndex = pagerAdapter.getCount() - 1;
        if (position >= addAppPageIndex) {
            // special "Add App" page
            return;
        }
        // Null when the map is not loaded or the package has no default playlist. In that case
        // nothing is enabled, disabled or shown.
        RRMPlaylist playlist = pagerAdapter.getPlaylistAt(position);
        if (playlist == null) return;
        boolean isTextTonesPage = playlist.getPackageName().equals("com.mitarel.randomringtonesmanager.texttones");
        boolean noWriteSettings = !PermissionChecks.canWriteSettings(context)
                && playlist.getPackageName().equals("com.mitarel.randomringtonesmanager.ringtones");

        boolean noNotificationAccess = RRMNotificationListenerService.Companion.getAccessState(context)
                == RRMNotificationListenerService.NotificationAccessEnabledEnum.NOT_ALLOWED
                && playlist != null && playlist.getPackageName().equals("com.mitarel.randomringtonesmanager.defaultnoise");
        boolean noPhoneState = !PermissionChecks.hasPhoneStatePermission(context) &&
                (playlist.getPackageName().equals("com.mitarel.randomringtonesmanager.ringtones")
                        || playlist.getPackageName().equals("com.mitarel.randomringtonesmanager.defaultnoise"));

        // Enable broadcast for this position. For example, a ringtones page with both permissions
        // granted reaches this branch.
        if (!isTextTonesPage && !noPhoneState && !noNotificationAccess && !noWriteSettings) {
            BroadcastUtils.sendShouldDisableViews(this, false, position);
            if (alertSnackbar != null) {
                alertSnackbar.dismiss();
                alertSnackbar = null;
            }
            return;
        } else {
            // Tells listeners to disable the views for this position before a snackbar explains
            // why.
            BroadcastUtils.sendShouldDisableViews(this, true, position);
        }

        // The texttones warning takes precedence over permission warnings, even when permissions
        // are also missing. Its Info action opens SmsRemovalActivity.
        if (isTextTonesPage) {
            alertSnackbar = Snackbar.make(rootView, R.string.sms_google_error, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.info, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(SmsRemovalActivity.newIntent(v.getContext()));
                        }
                    });
            alertSnackbar.show();
        } else if (noNotificationAccess || noPhoneState || noWriteSettings) {
            // The same three permission targets are passed whichever permission is missing.
            alertSnackbar = Snackbar.make(rootView, R.string.permissions_google_error, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.info, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(PermissionsActivity.createIntent(
                                    v.getContext(),
                                    PermissionsActivity.RippleTarget.WRITE_DEVICE_SETTINGS,
                                    PermissionsActivity.RippleTarget.READ_NOTIFICATIONS,
                                    PermissionsActivity.RippleTarget.PHONE_STATE));
                        }
                    });
            alertSnackbar.show();
        }
    }

    /**
     * Shown when the storage permission is missing. The action opens this app's system details
     * page, where permissions can be changed. Because it is stored in alertSnackbar, an
     * ACTION_PERMISSION_GRANTED broadcast for storage can dismiss it.
     */
    private void showStorageSettingsSnackbar() {
        alertSnackbar = Snackbar.make(
                rootView,
                R.string.permission_read_external_storage_snackbar_error,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.settings_label, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", v.getContext().getPackageName(), null));
                        // FLAG_ACTIVITY_NEW_TASK opens the settings screen in its own task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
        alertSnackbar.show();
    }

    /**
     * The add-apps nag takes precedence over the Sound Inspector snackbar. The nag stays until
     * acted on, and its flag is cleared in onPageSelected once the Add App page is reached. The
     * Sound Inspector flag is cleared only when its action is tapped.
     */
    private void showPromoSnackbar() {
        // nag them to add apps or try sound inspector
        if (AppPreferences.shouldShowAddAppsSnackbar(this)) {
            Snackbar.make(rootView, getString(R.string.addapp_snackbar_nag), Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.addapp_snackbar_nag_action, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // go to last page
                            viewPager.setCurrentItem(pagerAdapter.getCount() - 1, true);
                        }
                    }).show();
        } else if (AppPreferences.shouldShowSoundInspectorSnackbar(this)) {
            final Snackbar snackbar = Snackbar.make(rootView, getString(R.string.snackbar_soundinspector), Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.title_soundinspectoractivity, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(SoundInspectorActivity.Companion.createIntent(v.getContext()));
                            AppPreferences.setSoundInspectorSnackbar(v.getContext(), false);
                        }
                    });
            snackbar.show();

            // Auto-dismisses after 8 seconds (8000 ms). The isShown check skips the dismiss if the
            // snackbar is already gone.
            getHandler().postDelayed(new Runnable() {
                @Override  public void run() { if(snackbar.isShown()) snackbar.dismiss(); }
            }, TimeUnit.SECONDS.toMillis(8));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button is consumed here and only logged. The drawer is opened by the toolbar
        // button listener that onPostCreate installs.
        if (item.getItemId() == android.R.id.home) {
            Log.d(TAG, "Yeah!");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on every start, not only the first. It reloads playlists, starts MusicPlayerService,
     * sends volume keys to the music stream while visible, builds a fresh adapter over the
     * reloaded map, re-registers the receiver and rebuilds the tabs.
     */
    @Override
    protected void onStart() {
        super.onStart();

        reloadPlaylists();

        this.startService(new Intent(this, MusicPlayerService.class));

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Read before setAdapter so the page can be restored once the new adapter is attached.
        int viewPagerCurrItem = viewPager.getCurrentItem();
        pagerAdapter = new MainActivity.PlaylistPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Playlist events, permission grants and listener connections all arrive on this one
        // receiver.
        IntentFilter filter = new IntentFilter("com.mitarel.randomringtonesmanager.onPlaylistSet");
        filter.addAction("com.mitarel.randomringtonesmanager.onplaylistdeleted");
        filter.addAction("com.mitarel.randomringtonesmanager.onplaylistchanged");
        filter.addAction("allpldele");
        filter.addAction("ACTION_PERMISSION_GRANTED");
        filter.addAction("ACTION_NOTIFICATION_LISTENER_CONNECTED");

        // The receiver is registered once: an earlier onStart's registration is removed first. It
        // keeps listening while the activity is stopped, and its removal is in onDestroy.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        viewPager.setCurrentItem(viewPagerCurrItem);
        // refreshTabs then moves the pager to the saved last position. That saved position
        // overrides the one restored just above.
        refreshTabs();

        // check for "What's New" info
        if (AppPreferences.shouldShowWhatsNew(this)) {
            startActivity(WhatsNewActivity.createIntent(this));
            AppPreferences.setShowWhatsNew(this, false);
        } else if (!checkPermission(true, "android.permission.WRITE_EXTERNAL_STORAGE", 1)) {
            showStorageSettingsSnackbar();
        }

        // show permission warnings for the current page
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() { showWarningsForPage(viewPager.getCurrentItem()); }
        }, 2000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Returns volume-key control to the system's default choice.
        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    /**
     * onStart has already created pagerAdapter by now. This reloads the playlists and rebuilds the
     * drawer, unless the Add App page is showing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshDrawerMenu(true, false);
    }
    /**
     * Rebuilds every tab from scratch with custom views, so titles and the selected style match
     * the current map. Packages without a default playlist get no tab. After the loop, i equals
     * the package count, so the plus tab gets the selected style only when the current page is the
     * Add App page. For example, with 3 packages the plus tab is index 3.
     */
    private void refreshTabs() {
        // Before onStart creates the adapter there is nothing to mirror.
        if(pagerAdapter == null) return;
        Set<String> packages = playlistsByPackage.keySet();
        int viewPagerCurrItem = viewPager.getCurrentItem();

        tabLayout.removeAllTabs();

        int i = 0;
        for (; i < packages.size(); i++) {
            if (pagerAdapter.getPlaylistAt(i) == null) continue;
            String tabTitle = pagerAdapter.getPlaylistAt(i).getAppName();

            View tabView = createTabView(tabTitle, i == viewPagerCurrItem);
            tabLayout.addTab(tabLayout.newTab().setCustomView(tabView));
        }

        // Add apps tab button
        String tabTitle = getString(R.string.plus);
        View tabView = createTabView(tabTitle, i == viewPagerCurrItem);
        tabLayout.addTab(tabLayout.newTab().setCustomView(tabView));
        // The page comes from the last position saved in onPageSelected. That overrides the position read
        // above, which is only used to pick the selected tab style.
        viewPager.setCurrentItem(AppPreferences.getLastPosition(this));
    }

    BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RRMPlaylist playlist;
            switch (intent.getAction()) {
                // Updates the title and playlist state for the newly set playlist. A confirmation
                // snackbar is shown only when the "plchanged" extra is true.
                case "com.mitarel.randomringtonesmanager.onPlaylistSet": {
                    boolean showSnackbar = intent.getBooleanExtra("plchanged", false);
                    playlist = (RRMPlaylist) intent.getSerializableExtra("playlist");
                    updateActionBarTitle(playlist);
                    RingtoneUtils.refreshPlaylistState(playlist, MainActivity.this);
                    hideKeyboard();
                    if (showSnackbar) {
                        DebugUtils.showSnackbar(viewPager,
                                getString(R.string.playlist_editor_now_active_playlist, playlist.name));
                    }
                    break;
                }
                // A geofence is removed only when the deleted playlist has a non-empty request id.
                // After that the drawer reloads from storage.
                case "com.mitarel.randomringtonesmanager.onplaylistdeleted":
                    RRMPlaylist deleted = (RRMPlaylist) intent.getSerializableExtra("deleted_playlist");
                    if (!TextUtils.isEmpty(deleted.getGeofenceRequestId())) {
                        removeGeofence(deleted.getGeofenceRequestId());
                    }
                    refreshDrawerMenu(true, false);
                    break;
                case "com.mitarel.randomringtonesmanager.onplaylistchanged":
                    refreshDrawerMenu(true, false);
                    break;
                // A missing count defaults to -1. So both a missing count and a count of zero are
                // logged as an error, and nothing else changes. Otherwise the pager steps back one
                // page, for example from page 2 to page 1. The drawer is rebuilt with
                // refreshFromUser set so it runs even on the plus page, and the adapter is
                // re-attached so pages match the reloaded map.
                case "allpldele":
                    final int deletedTotal = intent.getIntExtra("deletedtotal", -1);
                    if (deletedTotal < 1) {
                        AnalyticsTracker.trackError(context, TAG, "Delete all Playlists failed?");
                        return;
                    }
                    DebugUtils.showSnackbar(rootView, getString(R.string.deleted_playlists_formatter, deletedTotal));
                    int currPage = viewPager.getCurrentItem();
                    viewPager.setCurrentItem(currPage - 1);
                    refreshDrawerMenu(true, true);
                    viewPager.setAdapter(pagerAdapter);
                    viewPager.setCurrentItem(viewPager.getCurrentItem(), true);
                    refreshTabs();
                    break;
                case "ACTION_PERMISSION_GRANTED":
                    // Only a storage permission grant dismisses the warning, and only if one is
                    // held.
                    if ("android.permission.WRITE_EXTERNAL_STORAGE".equals(intent.getStringExtra("KEY_PERMISSION")) && alertSnackbar != null) {
                        alertSnackbar.dismiss();
                    }
                    break;
                // After the dismiss, control falls into default, which only breaks.
                case "ACTION_NOTIFICATION_LISTENER_CONNECTED":
                    if (notificationAccessSnackbar != null && notificationAccessSnackbar.isShown()) {
                        notificationAccessSnackbar.dismiss();
                    }
                default:
                    break;
            }
        }
    };

    /**
     * Rebuilds the side menu with updated information from current playlists
     *
     * @param refreshFromSql  Reload the playlists before rebuilding
     * @param refreshFromUser Refreshing from activity relating to the actual drawer menu,
     *                        not something like deleting a playlist somewhere else
     */
    private void refreshDrawerMenu(boolean refreshFromSql, boolean refreshFromUser) {
        // The Add App page has no playlist, so the drawer is left as it is, unless the caller is
        // acting on the drawer itself. For example, with 4 packages getCount() is 5, and page 4 is
        // skipped.
        if (viewPager.getCurrentItem() == pagerAdapter.getCount() - 1 && !refreshFromUser) {
            Log.w(TAG, "Viewing plus page. don't refresh");
            return;
        }
        if(refreshFromSql) reloadPlaylists();
        // The list for the current page's package. Its first element supplies the package and app
        // name below, so the list is expected to be non-empty.
        ArrayList<RRMPlaylist> appPlaylists = getCurrentPlaylists();

        Menu menu = navigationView.getMenu();
        String packageName;

        // Cleared and rebuilt each time, so tone counts and the checked radio icon reflect the
        // latest data.
        menu.clear();
        packageName = appPlaylists.get(0).getPackageName();

        SubMenu playlistSubmenu = menu.addSubMenu(
                getString(R.string.navdrawer_submenu_title, appPlaylists.get(0).getAppName()));

        // The default playlist decides which row gets the checked icon, and it fills the header
        // below.
        RRMPlaylist defaultPlaylist = AppPreferences.getDefaultPlaylist(this, packageName);
        if (defaultPlaylist == null) {
            AnalyticsTracker.trackError(this, TAG, "Default list is null for " + packageName);
        }

        for(RRMPlaylist playlist : appPlaylists) {
            // Each title combines the playlist name and its tone count.
            String currentTitle = getString(R.string.navdrawer_submenu_playlistdisplaytitle,
                    playlist.name, playlist.mTonesList.size());
            // This intent is never started. The selection listener reads its action and extras to
            // tell items apart.
            Intent playlistSel = new Intent("playlistsel");
            playlistSel.putExtra("navdrawerplaylist", playlist);

            if (playlist.equals(defaultPlaylist)) {
                playlistSubmenu.add(currentTitle)
                        .setIcon(R.drawable.ic_radio_button_checked_black_24dp)
                        .setIntent(playlistSel);
            } else {
                playlistSubmenu.add(currentTitle)
                        .setIcon(R.drawable.ic_radio_button_unchecked_black_24dp)
                        .setIntent(playlistSel);
            }
        }

        // Add playlist functionality. The names come from the page's playlists, as the default
        // can be null.
        Intent playlistCreate = new Intent("drawer_playlistcreate");
        playlistCreate.putExtra("createpackagename", packageName);
        playlistCreate.putExtra("createappname", appPlaylists.get(0).getAppName());
        playlistSubmenu.add(getString(R.string.new_playlist))
                .setIcon(R.drawable.ic_add_circle_outline_black_36dp)
                .setIntent(playlistCreate);

        // Add playlist deletion functionality if its not Ringtones
        if (!packageName.equals("com.mitarel.randomringtonesmanager.ringtones")) {
            Intent playlistDelete = new Intent("deleteallp");
            playlistDelete.putExtra("deletepackagename", packageName);
            playlistDelete.putExtra("deletealappname", appPlaylists.get(0).getAppName());
            playlistSubmenu.add(getString(R.string.delete_all_playlists_formatter,
                    appPlaylists.get(0).getAppName()))
                    .setIcon(R.drawable.ic_delete_sweep_black_36dp)
                    .setIntent(playlistDelete);
        }

        // Bottom section: settings, fetch, pro and sound inspector
        SubMenu secondSubmenu = menu.addSubMenu(R.string.navdrawer_submenu_bottomsection_title);
        secondSubmenu.add(R.string.settings_label)
                .setIcon(R.drawable.ic_settings_black_48dp)
                .setIntent(new Intent("navsettingssel"));

        secondSubmenu.add(R.string.fetch_playlist)
                .setIcon(R.drawable.ic_cloud_download_black_36dp)
                .setIntent(new Intent("drawerfetch"));

        secondSubmenu.add(R.string.preferences_gopro)
                .setIcon(R.drawable.ic_launcher)
                .setIntent(new Intent("goprobro"));

        secondSubmenu.add(R.string.title_soundinspectoractivity)
                .setIcon(R.drawable.ic_notifications_active_black_24dp)
                .setIntent(new Intent("DRAWER_ACTION_SOUNDINSPECTOR"));

        // The listener is replaced on each rebuild and dispatches on the intent action attached to
        // each item. Returning true marks the item as handled.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                Intent intent = item.getIntent();
                switch (intent.getAction()) {
                    case "playlistsel":
                        RRMPlaylist playlist = (RRMPlaylist) intent.getSerializableExtra("navdrawerplaylist");
                        // Save this new playlist as the default playlist
                        AppPreferences.saveDefaultPlaylist(MainActivity.this, playlist);
                        // Send a broadcast so listeners will know user changed playlists
                        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(
                                BroadcastUtils.playlistSetIntent(playlist, true));
                        // No reload is needed here, because only the default playlist changed. The
                        // rebuild moves the checked icon and refreshes the header.
                        refreshDrawerMenu(false, false);
                        break;
                    case "drawer_playlistcreate":
                        showCreatePlaylistDialog(intent);
                        break;
                    case "deleteallp":
                        showDeleteAppPlaylistsDialog(intent);
                        break;
                    case "navsettingssel":
                        startActivity(SettingsActivity.newIntent(MainActivity.this));
                        break;
                    case "drawerfetch":
                        startActivity(PlaylistGetterActivity.createIntentFromHome(MainActivity.this, true));
                        break;
                    case "goprobro":
                        startActivity(RRMProActivity.newIntent(MainActivity.this));
                        break;
                    case "DRAWER_ACTION_SOUNDINSPECTOR":
                        startActivity(SoundInspectorActivity.Companion.createIntent(MainActivity.this));
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        // now work on icon + wrench in the hero view
        View header = navigationView.getHeaderView(0);
        final ImageView hero = (ImageView) header.findViewById(R.id.drawer_playlist_icon);
        TextView heroTextPackageTitle = (TextView) header.findViewById(R.id.drawer_playlist_packagename_title);
        TextView heroTextPlaylistName = (TextView) header.findViewById(R.id.drawer_playlistname);
        TextView heroTextNumberOfTones = (TextView) header.findViewById(R.id.drawer_playlist_numberoftones);

        final ImageView wrench = (ImageView) header.findViewById(R.id.drawer_playlist_wrench);
        final ImageView share = (ImageView) header.findViewById(R.id.drawer_playlist_share);

        final ImageView delete = (ImageView) header.findViewById(R.id.drawer_playlist_delete);
        final ImageView rename = (ImageView) header.findViewById(R.id.drawer_playlist_rename);


        // The header views are only filled in when the icon view exists and a default playlist
        // was found. The other views are assumed to exist alongside the icon.
        if(hero != null && defaultPlaylist != null) {
            this.getPackageManager();
            hero.setImageDrawable(RRMPlaylist.getAppIcon(this, defaultPlaylist.getPackageName()));
            heroTextPackageTitle.setText(
                    getString(R.string.navdrawer_hero_appname_title, defaultPlaylist.getAppName()));
            heroTextPlaylistName.setText(defaultPlaylist.name);
            heroTextNumberOfTones.setText(getString(R.string.navdrawer_hero_numberoftones,
                    defaultPlaylist.mTonesList.size()));

            // One listener is shared by the four buttons, and it tells them apart by view
            // identity.
            View.OnClickListener heroOnClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(v == wrench) {
                        // Bring up a playlist editor activity
                        startActivity(PlaylistEditorActivity.createIntent(v.getContext(), defaultPlaylist, true));
                    } else if(v == share) {
                        startActivity(PlaylistEditorActivity.createShareIntent(v.getContext(), defaultPlaylist));
                    } else if(v == delete) {
                        // Deletion is refused when the package has one playlist or fewer, so each
                        // package keeps at least one.
                        if(playlistsByPackage.get(defaultPlaylist.getPackageName()).size() <= 1) {
                            RingtoneUtils.showDefaultPlaylistError(v.getContext());
                        } else {
                            confirmDeletePlaylist(defaultPlaylist);
                        }
                    } else if(v == rename) {
                        showRenamePlaylistDialog(defaultPlaylist);
                    }
                }
            };
            wrench.setOnClickListener(heroOnClick);
            share.setOnClickListener(heroOnClick);
            delete.setOnClickListener(heroOnClick);
            rename.setOnClickListener(heroOnClick);
        }

        // The title follows the default playlist even when it is null.
        updateActionBarTitle(defaultPlaylist);
        navigationView.invalidate();
    }

    // Get from LinkedHashMap<String, ArrayList<RRMPlaylist>> playlistsByPackage
    private ArrayList<RRMPlaylist> getCurrentPlaylists() {
        RRMPlaylist playlist = pagerAdapter.getPlaylistAt(viewPager.getCurrentItem());
        return playlistsByPackage.get(playlist.getPackageName());
    }

    /**
     * The selected and unselected tab layouts both contain a text1 view, which holds the title.
     */
    private View createTabView(String tabTitle, boolean isSelected) {
        View tabView;
        if(isSelected) {
            tabView = View.inflate(this, R.layout.main_tab_selected, null);
        } else {
            tabView = View.inflate(this, R.layout.main_tab, null);
        }
        TextView text = (TextView) tabView.findViewById(R.id.text1);
        text.setText(tabTitle);
        return tabView;
    }

    /**
     * Selecting a tab moves the pager to the same index and swaps the text style. Unselecting a
     * tab restores the plain style.
     */
    TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // When there is only one tab, which is the lone plus tab, the pager and style are left
            // alone.
            if (tabLayout.getTabCount() == 1) return;
            viewPager.setCurrentItem(tab.getPosition(), true);
            TextView tv = (TextView) tab.getCustomView().findViewById(R.id.text1);
            tv.setTextAppearance(MainActivity.this, R.style.Text_HomeTab_Selected);
        }

        @Override public void onTabUnselected(TabLayout.Tab tab) {
            TextView tv = (TextView) tab.getCustomView().findViewById(R.id.text1);
            tv.setTextAppearance(MainActivity.this, R.style.Text_HomeTab);
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // do nothing
        }
    };

    @Override
    protected ActionBarType getActionBarType() {
        return ActionBarType.HAMBURGER;
    }

    /**
     * drawerToggle and toolbar come from BaseActivity. The loop finds the toolbar's first
     * ImageButton child and replaces its click handler. break stops after that first button, so no
     * later one is changed.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toggle exists only once BaseActivity.onPostCreate has run.
        drawerLayout.setDrawerListener(drawerToggle);

        drawerToggle.syncState();
        // For action view hamburger only
        for(int i = 0; i < toolbar.getChildCount(); i++) {
            View view = toolbar.getChildAt(i);
            if (view instanceof ImageButton) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The drawer opens only while it is unlocked.
                        if(drawerLayout.getDrawerLockMode(Gravity.LEFT) == DrawerLayout.LOCK_MODE_UNLOCKED) {
                            drawerLayout.openDrawer(Gravity.LEFT);
                        }
                    }
                });
                break;
            }
        }
    }

    @Override
    public void onRefreshRequested() {
        // cannot refresh here
    }

    /**
     * Refills the playlistsByPackage LinkedHashMap with the latest playlists by package:
     * Ringtones, Walls, Texts, etc...
     */
    private void reloadPlaylists() {
        playlistsByPackage = RingtoneUtils.groupPlaylistsByPackage(this);
        if(pagerAdapter != null) pagerAdapter.notifyDataSetChanged();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
    /**
     * On an ordinary page, the drawer is rebuilt without reloading, unlocked, and warnings are
     * checked. On the Add App page, the title changes, the drawer is locked closed, and the
     * add-apps nag is turned off. For every page, the view is tracked and the position is saved
     * for refreshTabs to restore.
     */
    @Override
    public void onPageSelected(int position) {
        if (position != pagerAdapter.getCount() - 1) { // -1 for "Add App" page
            refreshDrawerMenu(false, false); // refresh if user changed tabs
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            showWarningsForPage(position);
        } else {
            // special "Add App" page
            setTitle(getString(R.string.addapp_toolbar_title));
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            AppPreferences.setAddAppsSnackbar(this, false);
        }
        trackPageView(position);
        AppPreferences.setLastPosition(this, position);
    }

    /**
     * The Add App page is reported under a fixed name. Other pages use "FRAG_" plus the app name,
     * so an app named Foo is reported as FRAG_Foo.
     */
    private void trackPageView(int position) {
        if (position == pagerAdapter.getCount() - 1) {
            AnalyticsTracker.trackFragment(this, "FRAG_AddAppFragment");
        } else {
            AnalyticsTracker.trackFragment(this, "FRAG_" + pagerAdapter.getPlaylistAt(position).getAppName());
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Ignore
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Ignore
    }

    /**
     * Undoes the registration made in onStart. The location client is disconnected only if it is
     * still connected.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (googleApiClient != null && googleApiClient.isConnected()) googleApiClient.disconnect();
    }

    /**
     * Reflection sets ViewConfiguration's private sHasPermanentMenuKey field to false for this
     * configuration. Any exception is ignored and the setting stays as it was.
     */
    private void forceOverflowMenu() {
        // Pretend there is no hardware menu key so the overflow menu is always shown
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
        }
    }
    /**
     * connect() does not block. Its outcome arrives later through onConnected,
     * onConnectionSuspended or onConnectionFailed on this activity.
     */
    private void setupGoogleApi() {
        googleApiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(com.google.android.gms.location.LocationServices.API).build();

        googleApiClient.connect();
    }

    /**
     * Connection failures are not handled.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "mGoogleApiClient connected");
    }

    @Override
    public void onConnectionSuspended(int cause) { Log.w(TAG, "mGoogleApiClient suspended " + cause); }

    /**
     * Wraps the single request id in a list, because removeGeofences takes a list. The result
     * status code appears only as a debug toast. Any exception thrown while issuing the request
     * shows an error toast instead.
     */
    private void removeGeofence(String requestId) {
        try {
            List<String> geofencesUnregister = new ArrayList<>();
            geofencesUnregister.add(requestId);
            com.google.android.gms.location.LocationServices.GeofencingApi.removeGeofences(googleApiClient, geofencesUnregister)
                    .setResultCallback(new com.google.android.gms.common.api.ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            DebugUtils.showDebugToast(MainActivity.this, "Delete status code: " + status.getStatusCode());
                        }
                    });
        } catch (Exception e) {
            DebugUtils.showToast(this, "Trouble unregistering Geofence");
        }
    }

    /**
     * Called when an app is picked from the app list
     * @param packageName package of the picked app
     * @param appName     display name of the picked app
     */
    @Override
    public void onAppSelected(final String packageName, final String appName) {
        if (isAddAppAllowed()) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.addapp_dialog_title, appName, packageName))
                    .setPositiveButton(R.string.excited_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (playlistsByPackage.keySet().contains(packageName)) {
                                showAlreadyHaveAppDialog(appName);
                            } else {
                                RRMPlaylist playlist = new RRMPlaylist(packageName, appName);
                                // default name
                                playlist.name = getString(R.string.playlistname_default_builder, appName);

                                // The playlist returned by the database insert replaces the local
                                // one and is the one saved as default.
                                playlist = RRMPlaylist.insertIntoDb(playlist, getApplicationContext());
                                AppPreferences.saveDefaultPlaylist(MainActivity.this, playlist);
                                refreshDrawerMenu(true, true);
                                refreshTabs();

                                viewPager.setAdapter(pagerAdapter);
                                // getCount() - 2 is the last app page, just before "Add App". For
                                // example, 5 packages give getCount() = 6, so this is page 4.
                                viewPager.setCurrentItem(pagerAdapter.getCount() - 2);
                                DebugUtils.showSnackbar(rootView, getString(R.string.app_added_builder, appName));
                                AnalyticsTracker.trackEvent(MainActivity.this, "Special Item Viewed", "Added App: " + appName);
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), null)
                    .show();
        } else {
            BillingUtils.showProDialog(this, getString(R.string.feature_customapps),
                    getString(R.string.feature_customapps_title));
        }
    }

    /**
     * Paid users are always allowed. Otherwise the four built-in packages are not counted, and
     * adding is allowed while fewer than two other packages exist. For example, ringtones, alarms
     * and one custom app give a count of 1, which is allowed. Two custom apps give 2, which is
     * refused.
     */
    private boolean isAddAppAllowed() {
        if (BillingUtils.getInstance().isPaid()) return true;
        int appCount = 0;
        for (String packageName : playlistsByPackage.keySet()) {
            if (!"com.mitarel.randomringtonesmanager.ringtones".equals(packageName)
                    && !"com.mitarel.randomringtonesmanager.texttones".equals(packageName)
                    && !"com.mitarel.randomringtonesmanager.defaultnoise".equals(packageName)
                    && !"com.mitarel.randomringtonesmanager.alarms".equals(packageName)) {
                appCount++;
            }
        }
        return appCount < 2;
    }

    private void showAlreadyHaveAppDialog(String appName) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.nope)
                .setMessage(getString(R.string.youalreadyhavethisapp_formatter, appName))
                .setPositiveButton(R.string.dialog_drawer_ok, null)
                .show();
    }

    /**
     * Positions 0 to N-1 are the N packages in map key order, and position N is the Add App page.
     * FragmentStatePagerAdapter creates page fragments on demand through getItem.
     */
    class PlaylistPagerAdapter extends FragmentStatePagerAdapter {
        public PlaylistPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }
        /**
         * Position must be below the package count, because the Add App index has no entry in the
         * key array. The result is that package's default playlist, or null.
         */
        public RRMPlaylist getPlaylistAt(int position) {
            if (playlistsByPackage == null) return null;
            Set<String> packages = playlistsByPackage.keySet();
            String packageName = packages.toArray(new String[packages.size()])[position];
            return AppPreferences.getDefaultPlaylist(MainActivity.this, packageName);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getPlaylistAt(position).name;
        }

        /**
         * When the redesign flag is on, each package page gets a ToneFragmentRedesign created
         * without a playlist or position. Otherwise the page gets that package's default playlist
         * and its position.
         */
        @Override
        public Fragment getItem(int position) {
            if (position == getCount() - 1) {
                return AddAppFragment.newInstance();
            }
            Set<String> packages = playlistsByPackage.keySet();
            String packageName = packages.toArray(new String[packages.size()])[position];
            if (AppPreferences.shouldShowToneFragmentRedesign(MainActivity.this)) {
                return ToneFragmentRedesign.createFragment();
            }
            return PlaylistTonesFragment.newInstance(AppPreferences.getDefaultPlaylist(MainActivity.this, packageName), position);
        }

        @Override
        public int getCount() {
            if (playlistsByPackage == null) {
                return 0;
            }
            // One extra tab for "Add app"
            return playlistsByPackage.keySet().size() + 1;
        }
    }
}
