/*
 * Runnable that swaps the reading dialog for the track info dialog, filling it from the item
 * alone: title and path come from the item, and artist, album, genre and comment are set to empty
 * strings.
 */
package com.draratro.djnofinasiaremix.offline;

final class ShowTrackInfoTask implements Runnable {
    final Audioplayer_1614441004_80269c6894 audioplayer;

    final AudioItem item;

    ShowTrackInfoTask(Audioplayer_1614441004_80269c6894 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(PlayerScreen.DIALOG_READING);
        Audioplayer_1614441004_80269c6894.resetTrackInfoState(audioplayer);
        Audioplayer_1614441004_80269c6894.prepareTrackInfoDialog(audioplayer);

        // Fields are filled after the state reset and before the refresh, so the refreshed display
        // shows these values.
        audioplayer.infoTitle = item.title;
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoGenre = "";
        audioplayer.infoComment = "";
        audioplayer.infoPath = item.path;
        Audioplayer_1614441004_80269c6894.refreshTrackInfoDisplay(audioplayer);
        audioplayer.showingTrackInfo = true;
        audioplayer.showDialog(PlayerScreen.DIALOG_TRACK_INFO);
    }
}
