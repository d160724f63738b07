package com.draratro.djnofinasiaremix.offline;

/**
 * Fills the track info fields for one item and swaps the reading dialog for the info dialog.
 */
final class Audioplayer_1593944583_d8edf86d38$17 implements TrackInfoCallback {
    final AudioItem item;
    final Audioplayer_1593944583_d8edf86d38 activity;

    Audioplayer_1593944583_d8edf86d38$17(Audioplayer_1593944583_d8edf86d38 audioplayer_1593944583_d8edf86d38, AudioItem audioItem) {
        this.activity = audioplayer_1593944583_d8edf86d38;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(PlayerScreen.DIALOG_READING);
        this.activity.cancelTrackInfoRequest();
        this.activity.infoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and genre blank.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        // Must follow the field assignments, since it shows the values just set.
        this.activity.updateTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.refreshState();
        this.activity.showDialog(PlayerScreen.DIALOG_TRACK_INFO);
    }
}
