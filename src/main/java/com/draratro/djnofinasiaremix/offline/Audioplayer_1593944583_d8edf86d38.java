package com.draratro.djnofinasiaremix.offline;

import android.app.Activity;

// STUB: to be written
public class Audioplayer_1593944583_d8edf86d38 extends Activity {
    String lastTrackError;
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath;
    boolean showingTrackInfo;

    void handleTrackLoaded(AudioItem item, Track track) { }
    void refreshState() { }
    void updateTrackInfo() { }
    void cancelTrackInfoRequest() { }
}
