package com.draratro.djnofinasiaremix.offline;

// STUB: to be written
public class TrackLoader {
    public interface TrackLoadListener {
        void onTrackLoaded(Track track);

        void onLoadError(String message, int code);
    }
}
