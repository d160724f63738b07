package com.draratro.djnofinasiaremix.offline;

import android.widget.Toast;

/**
 * Closes the reading dialog and shows a toast instead of the info dialog.
 */
final class Audioplayer_1593944583_d8edf86d38$19 implements Runnable {
    final Audioplayer_1593944583_d8edf86d38 activity;

    Audioplayer_1593944583_d8edf86d38$19(Audioplayer_1593944583_d8edf86d38 audioplayer_1593944583_d8edf86d38) {
        this.activity = audioplayer_1593944583_d8edf86d38;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.removeDialog(PlayerScreen.DIALOG_READING);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
