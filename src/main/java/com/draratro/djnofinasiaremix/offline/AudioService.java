/*
 * Holds the two latest playlists in static volatile fields, so a value set on one thread is seen
 * by the next read on any other; each call replaces the previous value.
 */
package com.draratro.djnofinasiaremix.offline;

/**
 * Keeps the playlists that the PlaylistManagers hand over: the one last loaded from file and the
 * raw one that was last expanded.
 */
final class AudioService {
    static volatile Playlist loadedPlaylist;
    static volatile Playlist rawPlaylist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        rawPlaylist = playlist;
    }
}
