package com.draratro.djnofinasiaremix.offline;

/**
 * Forwards TrackLoader callbacks for one item to the audioplayer.
 */
final class TrackLoadListenerAdapter implements TrackLoader.TrackLoadListener {
    final Audioplayer_1614441004_80269c6894 audioplayer;

    final AudioItem item;

    TrackLoadListenerAdapter(Audioplayer_1614441004_80269c6894 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(Track track) {
        audioplayer.handleTrackLoaded(item, track);
    }

    @Override
    public final void onLoadError(String status, int code) {
        // Only codes -3 and -1 are stored in lastError; any other status is dropped.
        if ((-3 == code)
                ||
                (-1 == code)) {
            audioplayer.lastError = status;
        }
    }
}
