package com.nordeto.jackkicmmusicofalbum;

/**
 * Told by the PlaylistManagers of each playlist they load or expand.
 */
public final class AudioService {
    private static volatile Playlist loadedPlaylist;
    private static volatile Playlist expandedPlaylist;

    private AudioService() {
    }

    static void onPlaylistLoaded(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void onPlaylistExpanded(final Playlist playlist) {
        expandedPlaylist = playlist;
    }
}
