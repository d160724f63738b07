/*
 * Runs one tag read per instance. start() posts the time-limit task and launches doInBackground,
 * which opens the path with MediaMetadataRetriever and builds the result. onPostExecute then
 * clears the time limit and sends the result to the callback or runs the error task. The
 * unreadable flag is the only state passed from the background thread to that answer.
 */
package com.draratro.djnofinasiaremix.offline;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Reads a track's artist, album and genre tags with MediaMetadataRetriever on a background
 * thread and answers on the main thread: the callback gets a TrackInfo ("" for a missing tag),
 * or null when the track has none of these tags; the error task runs when the track can't be
 * read. A time-limit task runs instead when no answer has come within the time limit; stop()
 * drops whatever is pending.
 */
final class TrackInfoReader extends AsyncTask<Void, Void, TrackInfo> {
    private final Context context;
    private final String path;
    private final TrackInfoCallback callback;
    private final Runnable timeLimitTask;
    private final Runnable errorTask;
    /**
     * Bound to the main looper, so the time-limit task runs on the main thread whichever thread
     * calls start().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Set on the background thread; AsyncTask makes it visible to onPostExecute. */
    private boolean unreadable;

    TrackInfoReader(Context context, String path, TrackInfoCallback callback, Runnable timeLimitTask,
                    Runnable errorTask) {
        // Keeps the application context, so a read that outlives its screen holds no activity.
        this.context = context.getApplicationContext();
        this.path = path;
        this.callback = callback;
        this.timeLimitTask = timeLimitTask;
        this.errorTask = errorTask;
    }

    /**
     * Starts the read and its time limit.
     */
    void start(long timeLimitMillis) {
        handler.postDelayed(timeLimitTask, timeLimitMillis);
        // An AsyncTask runs once, so a second start() on the same reader throws
        // IllegalStateException; each read needs a new reader.
        execute();
    }

    /**
     * Stops the read and its time limit: neither the callback nor a task runs after this.
     */
    void stop() {
        handler.removeCallbacks(timeLimitTask);
        // cancel(false) lets a running read finish, but a cancelled AsyncTask answers through
        // onCancelled instead of onPostExecute, so neither the callback nor the error task runs.
        cancel(false);
    }

    @Override
    protected TrackInfo doInBackground(Void... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A path that can't be opened throws IllegalArgumentException or SecurityException,
            // and both end in the catch below.
            retriever.setDataSource(context, Uri.parse(path));
            String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
            // Only a track with all three tags empty answers null; a track with just a genre such
            // as "Rock" gives TrackInfo("", "", "Rock").
            if (artist.isEmpty() && album.isEmpty() && genre.isEmpty()) {
                return null;
            }
            return new TrackInfo(artist, album, genre);
        } catch (IllegalArgumentException | SecurityException e) {
            // Marks the failure, because null alone would look like a track without tags.
            unreadable = true;
            return null;
        } finally {
            try {
                // Runs on every path out of the try, including the early null return and the
                // catch.
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }

    /**
     * The tag's value, or "" when the track lacks it.
     */
    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Cleared first so the time-limit task can't fire after the answer is in.
        handler.removeCallbacks(timeLimitTask);
        // The flag tells an unreadable track (error task) from one with no tags (the callback gets
        // null).
        if (unreadable) {
            errorTask.run();
        } else {
            callback.onTrackInfo(trackInfo);
        }
    }
}
