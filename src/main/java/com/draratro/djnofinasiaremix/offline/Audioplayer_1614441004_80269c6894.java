/*
 * Runs the same playlist flow as the other player, but takes its action and extra names from its
 * PlaylistManager's constants instead of building them from a prefix. onCreate listens for LOADED,
 * NOT_LOADED and EXPANDED before starting a load; a NOT_LOADED answer sets the bundled playlist
 * and asks for an expand-and-save, and the others list the current playlist. Taps go to
 * TrackLoader with a TrackLoadListenerAdapter, and long presses to screen.readTrackInfo with
 * TrackInfoCallbackAdapter, ShowTrackInfoTask and TrackInfoErrorTask. The static helpers take the
 * player as an argument and work only on its screen and its info fields.
 */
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
public class Audioplayer_1614441004_80269c6894 extends Activity
        implements TrackListAdapter.Listener, DialogInterface.OnDismissListener {
    /** The file the PlaylistManager keeps the playlist in. */
    private static final String PLAYLIST_FILE = "Audioplayer_1614441004_80269c6894.playlist";

    /**
     * Expands the bundled tracks when no playlist is saved, else lists the playlist.
     */
    final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the three registered actions arrive here, so anything but NOT_LOADED means a
            // playlist is ready to list.
            if (Audioplayer_1614441004_80269c6894_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandBundledTracks();
            } else {
                screen.showTracks(Audioplayer_1614441004_80269c6894_PlaylistManager.getCurrentPlaylist());
            }
        }
    }

    /** The message of the last track that could not be loaded; null after a new tap. */
    String lastError;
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
        // Registered before the load is started, so the manager's answer can't arrive while no one
        // listens.
        screen.listen(playlistReceiver, Audioplayer_1614441004_80269c6894_PlaylistManager.ACTION_PLAYLIST_LOADED,
                Audioplayer_1614441004_80269c6894_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED,
                Audioplayer_1614441004_80269c6894_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        startService(Audioplayer_1614441004_80269c6894_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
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
        Audioplayer_1614441004_80269c6894_PlaylistManager.setCurrentPlaylist(screen.bundledPlaylist());
        // Using the manager's own constants for the keys keeps this request in step with what the
        // manager reads.
        startService(screen.expandIntent(Audioplayer_1614441004_80269c6894_PlaylistManager.class,
                Audioplayer_1614441004_80269c6894_PlaylistManager.getActionPrefix(), PLAYLIST_FILE,
                Audioplayer_1614441004_80269c6894_PlaylistManager.EXTRA_FILES_RES_ID,
                Audioplayer_1614441004_80269c6894_PlaylistManager.EXTRA_TITLES_RES_ID,
                Audioplayer_1614441004_80269c6894_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                Audioplayer_1614441004_80269c6894_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                Audioplayer_1614441004_80269c6894_PlaylistManager.EXTRA_FILENAME,
                Audioplayer_1614441004_80269c6894_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING));
    }

    @Override
    public void onTrackClick(AudioItem item) {
        // Cleared first, so the state shown below is the playing title unless this load has
        // already reported an error.
        lastError = null;
        TrackLoader.load(this, item, new TrackLoadListenerAdapter(this, item));
        screen.showState(lastError);
    }

    @Override
    public void onTrackLongClick(AudioItem item) {
        // The result callback and the time-limit task each carry this item; the error task needs
        // none.
        screen.readTrackInfo(item, new TrackInfoCallbackAdapter(this, item), new ShowTrackInfoTask(this, item),
                new TrackInfoErrorTask(this));
    }

    /**
     * Plays the loaded track in place of the one playing and shows its title.
     */
    void handleTrackLoaded(AudioItem item, Track track) {
        screen.play(item, track);
        // lastError is passed as it stands, so an error recorded earlier stays on the status line
        // in place of the title.
        screen.showState(lastError);
    }

    /**
     * Stops the pending tag read and its time limit.
     */
    static void resetTrackInfoState(Audioplayer_1614441004_80269c6894 player) {
        player.screen.stopTrackInfo();
    }

    /**
     * Drops a stale info dialog, so that showing it builds it from the info fields.
     */
    static void prepareTrackInfoDialog(Audioplayer_1614441004_80269c6894 player) {
        // Meant to run before the info fields change, so the next showDialog goes through
        // onCreateDialog and reads them.
        player.screen.removeInfoDialog();
    }

    /**
     * Puts the info fields into the info dialog.
     */
    static void refreshTrackInfoDisplay(Audioplayer_1614441004_80269c6894 player) {
        // Builds the text from the player's current fields, so they must be set before this is
        // called.
        player.screen.setInfoText(player.screen.infoText(player.infoTitle, player.infoArtist, player.infoAlbum,
                player.infoGenre, player.infoComment, player.infoPath));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog calls this only when the dialog for id isn't built yet; the activity is
        // passed in as the dismiss listener.
        return screen.createDialog(id, screen.infoText(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment,
                infoPath), this);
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
