package com.draratro.djnofinasiaremix.offline;

import android.app.Activity;

// STUB: to be written
public class Audioplayer_1614441004_80269c6894 extends Activity {
    String lastError;
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath;
    boolean showingTrackInfo;

    void handleTrackLoaded(AudioItem item, Track track) { }
    static void resetTrackInfoState(Audioplayer_1614441004_80269c6894 a) { }
    static void prepareTrackInfoDialog(Audioplayer_1614441004_80269c6894 a) { }
    static void refreshTrackInfoDisplay(Audioplayer_1614441004_80269c6894 a) { }
}
