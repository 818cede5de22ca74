/*
 * Supplies the session's playback controller. create switches on MediaPlayerType, whose only value
 * yields a PlaybackController, reusing the one registered in ServiceRegistry when present and
 * otherwise constructing one. The listener is cast to MusicPlayerService and passed as the owning
 * service, so callers must pass that service.
 */
package com.mitarel.randomringtonesmanager.utils.alive;

import com.mitarel.randomringtonesmanager.injection.ServiceRegistry;

class PlaybackControllerFactory {

    public enum MediaPlayerType {
        MEDIA_PLAYER
    }

    /**
     * Creates a playback controller that implements a playback session through a media player.
     * @return Requested PlaybackController
     */
    static PlaybackSessionCallback create(android.content.Context context, MediaPlayerType type, PlaybackSessionCallback.PlaybackListener listener) {
        switch (type) {
            case MEDIA_PLAYER:
                return getPlaybackControllerBasedOnMusicPlayer(context, listener);
        }
        // Reached only if the switch has no case for the given type.
        return null;
    }

    private static PlaybackSessionCallback getPlaybackControllerBasedOnMusicPlayer(android.content.Context context, PlaybackSessionCallback.PlaybackListener listener) {
        PlaybackController playbackController = ServiceRegistry.get(PlaybackController.class);
        if (playbackController == null) {
            playbackController = new PlaybackController(context, listener, (MusicPlayerService) listener);
        }
        return playbackController;
    }
}
