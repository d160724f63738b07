/*
 * Receives a track info result for one item and copies its artist, album and genre into the
 * player's info fields, falling back to empty strings when the result is null; title and path
 * always come from the item.
 */
package com.draratro.djnofinasiaremix.offline;

/**
 * Callback that fills the track info fields for one item and shows the info dialog in place of the
 * reading dialog.
 */
final class TrackInfoCallbackAdapter implements TrackInfoCallback {
    final Audioplayer_1614441004_80269c6894 audioplayer;

    final AudioItem item;

    TrackInfoCallbackAdapter(Audioplayer_1614441004_80269c6894 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audioplayer.removeDialog(PlayerScreen.DIALOG_READING);
        Audioplayer_1614441004_80269c6894.resetTrackInfoState(audioplayer);
        audioplayer.infoTitle = item.title;

        // A null trackInfo still shows the dialog, with blank artist, album and genre rather than
        // an error.
        if (null != trackInfo) {
            audioplayer.infoArtist = trackInfo.artist;
            audioplayer.infoAlbum = trackInfo.album;
            audioplayer.infoGenre = trackInfo.genre;
        } else {
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoGenre = "";
        }
        audioplayer.infoComment = "";
        audioplayer.infoPath = item.path;
        Audioplayer_1614441004_80269c6894.refreshTrackInfoDisplay(audioplayer);

        // Unlike ShowTrackInfoTask, the dialog is prepared here only after the fields are filled
        // and the display refreshed.
        audioplayer.showingTrackInfo = true;
        Audioplayer_1614441004_80269c6894.prepareTrackInfoDialog(audioplayer);
        audioplayer.showDialog(PlayerScreen.DIALOG_TRACK_INFO);
    }
}
