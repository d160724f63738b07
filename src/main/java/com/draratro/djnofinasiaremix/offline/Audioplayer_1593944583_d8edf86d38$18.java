package com.draratro.djnofinasiaremix.offline;

/**
 * Opens the info dialog with only the title and path; all other fields are blank.
 */
final class Audioplayer_1593944583_d8edf86d38$18 implements Runnable {
    final AudioItem item;
    final Audioplayer_1593944583_d8edf86d38 activity;

    Audioplayer_1593944583_d8edf86d38$18(Audioplayer_1593944583_d8edf86d38 audioplayer_1593944583_d8edf86d38, AudioItem audioItem) {
        this.activity = audioplayer_1593944583_d8edf86d38;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.removeDialog(PlayerScreen.DIALOG_READING);
        this.activity.cancelTrackInfoRequest();
        // Runs before showingTrackInfo is set here, which is the reverse of the order in the
        // callback class.
        this.activity.refreshState();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        this.activity.updateTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(PlayerScreen.DIALOG_TRACK_INFO);
    }
}
