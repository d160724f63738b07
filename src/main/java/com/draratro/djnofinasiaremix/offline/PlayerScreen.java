/*
 * Wraps an Activity so that both player activities drive the same layout, track list, status line,
 * tag reading and dialogs through one object. The activity builds it, registers a receiver through
 * listen, and later calls release with that same receiver. Playback goes through play, which owns
 * the current Track and releases the previous one. Tag reading goes through readTrackInfo and
 * stopTrackInfo. DIALOG_TRACK_INFO is built in createDialog, updated with setInfoText and
 * discarded with removeInfoDialog.
 */
package com.draratro.djnofinasiaremix.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

/**
 * What the two player activities share: their screen (a status line over the track list, laid
 * out by ColumnGridLayoutManager), the track playing, the tag read with its time limit, and the
 * dialogs DIALOG_TRACK_INFO and DIALOG_READING.
 */
final class PlayerScreen {
    /** The dialog that shows a track's info. */
    static final int DIALOG_TRACK_INFO = 2;
    /** The dialog shown while a track's tags are read. */
    static final int DIALOG_READING = 3;
    /** How long a tag read may take before the info opens without the tags. */
    static final long TRACK_INFO_TIME_LIMIT_MILLIS = 5000;
    /** Columns on an upright screen; ColumnGridLayoutManager adds more to a wider list. */
    private static final int COLUMNS = 2;
    /** The id of the raw playlist that the bundled track arrays expand. */
    private static final String BUNDLED_PLAYLIST_ID = "bundled";

    private final Activity activity;
    private final TextView status;
    private final TrackListAdapter adapter;
    /** The track playing, or null. */
    Track track;
    private String trackTitle;
    private TrackInfoReader infoReader;
    private AlertDialog infoDialog;

    /**
     * Sets the activity's layout and lists no tracks yet.
     * @param listener gets the tapped and long-pressed tracks
     */
    PlayerScreen(Activity activity, TrackListAdapter.Listener listener) {
        this.activity = activity;
        // setContentView must come before the findViewById calls, which would otherwise find no
        // views.
        activity.setContentView(R.layout.player);
        status = activity.findViewById(R.id.status);
        RecyclerView list = activity.findViewById(R.id.tracks);
        list.setLayoutManager(new ColumnGridLayoutManager(activity, COLUMNS));
        adapter = new TrackListAdapter(listener);
        list.setAdapter(adapter);
    }

    /**
     * Registers the receiver for the PlaylistManager's local broadcasts with these actions (sent
     * in the default category).
     */
    void listen(BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);
    }

    /**
     * A raw playlist for a PlaylistManager to expand from the bundled track arrays.
     */
    Playlist bundledPlaylist() {
        return new Playlist(BUNDLED_PLAYLIST_ID, activity.getString(R.string.bundled_playlist));
    }

    /**
     * An EXPAND intent for a PlaylistManager: the bundled track arrays (files, titles,
     * descriptions, types), the file to save the playlist in and SAVE_AFTER_EXPANDING true, under
     * the manager's extra keys given in that order.
     * @param actionPrefix the manager's getActionPrefix()
     */
    Intent expandIntent(Class<?> manager, String actionPrefix, String filename, String... keys) {
        // The action is the manager's prefix plus action.EXPAND, and the explicit component sends
        // the intent to that manager class.
        Intent expand = new Intent(actionPrefix + "action.EXPAND", null, activity, manager);
        // The resource ids themselves are put as int extras, not the strings they refer to.
        int[] arrays = {R.array.track_files, R.array.track_titles, R.array.track_descriptions, R.array.track_types};
        for (int i = 0; i < arrays.length; i++) {
            expand.putExtra(keys[i], arrays[i]);
        }
        // keys must hold at least six entries: four for the arrays in the order above, keys[4] for
        // the filename and keys[5] for SAVE_AFTER_EXPANDING. Fewer entries throw
        // ArrayIndexOutOfBoundsException.
        return expand.putExtra(keys[4], filename).putExtra(keys[5], true);
    }

    void showTracks(Playlist playlist) {
        adapter.setTracks(playlist.tracks);
    }

    /**
     * Plays a loaded track in place of the one playing.
     */
    void play(AudioItem item, Track loaded) {
        // Releases the old player first, so this screen never holds two MediaPlayers at once.
        // loaded must not be null, since play() is called on it.
        if (track != null) {
            track.release();
        }
        track = loaded;
        // The title is kept so that showState can name the track whenever no error is given.
        trackTitle = item.title;
        track.play();
    }

    /**
     * Shows in the status line the error, or else the title of the track playing.
     */
    void showState(String error) {
        if (error != null) {
            status.setText(error);
        } else if (trackTitle != null) {
            status.setText(activity.getString(R.string.playing, trackTitle));
        }
    }

    /**
     * Shows DIALOG_READING and reads the track's tags; see TrackInfoReader for the three tasks.
     */
    void readTrackInfo(AudioItem item, TrackInfoCallback callback, Runnable timeLimitTask, Runnable errorTask) {
        activity.showDialog(DIALOG_READING);
        // Any earlier reader is replaced here without being stopped, and stopTrackInfo reaches
        // only the newest one.
        infoReader = new TrackInfoReader(activity, item.path, callback, timeLimitTask, errorTask);
        infoReader.start(TRACK_INFO_TIME_LIMIT_MILLIS);
    }

    /**
     * Stops the pending tag read and its time limit.
     */
    void stopTrackInfo() {
        if (infoReader != null) {
            infoReader.stop();
        }
    }

    /**
     * The text of the info dialog.
     */
    String infoText(String title, String artist, String album, String genre, String comment, String path) {
        return activity.getString(R.string.track_info_text, title, artist, album, genre, comment, path);
    }

    /**
     * Builds one of the two dialogs for the activity's onCreateDialog.
     * @param infoText the text of DIALOG_TRACK_INFO
     * @param onInfoClosed told when DIALOG_TRACK_INFO closes
     */
    Dialog createDialog(int id, String infoText, DialogInterface.OnDismissListener onInfoClosed) {
        if (id == DIALOG_TRACK_INFO) {
            infoDialog = new AlertDialog.Builder(activity).setTitle(R.string.track_info)
                    .setMessage(infoText).setPositiveButton(android.R.string.ok, null).create();
            // The listener is set on the dialog itself and is told whenever the dialog closes,
            // whether by OK or otherwise.
            infoDialog.setOnDismissListener(onInfoClosed);
            return infoDialog;
        }
        if (id == DIALOG_READING) {
            ProgressDialog reading = new ProgressDialog(activity);
            reading.setMessage(activity.getString(R.string.reading_track_info));
            return reading;
        }
        // Any other id gets null, for ids this screen does not build.
        return null;
    }

    /**
     * Puts new text into DIALOG_TRACK_INFO if it has been built.
     */
    void setInfoText(String infoText) {
        if (infoDialog != null) {
            // Needed because a dialog shown through showDialog is reused with its old message;
            // this updates the message in place.
            infoDialog.setMessage(infoText);
        }
    }

    /**
     * Drops DIALOG_TRACK_INFO, so that it is built afresh when shown next.
     */
    void removeInfoDialog() {
        // removeDialog drops the activity's cached instance. Clearing infoDialog keeps setInfoText
        // from writing to the dropped dialog.
        activity.removeDialog(DIALOG_TRACK_INFO);
        infoDialog = null;
    }

    /**
     * Frees what the screen holds when the activity goes.
     */
    void release(BroadcastReceiver receiver) {
        // The receiver must be the one given to listen. The tag read is stopped before the track
        // is released.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
        stopTrackInfo();
        if (track != null) {
            track.release();
        }
    }
}
