package com.mitarel.randomringtonesmanager.utils.alive;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.crashlytics.android.Crashlytics;
import com.mitarel.randomringtonesmanager.injection.ServiceRegistry;
import com.mitarel.randomringtonesmanager.utils.AppPreferences;
import com.mitarel.randomringtonesmanager.utils.DebugUtils;

import java.io.IOException;

/**
 * Drives a single MediaPlayer and tracks audio focus. Every state change is reported to the
 * listener when one is set.
 */
public class PlaybackController extends PlaybackSessionCallback
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Also used as the tag of the Wi-Fi lock.
     */
    public static final String TAG = "PlaybackController";
    private final MusicPlayerService service;
    private final WifiManager.WifiLock wifiLock;
    //limit the volume
    private static final float VOLUME_DUCK = 0.2f;
    private static final float VOLUME_NORMAL = 1f;
    /**
     * Focus states: no focus and no ducking means no playback, no focus but ducking allowed means
     * play at VOLUME_DUCK, and full focus means VOLUME_NORMAL.
     */
    private static final int AUDIO_NO_FOCUS_NO_DUCK = 0;
    private static final int AUDIO_NO_FOCUS_CAN_DUCK = 1;
    private static final int AUDIO_FOCUSED = 2;

    private final AudioManager audioManager;
    private PlaybackListener listener;
    /**
     * Resume point in milliseconds. configMediaPlayerState compares it with the player position
     * before starting.
     */
    private MutableLiveData<Integer> lastPosition = new MutableLiveData<>();
    private int audioFocusState = AUDIO_NO_FOCUS_NO_DUCK;
    /**
     * Whether configMediaPlayerState may start the player: set once it is prepared for a play that
     * was not paused meanwhile, or when a focus loss pauses it; cleared when it starts.
     */
    private boolean playOnFocusGain;
    private final Context context;
    private int playbackState;

    MediaPlayer mediaPlayer;

    public PlaybackController(Context context, PlaybackListener listener, MusicPlayerService service) {
        this.context = context;
        this.service = service;
        this.wifiLock = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
        this.listener = listener;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        ServiceRegistry.register(PlaybackController.class, this);

    }

    @Override
    public void onPlay() {
        Log.d(TAG, "MediaSessionCompat.Callback.onPlay: ");
        super.onPlay();
    }

    @Override
    public void onPlayFromMediaId(String mediaId, Bundle extras) {
        super.onPlayFromMediaId(mediaId, extras);
    }

    @Override
    public void onPlayFromSearch(String query, Bundle extras) {
        super.onPlayFromSearch(query, extras);
    }

    private void requestAudioFocus(boolean isTheStreamForced) {
        Log.d(TAG, "tryToGetAudioFocus");
        int result;
        boolean shouldDuck = AppPreferences.shouldDuck(context);
        int streamType;

        if (isTheStreamForced) {
            streamType = AudioManager.STREAM_MUSIC;
        } else {
            streamType = AppPreferences.getPreferredVolumeStream(context);
        }

        // Focus is always transient. The duck preference only decides whether other apps may keep
        // playing quietly.
        result = audioManager.requestAudioFocus(this,
                streamType,
                // Request transient focus; other apps may duck when the preference allows it.
                !shouldDuck ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT : AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

        // A request never yields AUDIO_NO_FOCUS_CAN_DUCK. Ducking this player only comes from a
        // later AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK.
        audioFocusState = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ?
                AUDIO_FOCUSED : AUDIO_NO_FOCUS_NO_DUCK;
    }

    @Override
    public void onPlayFromUri(Uri uri, Bundle extras) {
        lastPosition.setValue(0);
        boolean isTheStreamForced;
        if (extras != null && extras.getBoolean(MusicPlayerService.MPS_FORCE_MUSICSTREAM)) {
            isTheStreamForced = true;
        } else {
            isTheStreamForced = false;
        }
        // Focus is requested before the player is prepared, and the result is acted on only in
        // configMediaPlayerState once preparation finishes.
        requestAudioFocus(isTheStreamForced);
        playOnFocusGain = false;
        playbackState = PlaybackStateCompat.STATE_STOPPED;
        // False keeps the existing player, which createMediaPlayerIfNeeded resets instead of
        // rebuilding. It still drops foreground state and the Wi-Fi lock.
        relaxResources(false);
        try {
            createMediaPlayerIfNeeded();
            playbackState = PlaybackStateCompat.STATE_BUFFERING;
            // The stream type has to be set before prepareAsync to take effect.
            mediaPlayer.setAudioStreamType(isTheStreamForced ?
                    AudioManager.STREAM_MUSIC :
                    AppPreferences.getPreferredVolumeStream(context));
            mediaPlayer.setDataSource(uri.toString());
            mediaPlayer.prepareAsync();
            // The Wi-Fi lock is taken on every play and freed in relaxResources.
            wifiLock.acquire();
            if (listener != null) {
                listener.onPlaybackStatusChanged(playbackState);
            }
        } catch (IOException ex) {
            Log.e(TAG, "Exception playing song", ex);
            if (listener != null) {
                listener.onError(ex.getMessage());
            }
        }
    }

    private void relaxResources(boolean releaseMediaPlayer) {
        Log.d(TAG, "relaxResources. releaseMediaPlayer=" + releaseMediaPlayer);
        // stopForeground(true) runs on every call, even when releaseMediaPlayer is false.
        service.stopForeground(true);
        if (releaseMediaPlayer && mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (wifiLock.isHeld()) wifiLock.release();
    }

    /**
     * A new player gets its listeners and a partial wake lock once. An existing player is reset so
     * that setDataSource can be called on it again.
     */
    private void createMediaPlayerIfNeeded() {
        Log.d(TAG, "createMediaPlayerIfNeeded. needed? " + (mediaPlayer == null));
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();

            // WakeLock keeps the device awake
            mediaPlayer.setWakeMode(service.getApplicationContext(),
                    PowerManager.PARTIAL_WAKE_LOCK);

            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
        } else {
            mediaPlayer.reset();
        }
    }

    @Override
    public void onCommand(String command, Bundle extras, ResultReceiver cb) {
        super.onCommand(command, extras, cb);
    }

    @Override
    public void onPause() {
        // Only pauses while the state is STATE_PLAYING, yet the state always becomes STATE_PAUSED.
        // Audio focus is kept.
        if (playbackState == PlaybackStateCompat.STATE_PLAYING) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                lastPosition.setValue(mediaPlayer.getCurrentPosition());
            }
            // while paused, we always retain the MediaPlayer
            // do not give up audio focus
            relaxResources(false);
        } else {
            // A pause while paused for lost focus keeps regained focus from starting the player.
            playOnFocusGain = false;
        }
        playbackState = PlaybackStateCompat.STATE_PAUSED;
        if (listener != null) {
            listener.onPlaybackStatusChanged(playbackState);
        }
    }

    @Override
    public void onStop() {
        // The listener hears STOPPED before focus is abandoned and the player is released.
        playbackState = PlaybackStateCompat.STATE_STOPPED;
        if (listener != null) {
            listener.onPlaybackStatusChanged(playbackState);
        }
        lastPosition.setValue(0);
        giveUpAudioFocus();
        relaxResources(true);
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    private void giveUpAudioFocus() {
        Log.d(TAG, "giveUpAudioFocus");
        // The state returns to AUDIO_NO_FOCUS_NO_DUCK only if abandoning focus succeeds.
        if (audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocusState = AUDIO_NO_FOCUS_NO_DUCK;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(TAG, "onPrepared from MediaPlayer");
        // The media player is done preparing. That means we can start playing if we
        // have audio focus and no pause came meanwhile.
        playOnFocusGain = playbackState == PlaybackStateCompat.STATE_BUFFERING;
        configMediaPlayerState();
    }

    /**
     * Runs after preparation and after every focus change. With AUDIO_NO_FOCUS_NO_DUCK a prepared
     * player never starts, and a playing one is paused through onPause().
     */
    private void configMediaPlayerState() {
        Log.d(TAG, "configMediaPlayerState. mAudioFocus=" + audioFocusState);
        if (audioFocusState == AUDIO_NO_FOCUS_NO_DUCK) {
            // we don't have audio focus, and can't duck (play at a low volume)
            // we should pause.
            if (playbackState == PlaybackStateCompat.STATE_PLAYING) {
                onPause();
            }
        } else {
            // we have audio focus or may duck:
            if (audioFocusState == AUDIO_NO_FOCUS_CAN_DUCK) {
                // we don't have the audio focus, but can play at a low volume
                mediaPlayer.setVolume(VOLUME_DUCK, VOLUME_DUCK);
            } else if (mediaPlayer != null) {
                // we have full audio focus
                mediaPlayer.setVolume(VOLUME_NORMAL, VOLUME_NORMAL);
            }
            // If we were playing before, we need to start it now.
            if (playOnFocusGain && mediaPlayer != null && !mediaPlayer.isPlaying()) {
                playOnFocusGain = false;
                Log.d(TAG, "configMediaPlayerState startMediaPlayer. seeking to " + lastPosition);
                // After a fresh prepare both positions are 0, so playback starts at once.
                // Otherwise seekTo is issued and the state stays BUFFERING.
                Integer position = lastPosition.getValue();
                if (position == mediaPlayer.getCurrentPosition()) {
                    mediaPlayer.start();
                    playbackState = PlaybackStateCompat.STATE_PLAYING;
                } else {
                    mediaPlayer.seekTo(position);
                    playbackState = PlaybackStateCompat.STATE_BUFFERING;
                }
            }
        }
        if (this.listener != null) {
            this.listener.onPlaybackStatusChanged(playbackState);
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        Log.d(TAG, "onCompletion from MediaPlayer");
        if (listener != null) {
            listener.onCompletion();
        }
        // Completion gives up focus but keeps the player. Only a stop releases it.
        giveUpAudioFocus();
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        String errorMessage = "Media player error: what=" + what + ", extra=" + extra;

        // error -38 is not reported
        if (what != -38) {
            DebugUtils.showDebugToast(context, errorMessage);
            Crashlytics.logException(new Throwable(errorMessage));
        }

        if (listener != null) {
            listener.onError("MediaPlayer error " + what + " (" + extra + ")");
        }
        giveUpAudioFocus();
        // Returning true also stops MediaPlayer from calling onCompletion after an error.
        return true; // true indicates we handled the error
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d(TAG, "onAudioFocusChange. focusChange=" + focusChange);
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // We have gained focus:
            audioFocusState = AUDIO_FOCUSED;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // We have lost focus. If we can duck (low playback volume), we can keep playing.
            // Otherwise, we need to pause the playback.
            audioFocusState = (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) ?
                    AUDIO_NO_FOCUS_CAN_DUCK : AUDIO_NO_FOCUS_NO_DUCK;

            if (playbackState == PlaybackStateCompat.STATE_PLAYING) {
                // Playback paused for this loss resumes when focus returns.
                playOnFocusGain = audioFocusState == AUDIO_NO_FOCUS_NO_DUCK;
            }
        } else {
            // Unsupported values are only logged. configMediaPlayerState below still runs for
            // them.
            Log.e(TAG, "onAudioFocusChange: Ignoring unsupported focusChange: " + focusChange);
        }
        // Re-applies volume and play/pause for the new focus state. Regaining focus starts again
        // a player that a focus loss paused.
        configMediaPlayerState();
    }
}
