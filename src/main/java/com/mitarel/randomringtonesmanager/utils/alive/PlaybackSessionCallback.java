/*
 * Base for session callbacks that report playback state, errors and completion to a
 * PlaybackListener, which MusicPlayerService implements.
 */
package com.mitarel.randomringtonesmanager.utils.alive;

import android.support.v4.media.session.MediaSessionCompat;

public abstract class PlaybackSessionCallback extends MediaSessionCompat.Callback {

    public interface PlaybackListener {

        void onPlaybackStatusChanged(int state);

        void onError(String error);

        void onCompletion();
    }
}
