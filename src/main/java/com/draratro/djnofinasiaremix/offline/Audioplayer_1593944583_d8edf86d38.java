package com.draratro.djnofinasiaremix.offline;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Player: lists the tracks of the playlist that its PlaylistManager loads (or expands from the
 * bundled tracks and saves, the first time), plays a track when tapped and shows its info when
 * long-pressed.
 */
public class Audioplayer_1593944583_d8edf86d38 extends Activity
        implements TrackListAdapter.Listener, DialogInterface.OnDismissListener {
    /** The file the PlaylistManager keeps the playlist in. */
    private static final String PLAYLIST_FILE = "Audioplayer_1593944583_d8edf86d38.playlist";
    /** Start of the PlaylistManager's extra keys, which it keeps private. */
    private static final String EXTRA = "com.draratro.djnofinasiaremix.offline.PlaylistManager.extra.";
    /** Start of the PlaylistManager's broadcast actions. */
    private static final String BROADCAST = Audioplayer_1593944583_d8edf86d38_PlaylistManager.getActionPrefix()
            + "broadcast.";

    /**
     * Expands the bundled tracks when no playlist is saved, else lists the playlist.
     */
    final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((BROADCAST + "PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandBundledTracks();
            } else {
                screen.showTracks(Audioplayer_1593944583_d8edf86d38_PlaylistManager.getCurrentPlaylist());
            }
        }
    }

    /** The message of the last track that could not be loaded; null after a new tap. */
    String lastTrackError;
    /** What the info dialog shows. */
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath;
    /** True from the info dialog's opening to its closing. */
    boolean showingTrackInfo;

    PlayerScreen screen;
    private final BroadcastReceiver playlistReceiver = new PlaylistReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screen = new PlayerScreen(this, this);
        screen.listen(playlistReceiver, BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
                BROADCAST + "PLAYLIST_EXPANDED");
        startService(Audioplayer_1593944583_d8edf86d38_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        screen.release(playlistReceiver);
        super.onDestroy();
    }

    /**
     * Sets a raw playlist and has the PlaylistManager expand it from the bundled tracks and save
     * it.
     */
    private void expandBundledTracks() {
        Audioplayer_1593944583_d8edf86d38_PlaylistManager.setCurrentPlaylist(screen.bundledPlaylist());
        startService(screen.expandIntent(Audioplayer_1593944583_d8edf86d38_PlaylistManager.class,
                Audioplayer_1593944583_d8edf86d38_PlaylistManager.getActionPrefix(), PLAYLIST_FILE,
                EXTRA + "FILES_RES_ID", EXTRA + "TITLES_RES_ID", EXTRA + "DESCRIPTIONS_RES_ID",
                EXTRA + "TRACK_TYPES_RES_ID", EXTRA + "FILENAME", EXTRA + "SAVE_AFTER_EXPANDING"));
    }

    @Override
    public void onTrackClick(AudioItem item) {
        lastTrackError = null;
        TrackLoader.load(this, item, new Audioplayer_1593944583_d8edf86d38$16(this, item));
        refreshState();
    }

    @Override
    public void onTrackLongClick(AudioItem item) {
        screen.readTrackInfo(item, new Audioplayer_1593944583_d8edf86d38$17(this, item),
                new Audioplayer_1593944583_d8edf86d38$18(this, item), new Audioplayer_1593944583_d8edf86d38$19(this));
    }

    /**
     * Plays the loaded track in place of the one playing.
     */
    void handleTrackLoaded(AudioItem item, Track track) {
        screen.play(item, track);
        refreshState();
    }

    /**
     * Shows in the status line lastTrackError, or else the title playing.
     */
    void refreshState() {
        screen.showState(lastTrackError);
    }

    /**
     * Puts the info fields into the info dialog.
     */
    void updateTrackInfo() {
        screen.setInfoText(infoText());
    }

    /**
     * Stops the pending tag read and its time limit.
     */
    void cancelTrackInfoRequest() {
        screen.stopTrackInfo();
    }

    private String infoText() {
        return screen.infoText(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return screen.createDialog(id, infoText(), this);
    }

    /**
     * The info dialog has closed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        showingTrackInfo = false;
    }
}
