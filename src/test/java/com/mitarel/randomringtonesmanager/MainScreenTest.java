/*
 * Drives MainActivity end to end under the billing test application, for a user who meets the free
 * limit and the Pro-only prompt. It covers per-app tabs and the "+" page, the drawer's playlist
 * entries and dialogs, the hamburger toggle, and the add-app page with its filter. It also covers
 * links to other screens and the ad banner. Each test resets singletons first and launches screens
 * through launch, so closeScreens can destroy the ones still alive and disconnect the listener.
 * Private helpers find views by id or shown text, click them, and drain the main looper after each
 * action; results are read back through the content provider and preferences.
 */
package com.mitarel.randomringtonesmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.mitarel.randomringtonesmanager.activities.MainActivity;
import com.mitarel.randomringtonesmanager.activities.PermissionsActivity;
import com.mitarel.randomringtonesmanager.activities.PlaylistEditorActivity;
import com.mitarel.randomringtonesmanager.activities.PlaylistGetterActivity;
import com.mitarel.randomringtonesmanager.activities.RRMProActivity;
import com.mitarel.randomringtonesmanager.activities.SettingsActivity;
import com.mitarel.randomringtonesmanager.activities.SoundInspectorActivity;
import com.mitarel.randomringtonesmanager.model.RRMPlaylist;
import com.mitarel.randomringtonesmanager.testing.BillingTestApp;
import com.mitarel.randomringtonesmanager.testing.Singletons;
import com.mitarel.randomringtonesmanager.utils.AppPreferences;
import com.mitarel.randomringtonesmanager.utils.alive.RRMNotificationListenerService;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's jobs, driven through MainActivity, its drawer and its pages. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BillingTestApp.class)
public class MainScreenTest {
    /**
     * Package of a fake app that tests give playlists to or install; once it has playlists it
     * appears as the third tab.
     */
    static final String CHAT = "com.example.chat";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Every launched controller is kept so closeScreens can tear down screens a test left open.
     */
    private final List<ActivityController<MainActivity>> launched = new ArrayList<>();
    /**
     * Set only by tests that need notification access; closeScreens disconnects it.
     */
    private RRMNotificationListenerService listener;

    /** Receivers of other tests' screens must not hear these, nor their snackbars stay current. */
    @Before
    public void freshSingletons() throws Exception {
        Singletons.reset();
    }

    @After
    public void closeScreens() {
        for (ActivityController<MainActivity> c : launched) {
            // Screens the test already destroyed itself are skipped.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        if (listener != null) listener.onListenerDisconnected();
    }

    @Test
    public void tabsArePerAppWithPlusTheShownPageIsRememberedAndTheDrawerLockedOnPlus() {
        // Inserted before launch so the tab list is built with the Chat tab in it.
        addPlaylist(CHAT, "Chat", "Chat playlist");
        ActivityController<MainActivity> first = launch();
        // The two built-in tabs come first, then one tab per app with playlists, and the add page
        // "+" is always last.
        assertEquals(Arrays.asList("Ringtones", "Default Notifications", "Chat", "+"), tabs(first.get()));
        clickTab(first.get(), 2);
        // The first screen is fully destroyed, so the next launch must restore the shown page from
        // what it remembered.
        first.pause().stop().destroy();

        MainActivity a = launch().get();
        assertEquals(2, ((ViewPager) a.findViewById(R.id.main_viewpager)).getCurrentItem());
        // The title is the active playlist's name followed by its tone count in brackets.
        assertEquals("Chat playlist (0)", a.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Chat playlists", "Chat playlist (0)", "New playlist",
                "Delete all Chat playlists"), drawer(a).subList(0, 4));
        DrawerLayout drawer = a.findViewById(R.id.main_drawer_layout);
        // Index 3 is "+", which retitles the bar and locks the drawer closed.
        clickTab(a, 3);
        assertEquals("Add an App", a.getSupportActionBar().getTitle());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.LEFT));
    }

    @Test
    public void drawerChoosesCreatesRenamesAndDeletesTheTabsPlaylists() {
        addPlaylist(CHAT, "Chat", "Chat playlist");
        // A second Chat playlist, so the drawer has another entry to choose.
        RRMPlaylist work = addPlaylist(CHAT, "Chat", "Work");
        MainActivity a = launch().get();
        clickTab(a, 2);

        // Choosing a drawer entry makes it the app's default playlist and updates both the title
        // and the header.
        clickDrawer(a, "Work (0)");
        assertEquals(work.id, AppPreferences.getDefaultPlaylist(app, CHAT).id);
        assertEquals("Work (0)", a.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Active Chat playlist", "Work", "0 tones"), header(a));
        assertNotNull(((ImageView) a.findViewById(R.id.drawer_playlist_icon)).getDrawable());

        clickDrawer(a, "New playlist");
        answer("Night");
        // names returns rows in id order, so the new playlist comes last.
        assertEquals(Arrays.asList("Chat playlist", "Work", "Night"), names(CHAT));
        assertTrue(drawer(a).contains("Night (0)"));

        a.findViewById(R.id.drawer_playlist_rename).performClick();
        // Rename acts on the playlist in the header, which is still Work, so creating Night did
        // not make Night active.
        answer("Day");
        assertEquals(Arrays.asList("Chat playlist", "Day", "Night"), names(CHAT));

        a.findViewById(R.id.drawer_playlist_delete).performClick();
        // Deleting the active playlist makes the header fall back to the remaining "Chat
        // playlist".
        answer(null);
        assertEquals(Arrays.asList("Chat playlist", "Night"), names(CHAT));
        assertEquals("Chat playlist", header(a).get(1));

        clickTab(a, 0);
        // On the ringtones tab, deleting its only playlist is refused with an error dialog and the
        // row stays.
        a.findViewById(R.id.drawer_playlist_delete).performClick();
        idle();
        assertEquals(app.getString(R.string.dialog_default_playlist_error_message), message());
        assertEquals(1, names(RRMPlaylist.PACKAGENAME_RINGTONE).size());
    }

    @Test
    public void deletingAllOfAnAppsPlaylistsAfterAStopAndStartRemovesItsTabOnce() {
        addPlaylist(CHAT, "Chat", "Chat playlist");
        addPlaylist(CHAT, "Chat", "Work");
        ActivityController<MainActivity> c = launch();
        clickTab(c.get(), 2);
        // The screen goes through stop and restart before the delete, and the tab list below must
        // still lose exactly one tab.
        c.pause().stop().restart().resume();
        idle();

        clickDrawer(c.get(), "Delete all Chat playlists");
        answer(null);
        assertEquals(Arrays.asList(), names(CHAT));
        assertEquals(Arrays.asList("Ringtones", "Default Notifications", "+"), tabs(c.get()));
        // With the Chat tab gone, the pager lands on index 1.
        assertEquals(1, ((ViewPager) c.get().findViewById(R.id.main_viewpager)).getCurrentItem());
    }

    @Test
    public void theHamburgerOpensTheDrawerAndTurnsIntoAnArrowUntilItCloses() {
        MainActivity a = launch().get();
        DrawerLayout drawer = a.findViewById(R.id.main_drawer_layout);
        Toolbar toolbar = a.findViewById(R.id.toolbar_actionbar);
        // The hamburger is the toolbar's ImageButton child, so clicking each such child presses it
        // without looking up an id.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        // The toggle's arrow progress is 1 while the drawer is open and 0 once it has closed.
        assertEquals(1f, ((DrawerArrowDrawable) toolbar.getNavigationIcon()).getProgress(), 0f);
        // Back closes an open drawer instead of leaving the screen.
        a.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        assertEquals(0f, ((DrawerArrowDrawable) toolbar.getNavigationIcon()).getProgress(), 0f);
    }

    @Test
    public void thePlusPageListsFiltersAndAddsAppsUpToTheFreeLimit() throws Exception {
        // a running listener and no promos: no snackbar for "No results" to queue behind (held only weakly)
        listener = Robolectric.buildService(RRMNotificationListenerService.class).create().get();
        listener.onListenerConnected();
        AppPreferences.setAddAppsSnackbar(app, false);
        AppPreferences.setSoundInspectorSnackbar(app, false);
        // Installed through the shadow package manager, so the add page lists them under these
        // labels.
        install(CHAT, "Chat");
        install("com.example.maps", "Maps");
        install("com.example.mail", "Mail");
        MainActivity a = launch().get();
        clickTab(a, 2);
        RecyclerView list = a.findViewById(R.id.addapp_recyclerview);
        // Default Notifications is listed first even though it already has a tab.
        assertEquals("Default Notifications", rows(list).get(0));

        // Matching ignores case: "mA" matches "Manager", "Maps" and "Mail" but not "Chat".
        filter(a, "mA");
        assertEquals(Arrays.asList("Random Ringtones Manager", "Maps", "Mail"), rows(list));
        filter(a, "zz");
        // An empty result shows a message quoting the query.
        assertTrue(texts(a).contains("No results for \"zz\""));
        filter(a, "");

        // An app that already has playlists gets only a message, not a new tab.
        clickRow(a, "Default Notifications");
        answer(null);
        assertEquals("You already have playlists for Default Notifications", message());
        // Confirming Chat inserts a tab before "+", moves the pager to it, and creates one
        // playlist named "Chat playlist".
        clickRow(a, "Chat");
        answer(null);
        assertEquals(Arrays.asList("Ringtones", "Default Notifications", "Chat", "+"), tabs(a));
        assertEquals(2, ((ViewPager) a.findViewById(R.id.main_viewpager)).getCurrentItem());
        assertEquals(Arrays.asList("Chat playlist"), names(CHAT));
        clickTab(a, 3);
        clickRow(a, "Maps");
        answer(null);
        assertEquals("Maps", tabs(a).get(3));
        clickTab(a, 4);
        // After Chat and Maps, the free limit is reached: Mail brings up the Pro dialog and gets
        // no playlist.
        clickRow(a, "Mail");
        assertEquals("Pro feature", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        assertEquals(Arrays.asList(), names("com.example.mail"));
    }

    @Test
    public void clearingThePlusPagesFilterWhileASearchRunsKeepsTheFullList() throws Exception {
        listener = Robolectric.buildService(RRMNotificationListenerService.class).create().get();
        listener.onListenerConnected();
        install("com.example.maps", "Maps");
        MainActivity a = launch().get();
        clickTab(a, 2);
        RecyclerView list = a.findViewById(R.id.addapp_recyclerview);
        List<String> all = rows(list);
        EditText field = a.findViewById(R.id.addapp_filter);
        // Setting the text and clearing it at once starts a search and then replaces it; the loop
        // gives background work about 2 s of polls to finish.
        field.setText("ma");
        field.setText("");
        for (int i = 0; i < 200; i++) {
            Thread.sleep(10);
            idle();
        }
        // The full list must come back with the progress bar hidden, so a late "ma" result did not
        // replace it.
        assertEquals(all, rows(list));
        assertEquals(View.GONE, a.findViewById(R.id.addapp_progressbar).getVisibility());
    }

    @Test
    public void withoutNotificationAccessThePlusPageOffersItsSystemSettings() {
        AppPreferences.setShowWhatsNew(app, false);
        MainActivity a = launch().get();
        clickTab(a, 2);
        // No listener is connected in this test, so the page hides the list and shows the enable
        // panel instead.
        assertEquals(View.GONE, a.findViewById(R.id.addapp_recyclerview).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.addapp_enable_permission_viewgroup).getVisibility());
        a.findViewById(R.id.addapp_settings_button).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void drawerEntriesHeaderMenuAndPermissionSnackbarOpenTheirScreens() {
        AppPreferences.setShowWhatsNew(app, false);
        MainActivity a = launch().get();
        clickDrawer(a, "Settings");
        assertNext(a, SettingsActivity.class);
        clickDrawer(a, "Get playlists");
        assertNext(a, PlaylistGetterActivity.class);
        clickDrawer(a, "Go Pro");
        assertNext(a, RRMProActivity.class);
        clickDrawer(a, "Sound Inspector");
        assertNext(a, SoundInspectorActivity.class);
        shadowOf(a).clickMenuItem(R.id.menu_settings);
        assertNext(a, SettingsActivity.class);
        a.findViewById(R.id.drawer_playlist_wrench).performClick();
        // The wrench opens the editor with the default ringtone playlist as its extra, and share
        // opens it with sharenow set.
        Intent edit = assertNext(a, PlaylistEditorActivity.class);
        assertEquals("Default Ringtones", ((RRMPlaylist) edit.getSerializableExtra("playlistextra")).name);
        a.findViewById(R.id.drawer_playlist_share).performClick();
        assertTrue(assertNext(a, PlaylistEditorActivity.class).getBooleanExtra("sharenow", false));

        // The permission snackbar is shown after two seconds of main-thread time; its action opens
        // PermissionsActivity with the three targets in this order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        clickSnackbarAction(a, app.getString(R.string.permissions_google_error));
        Intent permissions = assertNext(a, PermissionsActivity.class);
        assertArrayEquals(new Object[] {PermissionsActivity.RippleTarget.WRITE_DEVICE_SETTINGS,
                PermissionsActivity.RippleTarget.READ_NOTIFICATIONS, PermissionsActivity.RippleTarget.PHONE_STATE},
                (Object[]) permissions.getSerializableExtra("KEY_RIPPLETARGET"));
    }

    @Test
    public void aFreeUsersPagesLoadTheBannerEvenWithAdsTurnedOff() {
        // Even with ads turned off, a free user's banner is visible and loading.
        AppPreferences.setShowAdsEnabled(app, false);
        MainActivity a = launch().get();
        AdView ad = a.findViewById(R.id.ad_container);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertTrue(ad.isLoading());
    }

    /** Lets the drawer's slide run to its end, as the frames after a tap would. */
    private static void settle(DrawerLayout drawer) {
        // One second of main-looper time runs the posted slide frames, and computeScroll finishes
        // the drawer's scroller.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        idle();
    }

    private ActivityController<MainActivity> launch() {
        // setup runs create through resume; the controller is recorded for closeScreens.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        launched.add(c);
        idle();
        return c;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // nonLocalizedLabel gives the app a label without a string resource.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static void filter(MainActivity a, String text) throws InterruptedException {
        ((EditText) a.findViewById(R.id.addapp_filter)).setText(text);
        View progress = a.findViewById(R.id.addapp_progressbar);
        // Polls every 10 ms for up to 5000 rounds while the progress bar shows, then idles once
        // more so the results are bound.
        for (int i = 0; i < 5000 && progress.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            idle();
        }
        idle();
    }

    private static List<String> rows(RecyclerView list) {
        List<String> out = new ArrayList<>();
        // Reads only the row views currently laid out, so this is the list as shown on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.item_app_name)).getText().toString());
        }
        return out;
    }

    private static void clickRow(MainActivity a, String name) {
        RecyclerView list = a.findViewById(R.id.addapp_recyclerview);
        list.getChildAt(rows(list).indexOf(name)).performClick();
        idle();
    }

    private static String message() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private static Intent assertNext(MainActivity a, Class<?> screen) {
        // Takes the next started intent off the shadow's queue, checks its target class and
        // returns it so extras can be read.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private static void clickSnackbarAction(MainActivity a, String text) {
        // Finds the shown text view with the snackbar text, clicks every Button under its parent
        // (the action), then stops; it fails if no such text is shown.
        for (View v : views(a.getWindow().getDecorView())) {
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
                for (View b : views((View) v.getParent())) if (b instanceof Button) b.performClick();
                return;
            }
        }
        throw new AssertionError("no snackbar " + text);
    }

    private RRMPlaylist addPlaylist(String pkg, String appName, String name) {
        RRMPlaylist p = new RRMPlaylist(pkg, appName);
        p.name = name;
        // Returns the playlist given back by insertIntoDb, which callers use for its id.
        return RRMPlaylist.insertIntoDb(p, app);
    }

    private List<String> names(String pkg) {
        List<String> out = new ArrayList<>();
        // Ordered by _id, so names come back in insertion order.
        try (Cursor c = app.getContentResolver().query(RRMPlaylist.getContentUri(), null,
                "app_packagename = ?", new String[] {pkg}, "_id")) {
            while (c.moveToNext()) out.add(c.getString(c.getColumnIndex("name")));
        }
        return out;
    }

    /** Types text into the latest dialog's field (if any) and presses its positive button. */
    private static void answer(String text) {
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The shadow's view is the dialog's custom view, so text can only be typed into dialogs
        // whose view is an EditText.
        if (text != null) ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void clickTab(MainActivity a, int index) {
        ((TabLayout) a.findViewById(R.id.main_tablayout)).getTabAt(index).view.performClick();
        idle();
    }

    private static List<String> tabs(MainActivity a) {
        TabLayout tabs = a.findViewById(R.id.main_tablayout);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            labels.add(((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.text1)).getText().toString());
        }
        return labels;
    }

    /**
     * Each top-level item is followed by its submenu's items, in menu order; drawer and
     * clickDrawer both rely on this flat order.
     */
    private static List<MenuItem> drawerItems(MainActivity a) {
        NavigationView nav = a.findViewById(R.id.main_navigation_view);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < nav.getMenu().size(); i++) {
            MenuItem sub = nav.getMenu().getItem(i);
            items.add(sub);
            for (int j = 0; j < sub.getSubMenu().size(); j++) items.add(sub.getSubMenu().getItem(j));
        }
        return items;
    }

    private static List<String> drawer(MainActivity a) {
        List<String> titles = new ArrayList<>();
        for (MenuItem item : drawerItems(a)) titles.add(item.getTitle().toString());
        return titles;
    }

    private static void clickDrawer(MainActivity a, String title) {
        NavigationView nav = a.findViewById(R.id.main_navigation_view);
        for (MenuItem item : drawerItems(a)) {
            if (title.equals(item.getTitle().toString())) {
                ((MenuBuilder) nav.getMenu()).performItemAction(item, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no drawer entry " + title + " in " + drawer(a));
    }

    /**
     * Header texts in order: app title, playlist name, tone count.
     */
    private static List<String> header(MainActivity a) {
        List<String> out = new ArrayList<>();
        for (int id : new int[] {R.id.drawer_playlist_packagename_title, R.id.drawer_playlistname,
                R.id.drawer_playlist_numberoftones}) {
            out.add(((TextView) a.findViewById(id)).getText().toString());
        }
        return out;
    }

    private static List<String> texts(MainActivity a) {
        List<String> out = new ArrayList<>();
        for (View v : views(a.getWindow().getDecorView())) {
            if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        }
        return out;
    }

    /** The shown views of a tree, depth first. */
    private static List<View> views(View view) {
        List<View> out = new ArrayList<>();
        // An invisible or gone view is pruned with its whole subtree, so hidden texts never match.
        if (view.getVisibility() != View.VISIBLE) return out;
        out.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(views(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
