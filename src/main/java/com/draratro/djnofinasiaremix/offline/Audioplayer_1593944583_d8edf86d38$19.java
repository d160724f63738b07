package com.draratro.djnofinasiaremix.offline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast instead of the info dialog.
 */
final class Audioplayer_1593944583_d8edf86d38$19 implements Runnable {
    final Audioplayer_1593944583_d8edf86d38 activity;

    Audioplayer_1593944583_d8edf86d38$19(Audioplayer_1593944583_d8edf86d38 audioplayer_1593944583_d8edf86d38) {
        this.activity = audioplayer_1593944583_d8edf86d38;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
