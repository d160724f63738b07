/*
 * load() hands a track's URI to a new MediaPlayer. It either reports an open failure at once or
 * registers a new TrackLoader as the player's prepared and error listener and starts an
 * asynchronous prepare. The loader keeps only the context and listener. The player arrives in each
 * callback and is wrapped in a Track on success or released on error.
 */
package com.draratro.djnofinasiaremix.offline;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * Prepares a MediaPlayer for a track's path without blocking the main thread and tells the
 * listener, on the main thread, how it went.
 */
public class TrackLoader implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    /**
     * Gets the prepared track, or the message and code of the error: ERROR_PLAYER or ERROR_OPEN.
     */
    public interface TrackLoadListener {
        void onTrackLoaded(Track track);

        void onLoadError(String message, int code);
    }

    /** The player reported an error. */
    static final int ERROR_PLAYER = -1;
    /** The path can't be opened. */
    static final int ERROR_OPEN = -3;

    private final Context context;
    private final TrackLoadListener listener;

    private TrackLoader(Context context, TrackLoadListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Starts preparing the item's track. A path that can't be opened is reported before this
     * returns; the prepared track or a player error comes later.
     * @param context context that resolves the path (an android.resource:// or file URI)
     * @param item the track to load
     * @param listener gets the result
     */
    static void load(Context context, AudioItem item, TrackLoadListener listener) {
        MediaPlayer player = new MediaPlayer();
        try {
            // The item's path is parsed as a URI and resolved through the given context.
            player.setDataSource(context, Uri.parse(item.path));
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            // The player is released before the error goes out, so a failed open leaves nothing to
            // free.
            player.release();
            // The listener hears of the failure on the caller's thread, before load() returns.
            listener.onLoadError(e.getMessage(), ERROR_OPEN);
            return;
        }
        TrackLoader loader = new TrackLoader(context, listener);
        player.setOnPreparedListener(loader);
        player.setOnErrorListener(loader);
        // Returns at once; onPrepared or onError follows later.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // The prepared player goes to the listener inside a Track, which then owns it.
        listener.onTrackLoaded(new Track(player));
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        player.release();
        // The message is the track_player_error string filled with the player's what and extra
        // codes.
        listener.onLoadError(context.getString(R.string.track_player_error, what, extra), ERROR_PLAYER);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call an
        // OnCompletionListener.
        return true;
    }
}
