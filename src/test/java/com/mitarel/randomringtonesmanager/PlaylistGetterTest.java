/*
 * Drives PlaylistGetterActivity under Robolectric through each way a playlist archive arrives: a
 * typed link, the featured card, a scanned QR result, a VIEW intent for a link or a file, and a
 * file dropped into the app's Bluetooth folder. A loopback HttpServer started in setUp answers
 * each request with the bytes a test put in served under that path, so downloads go over real
 * sockets. The rrm helper builds a genuine zip of two WAV files to serve or open. Downloads and
 * imports finish on other threads, so tests poll with waitFor, which idles the main looper between
 * checks, and then assert on files on disk, playlist rows and started activities. tearDown undoes
 * the process-wide state the tests change: FileProvider's static root cache, the default
 * ProxySelector and the server.
 */
package com.mitarel.randomringtonesmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import com.mitarel.randomringtonesmanager.activities.PlaylistEditorActivity;
import com.mitarel.randomringtonesmanager.activities.PlaylistGetterActivity;
import com.mitarel.randomringtonesmanager.model.RRMPlaylist;
import com.mitarel.randomringtonesmanager.testing.Singletons;
import com.mitarel.randomringtonesmanager.testing.TestMedia;
import com.mitarel.randomringtonesmanager.utils.Links;
import com.mitarel.randomringtonesmanager.utils.RingtoneUtils;
import com.mitarel.randomringtonesmanager.utils.ZipUtils;
import com.mitarel.randomringtonesmanager.views.AppChooserDialog;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Getting a playlist: from a link, a file or a found download, into the chooser and the import. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistGetterTest {
    /**
     * Gives each test a fresh directory for its WAV files and archives, removed after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Response bodies keyed by decoded request path; a path with no entry is answered 404 with no
     * body, which the failed-download test relies on for Missing.rrm.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    private HttpServer server;
    private String base;
    /**
     * Captured when the test instance is built, before any test replaces it, so tearDown can put
     * back the JVM-wide selector that the featured-card test swaps out.
     */
    private final ProxySelector defaultProxies = ProxySelector.getDefault();

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        TestMedia.register();
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A length of -1 tells HttpServer that no body follows; otherwise the exact length is
            // sent, so the client reads a fixed-length response.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            // Closing ends the exchange; the client would otherwise wait for more of the response.
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Reads FileProvider's private static sCache by reflection: the per-authority roots it builds
     * once and then keeps for the whole process.
     */
    private static Map<?, ?> fileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        return (Map<?, ?>) cache.get(null);
    }

    @After
    public void tearDown() throws Exception {
        // Emptying the cache makes FileProvider rebuild its roots from the next test's storage
        // directories instead of reusing an earlier test's root.
        fileProviderRoots().clear();
        ProxySelector.setDefault(defaultProxies);
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** A real .rrm: two small WAV files zipped as the app shares them. */
    private File rrm(File dir, String name) throws Exception {
        // The archive is named after the playlist, and that name becomes the playlist and folder
        // name the import creates; tmp.newFile fails if one.wav already exists, so each test calls
        // this once.
        File rrm = new File(dir, name + ".rrm");
        ZipUtils.zipFiles(rrm.getPath(), new File[] {
                TestMedia.writeWav(tmp.newFile("one.wav")), TestMedia.writeWav(tmp.newFile("two.wav"))});
        return rrm;
    }

    /** OkHttp and the import run on their own threads: wait for them, idling the main looper. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline is 60 s in nanoseconds; the condition is checked before each 20 ms sleep,
        // so an already-true condition returns without waiting.
        for (long end = System.nanoTime() + 60_000_000_000L; !done.getAsBoolean() && System.nanoTime() < end; ) {
            Thread.sleep(20);
            System.gc(); // the import must not hang on what only weak references hold
            // Runs callbacks the worker threads posted to the main thread, such as download
            // results and dialogs; in Robolectric's paused looper they would otherwise never run.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Evaluates the condition once more, so a timeout fails here rather than at some later,
        // less telling assertion.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Both checks are needed: after a chooser is dismissed it is still the latest dialog until a
     * new one appears, and only isShowing tells the two apart.
     */
    private static boolean chooserShown() {
        return ShadowDialog.getLatestDialog() instanceof AppChooserDialog
                && ShadowDialog.getLatestDialog().isShowing();
    }

    /** Taps the chooser's row for label; returns the labels listed. */
    private static List<String> choose(String label) {
        // Advancing the looper by 1 s lets posted work run, including filling and laying out the
        // list, before its rows are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_app_chooser_recyclerview);
        List<String> labels = new ArrayList<>();
        // Only attached row views are counted, so the labels are the rows laid out on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.item_app_name)).getText().toString());
        }
        // An absent label gives an index of -1; getChildAt then returns null and the click throws,
        // failing the test at this line.
        list.getChildAt(labels.indexOf(label)).performClick();
        return labels;
    }

    /**
     * Returns null when no playlist of that package has the name; a package with no playlists at
     * all makes the map lookup null, and the loop throws.
     */
    private static RRMPlaylist playlist(String pkg, String name) {
        for (RRMPlaylist p : RingtoneUtils.groupPlaylistsByPackage(RuntimeEnvironment.getApplication()).get(pkg)) {
            if (name.equals(p.name)) {
                return p;
            }
        }
        return null;
    }

    @Test
    public void linkTypedInTheDialogIsDownloadedImportedIntoAChosenPlaylistAndRemembered() throws Exception {
        // Serves the real archive bytes, so the download and unzip run on a genuine file.
        served.put("/rrm/Party.rrm", Files.readAllBytes(rrm(tmp.newFolder(), "Party").toPath()));
        String url = base + "/rrm/Party.rrm";
        Activity activity = Robolectric.buildActivity(PlaylistGetterActivity.class,
                PlaylistGetterActivity.createIntentFromHome(RuntimeEnvironment.getApplication(), true)).setup().get();
        activity.findViewById(R.id.playlist_getter_enterurl_card_view).performClick();
        // The enter-URL card opens an AlertDialog whose custom view is the EditText the link is
        // typed into.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(url);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(PlaylistGetterTest::chooserShown);
        // The chooser lists exactly these two rows, in this order; choosing Ringtones sends the
        // import to the ringtone package's playlists.
        assertEquals(Arrays.asList("Ringtones", "Default Notifications"), choose("Ringtones"));
        // isFinishing short-circuits, so the playlist is looked up only after the activity ends;
        // if it is missing by then, the lookup throws and the test fails at once instead of timing
        // out.
        waitFor(() -> activity.isFinishing()
                && playlist(RRMPlaylist.PACKAGENAME_RINGTONE, "Party").mTonesList.size() == 2);

        // The import unpacks both WAVs into a folder named after the archive, under the public
        // Ringtones directory.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "Party");
        assertTrue(new File(dir, "one.wav").isFile() && new File(dir, "two.wav").isFile());
        // After importing, the getter opens the editor on the new playlist.
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaylistEditorActivity.class.getName(), editor.getComponent().getClassName());

        // A second, fresh getter: its dialog opens already holding the last URL, which shows the
        // link was kept across activities.
        Activity again = Robolectric.buildActivity(PlaylistGetterActivity.class,
                PlaylistGetterActivity.createIntentFromHome(RuntimeEnvironment.getApplication(), true)).setup().get();
        again.findViewById(R.id.playlist_getter_enterurl_card_view).performClick();
        assertEquals(url, ((EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).getText().toString());
    }

    @Test
    public void featuredCardScannedQrCodeAndViewLinkEachDownloadIntoTheCacheAndOfferTheChooser() throws Exception {
        // One archive is served under three paths; each route saves it in the cache under the last
        // path segment, for example /rrm/Qr.rrm becomes Qr.rrm.
        byte[] zip = Files.readAllBytes(rrm(tmp.newFolder(), "Party").toPath());
        // getPath decodes %20, so this key with a space matches the encoded request for it.
        served.put("/rrm/Navi SMS.rrm", zip);
        served.put("/rrm/Qr.rrm", zip);
        served.put("/rrm/Linked.rrm", zip);
        // the featured card's own address reaches the test's server as through a proxy
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList("playlists.example".equals(uri.getHost())
                        ? new Proxy(Proxy.Type.HTTP, server.getAddress()) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        // Downloads are written to the app's external cache directory.
        File cache = RuntimeEnvironment.getApplication().getExternalCacheDir();

        Activity home = Robolectric.buildActivity(PlaylistGetterActivity.class,
                PlaylistGetterActivity.createIntentFromHome(RuntimeEnvironment.getApplication(), true)).setup().get();
        home.findViewById(R.id.navi_card_viewgroup).performClick();
        waitFor(PlaylistGetterTest::chooserShown);
        // Byte-for-byte equality shows the whole response body was written.
        assertTrue(Arrays.equals(zip, Files.readAllBytes(new File(cache, "Navi SMS.rrm").toPath())));

        // Dismissing makes chooserShown false until the next route shows its own chooser;
        // otherwise the next waitFor would pass at once on the old dialog.
        ShadowDialog.getLatestDialog().dismiss();
        home.findViewById(R.id.playlist_getter_qr_card_view).performClick();
        // The QR card starts the scanner for a result; the test answers that request with the URL
        // in the SCAN_RESULT extra, as the scanner would.
        Intent scan = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", base + "/rrm/Qr.rrm"));
        waitFor(PlaylistGetterTest::chooserShown);
        assertTrue(new File(cache, "Qr.rrm").isFile());

        ShadowDialog.getLatestDialog().dismiss();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/rrm/Linked.rrm"));
        // Confirms that the manifest sends this VIEW intent to the getter before the test builds
        // the activity from it directly.
        assertGetterHandles(view);
        Robolectric.buildActivity(PlaylistGetterActivity.class, view).setup();
        waitFor(PlaylistGetterTest::chooserShown);
        assertTrue(new File(cache, "Linked.rrm").isFile());
    }

    private static void assertGetterHandles(Intent intent) {
        // With flags 0, resolution uses the declared intent filters; if nothing matches, info is
        // null and the assertion throws.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(PlaylistGetterActivity.class.getName(), info.activityInfo.name);
    }

    @Test
    public void viewedRrmFileGoesStraightToTheChooserAndImportsIntoTheChosenAppsPlaylist() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(rrm(tmp.newFolder(), "Mix")));
        assertGetterHandles(view);
        Activity activity = Robolectric.buildActivity(PlaylistGetterActivity.class, view).setup().get();
        // A local file needs no network, so a single idle is enough for the chooser to appear.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chooserShown());
        // Choosing this row sends the import to the default-notification playlists and the public
        // Notifications directory.
        choose("Default Notifications");
        waitFor(() -> activity.isFinishing()
                && playlist(RRMPlaylist.PACKAGENAME_DEFAULT_NOTIFICATION, "Mix").mTonesList.size() == 2);

        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "Mix");
        assertTrue(new File(dir, "one.wav").isFile() && new File(dir, "two.wav").isFile());
        assertEquals(PlaylistEditorActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancellingTheChooserImportsIntoNotificationsWithoutAPlaylistAndCloses() throws Exception {
        Activity activity = Robolectric.buildActivity(PlaylistGetterActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(rrm(tmp.newFolder(), "Loose")))).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling still imports: the files go to Notifications, but no playlist row is added
        // and no editor opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_app_chooser_cancel).performClick();
        // A MediaStore audio count of 2 shows that both WAVs were added as media.
        waitFor(() -> activity.isFinishing() && count(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) == 2);

        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "Loose");
        assertTrue(new File(dir, "one.wav").isFile() && new File(dir, "two.wav").isFile());
        // Two rows is the same count the failed-download test sees with nothing imported, so
        // cancelling added no playlist.
        assertEquals(2, count(RRMPlaylist.getContentUri()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static int count(Uri uri) {
        // Null projection, selection and order count every row; try-with-resources closes the
        // cursor.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    private static String snackbar(Activity activity) {
        // Material's snackbar text view, which is null until a snackbar is shown.
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void anInvalidLinkShowsTheErrorDialogAndAFailedDownloadSaysWhyAndCreatesNothing() throws Exception {
        Activity activity = Robolectric.buildActivity(PlaylistGetterActivity.class,
                PlaylistGetterActivity.createIntentFromHome(RuntimeEnvironment.getApplication(), true)).setup().get();
        activity.findViewById(R.id.playlist_getter_enterurl_card_view).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("not a link");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals("Something went wrong", shadowOf(error).getTitle().toString());

        Activity missing = Robolectric.buildActivity(PlaylistGetterActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/rrm/Missing.rrm"))).setup().get();
        waitFor(() -> snackbar(missing) != null);
        // The snackbar text carries the HTTP status, as code=404, taken from the server's reply to
        // an unserved path.
        assertTrue(snackbar(missing), snackbar(missing).contains("code=404"));
        // Moving the clock 5 s on lets this snackbar time out and be removed, so the next
        // activity's snackbar is not queued behind it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // gone, so the next one shows at once

        // With the server stopped, the connection is refused, and the message names the host it
        // tried.
        server.stop(0);
        Activity unreachable = Robolectric.buildActivity(PlaylistGetterActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/rrm/Gone.rrm"))).setup().get();
        waitFor(() -> snackbar(unreachable) != null);
        assertTrue(snackbar(unreachable), snackbar(unreachable).contains("127.0.0.1"));

        assertFalse(chooserShown());
        // A failed download leaves no partial file in the cache.
        assertFalse(new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "Missing.rrm").exists());
        assertEquals(2, count(RRMPlaylist.getContentUri()));
    }

    @Test
    public void rrmFoundInBluetoothPostsANotificationThatOpensTheChooserOnIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a new storage root while the app keeps the one it started
        // with (static dirs), as on a device: put Environment and FileProvider's roots back on it.
        ShadowEnvironment.setExternalStorageDirectory(new File(RRMApplication.BLUETOOTH_DIR).getParentFile().toPath());
        // Drops roots cached for the per-test root, so FileProvider rebuilds them against the
        // restored one.
        fileProviderRoots().clear();
        File found = rrm(new File(RRMApplication.BLUETOOTH_DIR), "Found");
        // Robolectric's FileObserver reports no CLOSE_WRITE: hand the app's own Bluetooth observer
        // the events the system sends while a file is received.
        Field field = RRMApplication.class.getDeclaredField("bluetoothObserver");
        field.setAccessible(true);
        FileObserver observer = (FileObserver) field.get(app);
        // Sends the two events in the order a receive produces them; the notification is looked
        // for only after both.
        observer.onEvent(FileObserver.MODIFY, found.getName());
        observer.onEvent(FileObserver.CLOSE_WRITE, found.getName());

        // Picks the notification by title; if none matches, posted stays null and sending it
        // throws.
        Notification posted = null;
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if ("Playlist downloaded: Found.rrm".equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                posted = n;
            }
        }
        // Firing the content intent starts an activity, which Robolectric records on the
        // application's shadow instead of launching.
        posted.contentIntent.send();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        // resolveType asks the content resolver for the URI's MIME type; setDataAndType is used
        // because setType alone would clear the data, and the typed intent matches the filters as
        // a delivered tap would.
        tapped.setDataAndType(tapped.getData(), tapped.resolveType(app));
        assertGetterHandles(tapped);
        Robolectric.buildActivity(PlaylistGetterActivity.class, tapped).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chooserShown());
        // The getter copies the received file into its cache before showing the chooser; equal
        // bytes show the copy is whole.
        assertTrue(Arrays.equals(Files.readAllBytes(found.toPath()),
                Files.readAllBytes(new File(app.getExternalCacheDir(), "Found.rrm").toPath())));
    }

    @Test
    public void qrCardWithoutTheScannerOffersItsStorePageAndSubredditCardOpensItsLink() {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(PlaylistGetterActivity.class,
                PlaylistGetterActivity.createIntentFromHome(app, true)).setup().get();
        // With activity checking on, starting an intent that no activity resolves throws, as it
        // does on a device without the scanner, and the getter shows its offer dialog instead.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.playlist_getter_qr_card_view).performClick();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Barcode Scanner needed", shadowOf(offer).getTitle().toString());
        // Turned off again so the store link can be started even though no activity here handles
        // it.
        shadowOf(app).checkActivities(false);
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://play.google.com/store/apps/details?id=com.google.zxing.client.android",
                shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.playlist_getter_subreddit_card_view).performClick();
        assertEquals(Links.subredditLink, shadowOf(activity).getNextStartedActivity());
    }
}
