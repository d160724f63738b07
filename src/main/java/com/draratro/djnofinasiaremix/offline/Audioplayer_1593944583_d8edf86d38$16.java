package com.draratro.djnofinasiaremix.offline;

/**
 * Forwards the track load result for one item to the activity.
 */
final class Audioplayer_1593944583_d8edf86d38$16 implements TrackLoader.TrackLoadListener {
    final AudioItem item;
    final Audioplayer_1593944583_d8edf86d38 activity;

    Audioplayer_1593944583_d8edf86d38$16(Audioplayer_1593944583_d8edf86d38 audioplayer_1593944583_d8edf86d38, AudioItem audioItem) {
        this.activity = audioplayer_1593944583_d8edf86d38;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(Track track) {
        this.activity.handleTrackLoaded(this.item, track);
    }

    @Override
    public final void onLoadError(String str, int i) {
        // Only ERROR_OPEN and ERROR_PLAYER record the message; every other error code is ignored.
        if (i == TrackLoader.ERROR_OPEN || i == TrackLoader.ERROR_PLAYER) {
            this.activity.lastTrackError = str;
        }
    }
}
