/*
 * Drives one player screen through its PlaylistManager. onCreate listens for the manager's three
 * playlist broadcasts and starts a load; a PLAYLIST_NOT_LOADED answer sets the bundled playlist
 * and asks for an expand-and-save, and a LOADED or EXPANDED answer lists the manager's current
 * playlist. A tap loads the track through TrackLoader and TrackLoadHandler, which plays it or
 * records the error for the status line. A long press reads tags through the screen, and each of
 * its three outcomes, result, time limit or failure, closes the reading dialog. The nested
 * handlers write straight into the activity's package-private fields, which the status line and
 * the info dialog are built from.
 */
package com.draratro.djnofinasiaremix.offline;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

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
            // Only the three actions given to screen.listen arrive here, so any action other than
            // this one is LOADED or EXPANDED.
            if ((BROADCAST + "PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandBundledTracks();
            } else {
                screen.showTracks(Audioplayer_1593944583_d8edf86d38_PlaylistManager.getCurrentPlaylist());
            }
        }
    }

    /**
     * Forwards the track load result for one item to the activity.
     */
    static final class TrackLoadHandler implements TrackLoader.TrackLoadListener {
        final AudioItem item;
        final Audioplayer_1593944583_d8edf86d38 activity;

        TrackLoadHandler(Audioplayer_1593944583_d8edf86d38 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackLoaded(Track track) {
            // The item is the one captured when the track was tapped, not whatever was tapped
            // since.
            this.activity.handleTrackLoaded(this.item, track);
        }

        @Override
        public final void onLoadError(String message, int code) {
            // Only ERROR_OPEN and ERROR_PLAYER record the message; every other error code is
            // ignored.
            if (code == TrackLoader.ERROR_OPEN || code == TrackLoader.ERROR_PLAYER) {
                // Nothing is redrawn here; the status line shows the message at the next
                // refreshState.
                this.activity.lastTrackError = message;
            }
        }
    }

    /**
     * Fills the track info fields for one item and swaps the reading dialog for the info dialog.
     */
    static final class TrackInfoHandler implements TrackInfoCallback {
        final AudioItem item;
        final Audioplayer_1593944583_d8edf86d38 activity;

        TrackInfoHandler(Audioplayer_1593944583_d8edf86d38 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // removeDialog drops the reading dialog entirely, so it is built afresh the next time
            // it is shown.
            this.activity.removeDialog(PlayerScreen.DIALOG_READING);
            // This also stops the time limit, so TrackInfoTimeLimitTask can't open the dialog a
            // second time after this result.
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
            // showDialog reuses a dialog that is already built, which is why updateTrackInfo set
            // its text just before; the first time, onCreateDialog builds it from the same fields.
            this.activity.showDialog(PlayerScreen.DIALOG_TRACK_INFO);
        }
    }

    /**
     * Opens the info dialog with only the title and path; all other fields are blank.
     */
    static final class TrackInfoTimeLimitTask implements Runnable {
        final AudioItem item;
        final Audioplayer_1593944583_d8edf86d38 activity;

        TrackInfoTimeLimitTask(Audioplayer_1593944583_d8edf86d38 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(PlayerScreen.DIALOG_READING);
            // Cancelling drops the tag read, so a late result can't open the dialog again over
            // this one.
            this.activity.cancelTrackInfoRequest();
            // Runs before showingTrackInfo is set here, which is the reverse of the order in
            // TrackInfoHandler.
            this.activity.refreshState();
            // Only what the item itself holds is shown; the tag fields stay blank.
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

    /**
     * Closes the reading dialog and shows a toast instead of the info dialog.
     */
    static final class TrackInfoFailureTask implements Runnable {
        final Audioplayer_1593944583_d8edf86d38 activity;

        TrackInfoFailureTask(Audioplayer_1593944583_d8edf86d38 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // The info fields and showingTrackInfo are left as they were.
            this.activity.removeDialog(PlayerScreen.DIALOG_READING);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /** The message of the last track that could not be loaded; null after a new tap. */
    String lastTrackError;
    /** What the info dialog shows. */
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath;
    /** True from the info dialog's opening to its closing. */
    boolean showingTrackInfo;

    /**
     * Made in onCreate; the track list, the dialogs, the status line and the receiver registration
     * all go through it.
     */
    PlayerScreen screen;
    /**
     * One instance is kept so that onDestroy releases the same receiver that onCreate registered.
     */
    private final BroadcastReceiver playlistReceiver = new PlaylistReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screen = new PlayerScreen(this, this);
        // Registered before the load is started, so the manager's answer can't arrive while no one
        // listens.
        screen.listen(playlistReceiver, BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
                BROADCAST + "PLAYLIST_EXPANDED");
        startService(Audioplayer_1593944583_d8edf86d38_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver, so a late playlist broadcast can't reach a destroyed activity.
        screen.release(playlistReceiver);
        super.onDestroy();
    }

    /**
     * Sets a raw playlist and has the PlaylistManager expand it from the bundled tracks and save
     * it.
     */
    private void expandBundledTracks() {
        Audioplayer_1593944583_d8edf86d38_PlaylistManager.setCurrentPlaylist(screen.bundledPlaylist());
        // The file name and the save flag key go along, so the expanded playlist is written to
        // PLAYLIST_FILE, where a later load can find it.
        startService(screen.expandIntent(Audioplayer_1593944583_d8edf86d38_PlaylistManager.class,
                Audioplayer_1593944583_d8edf86d38_PlaylistManager.getActionPrefix(), PLAYLIST_FILE,
                EXTRA + "FILES_RES_ID", EXTRA + "TITLES_RES_ID", EXTRA + "DESCRIPTIONS_RES_ID",
                EXTRA + "TRACK_TYPES_RES_ID", EXTRA + "FILENAME", EXTRA + "SAVE_AFTER_EXPANDING"));
    }

    @Override
    public void onTrackClick(AudioItem item) {
        // Cleared first, so the state shown below is the playing title unless this load has
        // already reported an error.
        lastTrackError = null;
        // A new handler per tap captures this item.
        TrackLoader.load(this, item, new TrackLoadHandler(this, item));
        refreshState();
    }

    @Override
    public void onTrackLongClick(AudioItem item) {
        // The result handler and the time-limit task each carry this item; the failure task needs
        // none.
        screen.readTrackInfo(item, new TrackInfoHandler(this, item),
                new TrackInfoTimeLimitTask(this, item), new TrackInfoFailureTask(this));
    }

    /**
     * Plays the loaded track in place of the one playing.
     */
    void handleTrackLoaded(AudioItem item, Track track) {
        screen.play(item, track);
        // Redraws the status line so it shows the new track's title, or lastTrackError when one is
        // set.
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
        // One builder for the info text, shared by onCreateDialog and updateTrackInfo, so both
        // show the same fields.
        return screen.infoText(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog calls this only when the dialog for id isn't built yet; the activity is
        // passed in as the dismiss listener.
        return screen.createDialog(id, infoText(), this);
    }

    /**
     * The info dialog has closed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Any dismissal clears the flag, however the dialog was closed.
        showingTrackInfo = false;
    }
}
