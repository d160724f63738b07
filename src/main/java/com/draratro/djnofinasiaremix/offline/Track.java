package com.draratro.djnofinasiaremix.offline;

import android.media.MediaPlayer;

// STUB: to be written
public class Track {
    public final MediaPlayer player;

    Track(MediaPlayer player) {
        this.player = player;
    }
}
