/*
 * Wraps one prepared MediaPlayer, so callers start and free it through play and release without
 * touching other MediaPlayer state.
 */
package com.draratro.djnofinasiaremix.offline;

import android.media.MediaPlayer;

/**
 * A track that TrackLoader has prepared: its MediaPlayer is ready to start.
 */
public class Track {
    public final MediaPlayer player;

    Track(MediaPlayer player) {
        this.player = player;
    }

    /**
     * Starts playing.
     */
    void play() {
        player.start();
    }

    /**
     * Frees the player; the track can't be played after this.
     */
    void release() {
        player.release();
    }
}
