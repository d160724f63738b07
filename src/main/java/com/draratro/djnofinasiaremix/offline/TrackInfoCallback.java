/*
 * Lets TrackInfoReader hand its result back to whoever asked for it.
 */
package com.draratro.djnofinasiaremix.offline;

/**
 * Gets the tags read from a track on the main thread; null when the track has none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
