package com.draratro.djnofinasiaremix.offline;

import android.widget.Toast;

/**
 * Closes the reading dialog and shows a toast; no track info fields change.
 */
final class TrackInfoErrorTask implements Runnable {
    final Audioplayer_1614441004_80269c6894 audioplayer;

    TrackInfoErrorTask(Audioplayer_1614441004_80269c6894 audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(PlayerScreen.DIALOG_READING);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
