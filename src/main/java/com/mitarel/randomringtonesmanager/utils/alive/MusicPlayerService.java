/*
 * Plays one media URI per start intent. It decides whether to sound and vibrate from the Do Not
 * Disturb filter, an interruption priority and whether other music is active. onStartCommand and
 * onCreate both build the media session once, guarded by audioManager. Intents tagged
 * ACTION_MPS_EVENT go to processIntent; all others go to MediaButtonReceiver. Playback is
 * delegated to one PlaybackSessionCallback, which is also the session callback, so intents and
 * transport controls reach the same controller; it reports back through the PlaybackListener
 * methods here, which only log. ServiceLauncher builds the start and stop intents.
 */
package com.mitarel.randomringtonesmanager.utils.alive;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.media.MediaBrowserServiceCompat;
import androidx.media.VolumeProviderCompat;
import androidx.media.session.MediaButtonReceiver;

import com.mitarel.randomringtonesmanager.R;
import com.mitarel.randomringtonesmanager.model.RRMPlaylist;
import com.mitarel.randomringtonesmanager.model.RRRingtone;
import com.mitarel.randomringtonesmanager.utils.AppPreferences;

import java.util.List;

public class MusicPlayerService extends MediaBrowserServiceCompat implements PlaybackSessionCallback.PlaybackListener {

    public static final String TAG = MusicPlayerService.class.getSimpleName();

    /**
     * processIntent acts only when MPS_ACTION equals ACTION_MPS_EVENT; MPS_KEY_TYPE then picks
     * play, pause or stop, and the remaining keys carry the play request's details.
     */
    public static final String MPS_ACTION = "MPS_ACTION";
    public static final String ACTION_MPS_EVENT = "ACTION_MPS_EVENT";
    public static final String MPS_KEY_TYPE = "MPS_KEY_TYPE";
    public static final String MPS_PLAY = "MPS_PLAY";
    public static final String MPS_PAUSE = "MPS_PAUSE";
    public static final String MPS_STOP = "MPS_STOP";
    public static final String MPS_ID = "MPS_ID";
    public static final String MPS_FORCE_MUSICSTREAM = "MPS_FORCE_MUSICSTREAM";
    public static final String MPS_KEY_INTERRUPTION_PRIORITY = "MPS_KEY_INTERRUPTION_PRIORITY";
    public static final String MPS_KEY_RINGTONE = "MPS_KEY_RINGTONE";
    public static final String MPS_KEY_PLAYLIST = "MPS_KEY_PLAYLIST";

    /**
     * Created once in setupMediaSession and used as the session callback, so play, pause and stop
     * from intents and from controllers drive the same object.
     */
    PlaybackSessionCallback playbackController;
    public MediaSessionCompat mediaSession;

    /**
     * Assigned only in setupMediaSession, and its being non-null is how that method knows the
     * session already exists.
     */
    private AudioManager audioManager;
    /**
     * Replaced on every playUri call, which is why playUri re-points the session to the new
     * provider afterwards.
     */
    private VolumeProviderCompat volumeProvider;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Does nothing if onCreate already built the session.
        setupMediaSession();

        // A null intent, or any intent without this tag such as a media button event, is handed to
        // MediaButtonReceiver instead.
        if (intent != null && ACTION_MPS_EVENT.equals(intent.getStringExtra(MPS_ACTION))) {
            processIntent(intent);
        } else {
            MediaButtonReceiver.handleIntent(mediaSession, intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Type strings other than play, pause or stop match no case and are ignored.
     */
    void processIntent(Intent intent) {
        switch (intent.getStringExtra(MPS_ACTION)) {
            case ACTION_MPS_EVENT:
                switch (intent.getStringExtra(MPS_KEY_TYPE)) {
                    case MPS_PLAY:
                        final boolean isTheStreamForced = intent.getBooleanExtra(MPS_FORCE_MUSICSTREAM, false);
                        Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(android.content.Context.VIBRATOR_SERVICE);
                        NotificationManager nManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                        String uriString = intent.getStringExtra(MPS_ID);
                        Log.d(TAG, "onReceive: " + uriString);
                        // Defaults to 0 when absent; 0 is below IMPORTANCE_HIGH, so under the
                        // priority filter on N and above it silences both sound and vibration.
                        int priority = intent.getIntExtra(MPS_KEY_INTERRUPTION_PRIORITY, 0);
                        // Below API M the filter is never read, so these defaults stand: play,
                        // don't vibrate.
                        boolean playMedia = true;
                        boolean vibratePhone = false;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (nManager != null) {
                                // Example: with the filter at PRIORITY on N and above, priority 4
                                // (IMPORTANCE_HIGH) enables both sound and vibration, while 3
                                // disables both.
                                switch (nManager.getCurrentInterruptionFilter()) {
                                    case NotificationManager.INTERRUPTION_FILTER_NONE:
                                        // silence total
                                        vibratePhone = playMedia = false;
                                        break;

                                    case NotificationManager.INTERRUPTION_FILTER_ALARMS:
                                        // Only alarms are allowed
                                        playMedia = false;
                                        vibratePhone = false;
                                        break;

                                    case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            playMedia = priority >= NotificationManager.IMPORTANCE_HIGH;
                                            vibratePhone = priority >= NotificationManager.IMPORTANCE_HIGH;
                                        } else {
                                            playMedia = false;
                                            vibratePhone = false;
                                        }
                                        break;

                                    case NotificationManager.INTERRUPTION_FILTER_ALL:
                                    case NotificationManager.INTERRUPTION_FILTER_UNKNOWN:
                                        // forcing anyway in UNKNOWN
                                        vibratePhone = true;
                                        break;
                                }
                            }
                        } else {
                            Log.d(TAG, "");
                        }

                        // Vibration is decided before the priority 99 override and the playlist
                        // check, so it can happen even when playback is then cancelled, and the
                        // override never enables it.
                        if (!isTheStreamForced && vibrator != null && vibratePhone) {
                            vibrator.vibrate(new long[]{0, 600}, -1);
                        }
                        // priority 99 always plays, whatever the interruption filter
                        if (priority == 99) playMedia = true;

                        // With no playlist the busy-audio check is skipped and playMedia stands as
                        // decided above.
                        RRMPlaylist playlist = (RRMPlaylist) intent.getSerializableExtra(MPS_KEY_PLAYLIST);
                        if (playlist != null) {
                            boolean isAnythingPlaying = false;
                            // When the playlist forbids playing over busy audio, any active music
                            // stream cancels playback, even one forced by priority 99 above.
                            if (!playlist.shouldPlayWhileAudioFocusIsBusy(getApplicationContext())) {
                                AudioManager musicAudioManager;
                                if ((musicAudioManager = (AudioManager) getApplicationContext().getSystemService(android.content.Context.AUDIO_SERVICE)) != null) {
                                    if (musicAudioManager.isMusicActive()) {
                                        isAnythingPlaying = true;
                                    }
                                    if (isAnythingPlaying) {
                                        playMedia = false;
                                    }
                                }
                            }
                        }
                        if (playMedia)
                            playUri(Uri.parse(uriString), isTheStreamForced);
                        break;
                    case MPS_PAUSE:
                        pause();
                        break;
                    case MPS_STOP:
                        // The controller's stop abandons audio focus, releases its MediaPlayer and
                        // resets the saved position to 0.
                        playbackController.onStop();
                        break;
                }
                break;
        }
    }

    /**
     * Called from both onCreate and onStartCommand; the audioManager guard makes the second call
     * return at once.
     */
    private void setupMediaSession() {
        if (audioManager != null)
            return;

        audioManager = (AudioManager) getSystemService(android.content.Context.AUDIO_SERVICE);

        // The factory may hand back a controller already registered in ServiceRegistry rather than
        // a new one.
        playbackController = PlaybackControllerFactory.create(getApplicationContext(),
                PlaybackControllerFactory.MediaPlayerType.MEDIA_PLAYER, this);

        // The provider must exist before setPlaybackToRemote below; false means it follows the
        // preferred stream.
        setupVolumeControl(false);
        // Create a MediaSessionCompat
        mediaSession = new MediaSessionCompat(this, TAG);

        // Publishing the token lets browser clients connect to this session.
        setSessionToken(mediaSession.getSessionToken());

        mediaSession.setPlaybackToRemote(volumeProvider);

        // MySessionCallback has methods that handle callbacks from a media controller
        mediaSession.setCallback(playbackController);

        // Enable callbacks from MediaButtons and TransportControls
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Start a new MediaSession
        setMediaSessionActive(true);
    }

    /**
     * Builds an absolute volume provider whose range and start value come from the chosen stream;
     * for example, a stream at 5 of max 7 gives a provider at 5 of 7.
     */
    private void setupVolumeControl(boolean isTheStreamForced) {
        final int stream;

        if (!isTheStreamForced) {
            stream = getStreamType(getApplicationContext());
        } else {
            stream = AudioManager.STREAM_MUSIC;
        }
        final int currentVolume = audioManager.getStreamVolume(stream);
        final int maxVolume = audioManager.getStreamMaxVolume(stream);

        volumeProvider = new VolumeProviderCompat(
                VolumeProviderCompat.VOLUME_CONTROL_ABSOLUTE,
                maxVolume,
                currentVolume) {
            @Override
            public void onAdjustVolume(int direction) {
                Log.d(TAG, "onAdjustVolume: ");
                // Any volume change stops the playback and releases the session.
                playbackController.onStop();
                setMediaSessionActive(false);
                super.onAdjustVolume(direction);
            }

            @Override
            public void onSetVolumeTo(int volume) {
                Log.d(TAG, "onSetVolumeTo: " + volume);
                // Any volume change stops the playback and releases the session.
                playbackController.onStop();
                setMediaSessionActive(false);
                super.onSetVolumeTo(volume);
            }
        };
    }

    /**
     * Requires mediaSession to be set, so it is only reached after setupMediaSession.
     */
    private void setMediaSessionActive(boolean active) {
        Log.d(TAG, "setMediaSessionActive: " + active);
        mediaSession.setActive(active);
    }

    /**
     * Order matters: rebuild the provider for the chosen stream, sync its volume, route session
     * volume, activate the session, then ask the controller to play.
     */
    private void playUri(Uri uri, boolean useMusicStream) {
        setupVolumeControl(useMusicStream);
        // Reads the same stream setupVolumeControl just used, so the provider shows that stream's
        // current level.
        int volume = 0;
        if (useMusicStream) {
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        } else {
            volume = audioManager.getStreamVolume(getStreamType(getApplicationContext()));
        }
        Log.d(TAG, "setting volume to " + volume);

        volumeProvider.setCurrentVolume(volume);
        // With a forced stream the session controls STREAM_MUSIC locally, so volume keys change
        // music volume; otherwise volume keys hit the provider, which stops playback.
        if (useMusicStream) {
            mediaSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);
        } else {
            mediaSession.setPlaybackToRemote(volumeProvider);
        }

        setMediaSessionActive(true);

        try {
            Bundle extras = new Bundle();
            // The controller reads this flag to pick both the player's stream type and the stream
            // it requests focus on.
            extras.putBoolean(MPS_FORCE_MUSICSTREAM, useMusicStream);
            //playing from a file
            playbackController.onPlayFromUri(uri, extras);

            // The session reports PLAYING at position 0 as soon as the request is sent, while the
            // controller itself is still buffering until its player is prepared.
            PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1f);
            mediaSession.setPlaybackState(stateBuilder.build());

        } catch (IllegalStateException | NullPointerException e) {

            // Only these two exceptions are caught here; an IOException from setting the data
            // source is handled and reported inside the controller.
            Log.e(TAG, "Error! " + e);
            Toast.makeText(getApplicationContext(), "Sorry, " + " couldn't play this file!", Toast.LENGTH_SHORT).show();

            // The session stays active even when starting playback failed.
            setMediaSessionActive(true);
        }
    }

    /**
     * The saved preference drives both the provider's range and the stream chosen when playback is
     * not forced.
     */
    private int getStreamType(Context context) {
        return AppPreferences.getPreferredVolumeStream(context);
    }

    /**
     * Reaches only the controller, so the session's reported playback state is not updated here.
     */
    public void pause() {
        playbackController.onPause();
    }

    /**
     * Only this app's own package gets a root, named after the app name string; any other client
     * gets null, which refuses its connection.
     */
    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        Log.d(TAG, "onGetRoot: " + clientPackageName + clientUid + rootHints);

        if (TextUtils.equals(clientPackageName, getPackageName())) {
            return new MediaBrowserServiceCompat.BrowserRoot(getString(R.string.app_name), null);
        }

        return null;
    }

    /**
     * No browsable items are offered; a null result is sent at once.
     */
    @Override
    public void onLoadChildren(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        Log.d(TAG, "onLoadChildren: " + parentId + result);
        result.sendResult(null);
    }

    /**
     * The controller reports state changes here; they are only logged.
     */
    @Override
    public void onPlaybackStatusChanged(int state) {
        Log.d(TAG, "onPlaybackStatusChanged: " + state);
    }

    @Override
    public void onError(String error) {
        Log.d(TAG, "onError: " + error);
    }

    @Override
    public void onCompletion() {
        Log.d(TAG, "onCompletion: ");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setupMediaSession();
    }

    /**
     * Stops the controller first so it gives up focus and frees its MediaPlayer before the session
     * is released.
     */
    @Override
    public void onDestroy() {
        playbackController.onStop();
        mediaSession.release();
        super.onDestroy();
    }

    /**
     * Builds intents carrying exactly the extras processIntent reads; startService creates the
     * service if it is not running.
     */
    public static class ServiceLauncher {
        /**
         * interruption is stored as the priority extra: 99 forces playback, and values from
         * IMPORTANCE_HIGH up allow it under the priority filter.
         */
        public static void startPlayback(Context context, String uri, boolean isTheStreamForced,
                                         int interruption, RRRingtone ringtone,
                                         RRMPlaylist playlistToCheckForConfiguration) {
            Intent mpsIntent = new Intent(context, MusicPlayerService.class);
            mpsIntent.putExtra(MPS_ACTION, ACTION_MPS_EVENT);
            mpsIntent.putExtra(MPS_KEY_TYPE, MPS_PLAY);
            mpsIntent.putExtra(MPS_ID, uri);
            mpsIntent.putExtra(MPS_FORCE_MUSICSTREAM, isTheStreamForced);
            mpsIntent.putExtra(MPS_KEY_INTERRUPTION_PRIORITY, interruption);
            mpsIntent.putExtra(MPS_KEY_RINGTONE, ringtone);
            mpsIntent.putExtra(MPS_KEY_PLAYLIST, playlistToCheckForConfiguration);
            context.startService(mpsIntent);
        }

        /**
         * Carries no URI or priority because the stop case reads none of them.
         */
        public static void stopPlayback(Context context) {
            Intent mpsIntent = new Intent(context, MusicPlayerService.class);
            mpsIntent.putExtra(MPS_ACTION, ACTION_MPS_EVENT);
            mpsIntent.putExtra(MPS_KEY_TYPE, MPS_STOP);
            context.startService(mpsIntent);
        }
    }
}
