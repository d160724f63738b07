/*
 * Forwards track loader results for one item to the player: a loaded track goes to
 * handleTrackLoaded with that item, and some load errors are recorded as the player's last error
 * message.
 */
package com.draratro.djnofinasiaremix.offline;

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
    public final void onLoadError(String message, int code) {
        // Only ERROR_OPEN and ERROR_PLAYER are stored in lastError; any other message is dropped.
        if ((TrackLoader.ERROR_OPEN == code)
                ||
                (TrackLoader.ERROR_PLAYER == code)) {
            // Other codes leave any earlier lastError in place.
            audioplayer.lastError = message;
        }
    }
}
