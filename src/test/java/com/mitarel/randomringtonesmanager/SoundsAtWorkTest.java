/*
 * Robolectric tests that play the system's part toward the app and then check what changed. The
 * system's side is phone-state and boot broadcasts, SMS receipt, a notification listener's posted
 * and removed callbacks, start commands to MusicPlayerService and audio-focus changes; the results
 * checked are ringtone settings, notifications, players and Sound Inspector rows. Helpers build
 * the fakes: media registers tones the shadow player can open, addTone puts one into a package's
 * playlist, run starts the playback service with a command and captures the player it creates, and
 * count tallies the app's local broadcasts. Listener handling is asynchronous, so await and settle
 * poll with sleeps and looper idles for up to 60 s. tearDown undoes state that outlives a test:
 * call state, listener connection, the registered PlaybackController, open inspector screens,
 * local receivers and the inspector's static entry list.
 */
package com.mitarel.randomringtonesmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import com.mitarel.randomringtonesmanager.activities.SoundInspectorActivity;
import com.mitarel.randomringtonesmanager.broadcast_receivers.SMSBroadcastReceiver;
import com.mitarel.randomringtonesmanager.fragments.PlaylistTonesFragment;
import com.mitarel.randomringtonesmanager.injection.ServiceRegistry;
import com.mitarel.randomringtonesmanager.model.RRMPlaylist;
import com.mitarel.randomringtonesmanager.model.RRRingtone;
import com.mitarel.randomringtonesmanager.testing.TestMedia;
import com.mitarel.randomringtonesmanager.utils.AppPreferences;
import com.mitarel.randomringtonesmanager.utils.RingtoneUtils;
import com.mitarel.randomringtonesmanager.utils.alive.MusicPlayerService;
import com.mitarel.randomringtonesmanager.utils.alive.PlaybackController;
import com.mitarel.randomringtonesmanager.utils.alive.RRMNotificationListenerService;
import com.mitarel.randomringtonesmanager.utils.alive.RRMNotificationListenerService.NotificationAccessEnabledEnum;
import com.mitarel.randomringtonesmanager.utils.alive.RRMService;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Sounds at work: calls, texts, boot, notifications posted by other apps, playback and the Sound
 * Inspector, each driven as the system delivers to the app's receivers and services.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundsAtWorkTest {
    /**
     * Package of the app whose notifications are tested; addTone gives its playlist the app name
     * Chat.
     */
    private static final String CHAT = "com.example.chat";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadowed to set call states; tearDown puts it back to idle.
     */
    private TelephonyManager phone;
    /**
     * Set only by tests that build a listener; tearDown disconnects it when it is non-null.
     */
    private RRMNotificationListenerService listener;
    /**
     * Inspector screens opened through inspector(); tearDown pauses, stops and destroys each one.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Local receivers registered by count(); tearDown unregisters them.
     */
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    @Before
    public void setUp() {
        TestMedia.register();
        phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @After
    public void tearDown() throws Exception {
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        if (listener != null) {
            listener.onListenerDisconnected();
        }
        // Registering null for PlaybackController clears whatever the tests left registered there.
        ServiceRegistry.register(PlaybackController.class, null);
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        // entries is static, since it is read with a null receiver, so it is cleared here by
        // reflection and not with the activity; each test's inspector then starts empty.
        Field entries = SoundInspectorActivity.class.getDeclaredField("entries");
        entries.setAccessible(true);
        ((List<?>) entries.get(null)).clear();
    }

    @Test
    public void callEndSetsARingtoneFromTheRingtonesPlaylist() throws Exception {
        String before = "content://media/internal/audio/media/99";
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, before);
        // With no ringtone playlist yet, the end of a call leaves the ringtone setting untouched.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(before, Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));

        RRRingtone bells = addTone(RRMPlaylist.PACKAGENAME_RINGTONE, "Bells");
        // With one tone in the ringtone playlist, the next idle state sets the ringtone to that
        // tone's uri.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(bells.uri, Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void aCallEndDrawsOneRingtoneHoweverManyStateBroadcastsCame() throws Exception {
        addTone(RRMPlaylist.PACKAGENAME_RINGTONE, "Bells");
        // Three IDLE broadcasts register the receiver's listener, possibly more than once.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        // The counter is registered after those broadcasts, so it counts only the change caused by
        // the single ringing-then-idle below.
        AtomicInteger drawn = count("ACTION_DEFAULT_SYSTEM_RINGTONE_CHANGED");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, drawn.get());
    }

    @Test
    public void ringingLogsOnePhoneEntryWithTheCurrentRingtone() throws Exception {
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, media("Bells").toString());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        // Two RINGING broadcasts in one ringing period must still give a single inspector row,
        // labelled Phone and titled with the current ringtone.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);

        RecyclerView rows = inspector().get().findViewById(R.id.soundinspector_recyclerview);
        assertEquals(1, rows.getChildCount());
        assertEquals("Phone", text(rows, 0, R.id.item_soundinspector_apptitle));
        assertEquals("Bells", text(rows, 0, R.id.item_soundinspector_sound));
    }

    @Test
    public void textArrivalNotifiesWithATextToneAndReArmsTheService() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // With no text-tone playlist, a received SMS posts no notification.
        new SMSBroadcastReceiver().onReceive(app, sms);
        assertEquals(0, shadowOf(nm).size());

        RRRingtone beep = addTone(RRMPlaylist.PACKAGENAME_TEXTTONES, "Beep");
        // commit writes synchronously, so the receiver sees serviceenabled on at once; with it on,
        // the SMS also starts RRMService.
        app.getSharedPreferences("rrm_prefs", Context.MODE_PRIVATE).edit().putBoolean("serviceenabled", true).commit();
        new SMSBroadcastReceiver().onReceive(app, sms);
        shadowOf(Looper.getMainLooper()).idle();
        // Android 8 and later drop a notification without a channel, and sound from its channel
        NotificationChannel channel = nm.getNotificationChannel(shadowOf(nm).getAllNotifications().get(0).getChannelId());
        assertEquals(Uri.parse(beep.data), channel.getSound());
        // SMS vibration is on by default, giving the pattern 0, 1000: no delay, then one second of
        // vibration.
        assertArrayEquals(new long[] {0, 1000}, channel.getVibrationPattern());
        assertNotNull(nextStarted(RRMService.class));

        // cancelAll removes the first notification, so get(0) below reads the new one.
        nm.cancelAll();
        AppPreferences.setSmsVibrate(app, false);
        new SMSBroadcastReceiver().onReceive(app, sms);
        channel = nm.getNotificationChannel(shadowOf(nm).getAllNotifications().get(0).getChannelId());
        assertEquals(Uri.parse(beep.data), channel.getSound());
        // With SMS vibration off, the channel keeps the tone but does not vibrate.
        assertFalse(channel.shouldVibrate());
    }

    @Test
    public void theTextToneNotificationHasASmallIcon() throws Exception {
        // Even with serviceenabled unset, the receiver posts the notification, and it must carry a
        // small icon.
        addTone(RRMPlaylist.PACKAGENAME_TEXTTONES, "Beep");
        new SMSBroadcastReceiver().onReceive(app, new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getAllNotifications().get(0).getSmallIcon());
    }

    @Test
    public void bootStartsTheServiceOnlyWhenItIsSwitchedOn() {
        // The boot receiver runs when the looper idles; with serviceenabled unset it starts
        // nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextStarted(RRMService.class));

        app.getSharedPreferences("rrm_prefs", Context.MODE_PRIVATE).edit().putBoolean("serviceenabled", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(nextStarted(RRMService.class));
    }

    @Test
    public void postedNotificationSetsTheDefaultSoundAndPlaysTheAppsTone() throws Exception {
        RRRingtone ping = addTone(RRMPlaylist.PACKAGENAME_DEFAULT_NOTIFICATION, "Ping");
        RRRingtone chirp = addTone(CHAT, "Chirp");
        // Sets the notification stream as preferred, so the player's stream type can be checked
        // below.
        AppPreferences.setPreferredVolumeStream(app, AudioManager.STREAM_NOTIFICATION);
        connectListener();

        // A single post from CHAT does two things: it sets the default notification sound from the
        // default-notification playlist and starts MusicPlayerService to play CHAT's own tone.
        listener.onNotificationPosted(sbn(CHAT, 0, "New message"), listener.getCurrentRanking());
        Intent[] play = new Intent[1];
        // nextStarted drains the started-service queue, so the matching intent is kept in a
        // one-slot array the moment it is seen.
        await(() -> (play[0] = nextStarted(MusicPlayerService.class)) != null);
        settle();
        assertEquals(ping.uri, Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        // run hands that command to a new service instance and returns the player the instance
        // created.
        MediaPlayer player = run(play[0]);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(DataSource.toDataSource(chirp.data), shadowOf(player).getDataSource());
        assertEquals(AudioManager.STREAM_NOTIFICATION, shadowOf(player).getTheAudioStreamType());

        SoundInspectorActivity screen = inspector().get();
        RecyclerView rows = screen.findViewById(R.id.soundinspector_recyclerview);
        // Row 0 is the played-tone entry titled with app and playlist names, row 1 the
        // notification entry with its ticker in quotes; clicking row 1 opens that app's
        // notification settings.
        assertEquals("Chat: Chat tones", text(rows, 0, R.id.item_soundinspector_apptitle));
        assertEquals("\"New message\"", text(rows, 1, R.id.item_soundinspector_notificationtext));
        rows.getChildAt(1).performClick();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals(CHAT, settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    @Test
    public void ongoingStickyRemovedAndRepeatedNotificationsAreDropped() throws Exception {
        // Counts ACTION_NOTIFICATION_RECEIVED local broadcasts, one per notification the listener
        // handles.
        AtomicInteger handled = count("ACTION_NOTIFICATION_RECEIVED");
        connectListener();
        NotificationListenerService.RankingMap ranking = listener.getCurrentRanking();
        // Ongoing and no-clear posts are ignored, and c is removed before it is handled, so only d
        // counts: the total ends at 1.
        listener.onNotificationPosted(sbn("com.example.a", Notification.FLAG_ONGOING_EVENT, "ongoing"), ranking);
        listener.onNotificationPosted(sbn("com.example.b", Notification.FLAG_NO_CLEAR, "sticky"), ranking);
        StatusBarNotification gone = sbn("com.example.c", 0, "gone");
        listener.onNotificationPosted(gone, ranking);
        listener.onNotificationRemoved(gone, ranking, NotificationListenerService.REASON_CANCEL);
        listener.onNotificationPosted(sbn("com.example.d", 0, "kept"), ranking);
        await(() -> handled.get() > 0);
        settle();
        assertEquals(1, handled.get());

        // This post comes within a second of d's handling, so it is dropped and the count stays 1.
        listener.onNotificationPosted(sbn("com.example.e", 0, "too soon"), ranking);
        settle();
        assertEquals(1, handled.get());
    }

    @Test
    public void accessStateFollowsTheSettingAndTheConnection() {
        // Three states: NOT_ALLOWED without the secure setting, ALLOWED_BUT_NOT_BOUND once
        // enabled_notification_listeners names the service, and READY only while connected;
        // disconnecting drops back to the middle state.
        assertEquals(NotificationAccessEnabledEnum.NOT_ALLOWED, RRMNotificationListenerService.Companion.getAccessState(app));
        allowNotificationAccess();
        assertEquals(NotificationAccessEnabledEnum.ALLOWED_BUT_NOT_BOUND, RRMNotificationListenerService.Companion.getAccessState(app));

        // Connecting announces ACTION_NOTIFICATION_LISTENER_CONNECTED exactly once.
        AtomicInteger connected = count("ACTION_NOTIFICATION_LISTENER_CONNECTED");
        listener = Robolectric.buildService(RRMNotificationListenerService.class).create().get();
        listener.onListenerConnected();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, connected.get());
        assertEquals(NotificationAccessEnabledEnum.READY, RRMNotificationListenerService.Companion.getAccessState(app));
        listener.onListenerDisconnected();
        assertEquals(NotificationAccessEnabledEnum.ALLOWED_BUT_NOT_BOUND, RRMNotificationListenerService.Companion.getAccessState(app));
    }

    @Test
    public void playbackHonoursDoNotDisturbAndBusyAudio() throws Exception {
        RRRingtone chirp = addTone(CHAT, "Chirp");
        RRMPlaylist playlist = AppPreferences.getDefaultPlaylist(app, CHAT);
        // With no interruption filter set, priority 3 plays.
        assertTrue(plays(chirp, playlist, 3));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        // Policy access must be granted before the filter can be set; NONE blocks priority 3,
        // PRIORITY blocks 3 but lets 99 through.
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
        assertFalse(plays(chirp, playlist, 3));
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        assertFalse(plays(chirp, playlist, 3));
        assertTrue(plays(chirp, playlist, 99));

        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        // Music already playing blocks playback until play-while-busy is switched on.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
        assertFalse(plays(chirp, playlist, 3));
        AppPreferences.setPlayRingtoneWhileBusy(app, true);
        assertTrue(plays(chirp, playlist, 3));
    }

    @Test
    public void aFocusChangeWhileThePlayerPreparesLetsItStartOncePrepared() throws Exception {
        // The player takes 100 ms to prepare; a focus GAIN arriving in that time still leaves it
        // to start once prepared() advances the clock.
        MediaPlayer player = preparing();
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        prepared();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    }

    @Test
    public void aPauseWhileThePlayerPreparesKeepsItFromStarting() throws Exception {
        // A pause during preparation wins: when preparation finishes, the player stays PREPARED.
        MediaPlayer player = preparing();
        pause();
        prepared();
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(player).getState());
    }

    @Test
    public void focusBackResumesAPlayerItPausedButNotOneTheUserPaused() throws Exception {
        MediaPlayer player = preparing();
        prepared();
        // A transient loss pauses the player and a gain resumes it, since the focus handling
        // paused it.
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

        // After the user's pause, neither a later gain nor a loss that allows ducking may start
        // the player again.
        pause();
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
    }

    @Test
    public void inspectorShowsTheLastTwentyNewestFirstRefreshesAndClears() throws Exception {
        // The IDLE broadcast comes first, so the receiver's listener is registered and every ring
        // below is reported.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        for (int i = 1; i <= 21; i++) {
            ring("Tone " + i);
        }
        ActivityController<SoundInspectorActivity> controller = inspector();
        SoundInspectorActivity screen = controller.get();
        RecyclerView rows = screen.findViewById(R.id.soundinspector_recyclerview);
        // 21 rings keep only the newest 20, Tone 21 down to Tone 2, so Tone 1 is dropped.
        assertEquals(20, rows.getAdapter().getItemCount());
        assertEquals("Tone 21", text(rows, 0, R.id.item_soundinspector_sound));
        // Scrolling to position 19 lays out the end of the list, where the last attached child is
        // Tone 2.
        rows.scrollToPosition(19);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tone 2", text(rows, rows.getChildCount() - 1, R.id.item_soundinspector_sound));

        // A ring while the screen is open is added at the top without reopening the screen.
        ring("Tone 22");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tone 22", text(rows, 0, R.id.item_soundinspector_sound));

        // Notification access is not allowed here, so the enable panel is shown and its button
        // opens the listener settings.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.soundinspector_enablenotifications_viewgroup).getVisibility());
        screen.findViewById(R.id.soundinspector_enablenotificationsbutton).performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(screen).getNextStartedActivity().getAction());

        // Clearing from the menu empties the list and brings back the tutorial panel.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_clear));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows.getChildCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.soundinspector_tutorialviewgroup).getVisibility());
    }

    @Test
    public void inspectorEmptiesItsRowsWhenTheListenerIsAllowedButNotBound() throws Exception {
        allowNotificationAccess();
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        ActivityController<SoundInspectorActivity> controller = inspector();
        SoundInspectorActivity screen = controller.get();
        // Access allowed but no connected listener shows the service error in place of the enable
        // button.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.soundinspector_serviceerror).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.soundinspector_enablenotificationsbutton).getVisibility());
        ring("Bells");
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = screen.findViewById(R.id.soundinspector_recyclerview);
        assertEquals(1, rows.getChildCount());

        // Pausing and resuming in this state drops the rows and shows the tutorial again.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows.getChildCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.soundinspector_tutorialviewgroup).getVisibility());
    }

    /**
     * The 1000dp tall screen keeps enough rows attached for indices 2 and 3 to exist.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    public void aFullInspectorShowsEachSoundOnceWhenANotificationPlaysATone() throws Exception {
        addTone(CHAT, "Chirp");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        for (int i = 1; i <= 20; i++) {
            ring("Tone " + i);
        }
        RecyclerView rows = inspector().get().findViewById(R.id.soundinspector_recyclerview);
        // The notification and the tone it plays are two entries, announced by three broadcasts.
        connectListener();
        // Row 0 is the new tone entry; Tone 20 and Tone 19 at rows 2 and 3 show the earlier rows
        // shifted by exactly two, with neither new entry repeated.
        listener.onNotificationPosted(sbn(CHAT, 0, "New message"), listener.getCurrentRanking());
        settle();
        assertEquals("Chat: Chat tones", text(rows, 0, R.id.item_soundinspector_apptitle));
        assertEquals("Tone 20", text(rows, 2, R.id.item_soundinspector_sound));
        assertEquals("Tone 19", text(rows, 3, R.id.item_soundinspector_sound));
    }

    @Test
    public void inspectorShowsWhatArrivedWhileItWasStopped() throws Exception {
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        ring("Bells");
        ActivityController<SoundInspectorActivity> controller = inspector();
        controller.pause().stop();
        ring("Chimes");
        // Chimes rang while the screen was stopped; after restart and resume both entries show,
        // newest first.
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = controller.get().findViewById(R.id.soundinspector_recyclerview);
        assertEquals(2, rows.getChildCount());
        assertEquals("Chimes", text(rows, 0, R.id.item_soundinspector_sound));
    }

    @Test
    public void aRowReusedForASoundWithoutTextShowsNoText() throws Exception {
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        connectListener();
        listener.onNotificationPosted(sbn(CHAT, 0, "New message"), listener.getCurrentRanking());
        settle();
        RecyclerView rows = inspector().get().findViewById(R.id.soundinspector_recyclerview);
        assertEquals("\"New message\"", text(rows, 0, R.id.item_soundinspector_notificationtext));
        // Row 0 is rebound from the notification entry to the Bells entry and must show empty text
        // rather than the old ticker, which has moved to row 1.
        ring("Bells");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(rows, 0, R.id.item_soundinspector_notificationtext));
        assertEquals("\"New message\"", text(rows, 1, R.id.item_soundinspector_notificationtext));
    }

    /** The system's PHONE_STATE broadcast; the receiver registers a listener that reports the state. */
    private void phoneState(String state) {
        // The idle runs the receiver before returning, so its listener is in place for the calls
        // that follow.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One ringing period with the given tone as the device ringtone, reported to the listeners. */
    private void ring(String title) throws Exception {
        // Writes the tone as the device ringtone, then goes RINGING and back to IDLE; both changes
        // reach the listener that phoneState registered, so phoneState must run first.
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, media(title).toString());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
    }

    /** A MediaStore tone (file and row) that the media player can open by row and by path. */
    private Uri media(String title) throws Exception {
        // The tone file goes under the app's files directory; the content uri of its MediaStore
        // row is returned.
        Uri row = TestMedia.addAudio(app, "external", new File(app.getFilesDir(), "tones"), title, true, true, false);
        // MediaInfo(250, 0) gives the shadow player a 250 ms track with no preparation delay;
        // registering it lets the player open the row's uri.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, row), new ShadowMediaPlayer.MediaInfo(250, 0));
        return row;
    }

    /** Adds a MediaStore tone to the package's active playlist, as the playlist screens do. */
    private RRRingtone addTone(String pkg, String title) throws Exception {
        // The row is read back through the provider and parsed as the playlist screens parse
        // MediaStore rows.
        Cursor c = app.getContentResolver().query(media(title), null, null, null, null);
        c.moveToFirst();
        RRRingtone tone = RRRingtone.parseFromCursor(c, PlaylistTonesFragment.getMediaUri(app));
        c.close();
        // The parsed data path is registered too, since playback opens tones by path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tone.data), new ShadowMediaPlayer.MediaInfo(250, 0));
        RRMPlaylist playlist = AppPreferences.getDefaultPlaylist(app, pkg);
        // The first tone for a package creates its playlist, named from the app name plus tones,
        // e.g. Chat tones for CHAT; later tones reuse the package's default playlist.
        if (playlist == null) {
            playlist = new RRMPlaylist(pkg, pkg.equals(CHAT) ? "Chat" : "Texts");
            playlist.name = playlist.getAppName() + " tones";
            RRMPlaylist.insertIntoDb(playlist, app);
        }
        RRRingtone.modifyTable(tone, app, RRMPlaylist.PlaylistModificationMode.ADD);
        playlist.modifyPlaylist(tone, app, RRMPlaylist.PlaylistModificationMode.ADD, false);
        return tone;
    }

    private void allowNotificationAccess() {
        // The secure setting lists enabled listeners as flattened component names; naming this
        // service makes access allowed.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, RRMNotificationListenerService.class).flattenToString());
    }

    /** A bound, connected listener; posts within a second of the last handled one are dropped. */
    private void connectListener() throws InterruptedException {
        listener = Robolectric.buildService(RRMNotificationListenerService.class).create().get();
        listener.onListenerConnected();
        // Waits 1.1 s, past the one-second window, before any post is made.
        Thread.sleep(1100);
    }

    private static StatusBarNotification sbn(String pkg, int flags, String ticker) {
        // The ticker is the text the inspector shows in quotes.
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "c").setTicker(ticker).build();
        // The flags are ORed onto those build() set, so FLAG_ONGOING_EVENT or FLAG_NO_CLEAR can be
        // added.
        n.flags |= flags;
        // id 1, no tag, uid 10001 and the current time as post time; pkg serves as both package
        // and op package.
        return new StatusBarNotification(pkg, pkg, 1, null, 10001, 0, 0, n,
                Process.myUserHandle(), System.currentTimeMillis());
    }

    /** Plays through MusicPlayerService as a notification would; a stop must then release the player. */
    private boolean plays(RRRingtone tone, RRMPlaylist playlist, int priority) {
        // priority is the value the do-not-disturb checks compare; a null player from run means
        // playback was refused.
        MusicPlayerService.ServiceLauncher.startPlayback(app, tone.data, false, priority, tone, playlist);
        MediaPlayer player = run(nextStarted(MusicPlayerService.class));
        if (player == null) {
            return false;
        }
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // The stop command is run the same way, and the player from the first run must reach END,
        // i.e. be released.
        RingtoneUtils.stopMusicService(app);
        run(nextStarted(MusicPlayerService.class));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        return true;
    }

    /** Runs a start command on the service, as the system does; returns the player it made, if any. */
    private static MediaPlayer run(Intent command) {
        MediaPlayer[] made = new MediaPlayer[1];
        // The create listener records the player the service makes during this run; it stays null
        // if none is made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> made[0] = player);
        // startCommand(0, 1) passes flags 0 and start id 1.
        Robolectric.buildService(MusicPlayerService.class, command).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return made[0];
    }

    /** Plays an app's tone as its notification does; the player it returns prepares for 100 ms. */
    private MediaPlayer preparing() throws Exception {
        RRRingtone chirp = addTone(CHAT, "Chirp");
        // MediaInfo(250, 100) makes preparation take 100 ms of looper time, so the player is still
        // preparing when the caller acts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chirp.data), new ShadowMediaPlayer.MediaInfo(250, 100));
        MusicPlayerService.ServiceLauncher.startPlayback(app, chirp.data, false, 3, chirp, null);
        MediaPlayer player = run(nextStarted(MusicPlayerService.class));
        // EMULATE makes a call in the wrong state go through the error path as a real player
        // would, instead of being ignored.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        return player;
    }

    private static void prepared() {
        // Advances the looper clock by the 100 ms preparation delay, which completes preparation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The service's pause event. */
    private void pause() {
        // A pause arrives as an MPS event command of type MPS_PAUSE, run on the service like any
        // other command.
        run(new Intent(app, MusicPlayerService.class).putExtra(MusicPlayerService.MPS_ACTION, MusicPlayerService.ACTION_MPS_EVENT)
                .putExtra(MusicPlayerService.MPS_KEY_TYPE, MusicPlayerService.MPS_PAUSE));
    }

    /** The player's focus listener, as the audio service calls it. */
    private AudioManager.OnAudioFocusChangeListener focus() {
        // The listener comes from the last focus request, so it belongs to the most recently
        // started player.
        return shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
    }

    private Intent nextStarted(Class<?> service) {
        // Takes started services off the queue until one for the given class turns up; those
        // skipped on the way are lost.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) {
                return i;
            }
        }
        return null;
    }

    private ActivityController<SoundInspectorActivity> inspector() {
        // setup runs create through resume; the idle lets posted list updates land before rows are
        // read.
        ActivityController<SoundInspectorActivity> c = Robolectric.buildActivity(SoundInspectorActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        screens.add(c);
        return c;
    }

    private static String text(RecyclerView rows, int index, int id) {
        // getChildAt counts attached children from the top, so index 0 is the first row on screen.
        return ((TextView) rows.getChildAt(index).findViewById(id)).getText().toString();
    }

    private AtomicInteger count(String action) {
        AtomicInteger n = new AtomicInteger();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                n.incrementAndGet();
            }
        };
        // Registers with the app's LocalBroadcastManager, so only the app's local broadcasts are
        // counted.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(action));
        receivers.add(receiver);
        return n;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 60 s, idling the main looper between checks so posted work
        // can make the condition true; otherwise it fails with timed out.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the listener has handled what it queued (its handling waits 50 ms). */
    private void settle() throws InterruptedException {
        // An empty pending list means every queued notification has been handled; the extra idle
        // runs the UI work that handling posted.
        await(() -> listener.getPendingNotifications().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
