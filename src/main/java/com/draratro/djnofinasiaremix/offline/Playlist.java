/*
 * Holds a playlist's metadata and tracks, and turns them to and from JSON of the form {"saved":
 * time, "playlist": {..., "tracks": [...]}}. PlaylistLoader and PlaylistExpander share the
 * PENDING, RUNNING, DONE, FAILED and CANCELLED states, moving from PENDING to RUNNING and then to
 * an outcome. Their state fields are volatile, so a cancel set from another thread is seen by the
 * working thread between buffers or items. end() and the expander's final check leave CANCELLED in
 * place once it is seen.
 */
package com.draratro.djnofinasiaremix.offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with its metadata. PlaylistLoader saves and loads one, with the time it
 * was saved, as JSON in the app's private files; PlaylistExpander builds one from the bundled
 * track arrays.
 */
public class Playlist {
    public String id;
    public String name;
    public String title;
    public String description;
    public String author;
    public String artwork;
    public String category;
    public String tags;
    public long created;
    public long modified;
    public int version;
    /**
     * Final, so code changes the list's contents but never replaces the list; the copy constructor
     * relies on addAll into it.
     */
    public final List<AudioItem> tracks = new ArrayList<AudioItem>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Copies the metadata and the track list of another playlist.
     */
    Playlist(Playlist other) {
        this(other.id, other.name);
        title = other.title;
        description = other.description;
        author = other.author;
        artwork = other.artwork;
        category = other.category;
        tags = other.tags;
        created = other.created;
        modified = other.modified;
        version = other.version;
        // Only the list is new. The AudioItem objects are shared with other, so a change to one
        // item's fields shows in both playlists.
        tracks.addAll(other.tracks);
    }

    private JSONObject toJson() throws JSONException {
        JSONArray items = new JSONArray();
        for (AudioItem item : tracks) {
            // Each track becomes an object with path, title, description and type. JSONObject.put
            // drops a key whose value is null, so fromJson reads such fields back as missing.
            items.put(new JSONObject().put("path", item.path).put("title", item.title)
                    .put("description", item.description).put("type", item.type));
        }
        return new JSONObject().put("id", id).put("name", name).put("title", title)
                .put("description", description).put("author", author).put("artwork", artwork)
                .put("category", category).put("tags", tags).put("created", created)
                .put("modified", modified).put("version", version).put("tracks", items);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        // optString with a null fallback keeps absent fields null instead of turning them into
        // empty strings.
        Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null));
        playlist.title = json.optString("title", null);
        playlist.description = json.optString("description", null);
        playlist.author = json.optString("author", null);
        playlist.artwork = json.optString("artwork", null);
        playlist.category = json.optString("category", null);
        playlist.tags = json.optString("tags", null);
        // Missing numbers read back as 0.
        playlist.created = json.optLong("created");
        playlist.modified = json.optLong("modified");
        playlist.version = json.optInt("version");
        // tracks is required. A playlist without it, or a track without path, throws
        // JSONException, which load records as FAILED.
        JSONArray items = json.getJSONArray("tracks");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            playlist.tracks.add(new AudioItem(item.getString("path"), item.optString("title", null),
                    item.optString("description", null), item.optString("type", null)));
        }
        return playlist;
    }

    /**
     * Loads or saves one playlist file. The managers set state to CANCELLED from another thread;
     * a load that sees it stops and reports isCancelled().
     */
    public static class PlaylistLoader {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        /** When the loaded or saved file was written, in milliseconds since the epoch. */
        public long savedTimeMillis;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist saved as filename in the app's private files.
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file can't be read
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts returns at once, leaving state CANCELLED and
            // playlist unchanged.
            if (!start()) {
                return;
            }
            String text;
            try {
                InputStream in = context.openFileInput(filename);
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // The cancel flag is checked after each read. A cancelled load stops reading
                    // and returns below without parsing.
                    for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                        out.write(buffer, 0, n);
                    }
                    text = out.toString("UTF-8");
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // An IO failure is both recorded as FAILED and rethrown, so the caller can tell a
                // missing file (FileNotFoundException) from other errors.
                end(State.FAILED);
                throw e;
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                // A file without saved, or with a malformed playlist, ends as FAILED with no
                // exception. If only the playlist part fails, savedTimeMillis already holds the
                // file's time while playlist keeps its old value.
                savedTimeMillis = json.getLong("saved");
                playlist = fromJson(json.getJSONObject("playlist"));
                end(State.DONE);
            } catch (JSONException e) {
                end(State.FAILED);
            }
        }

        /**
         * Writes the playlist given to the constructor as filename in the app's private files.
         */
        public void save(Context context, String filename) throws IOException {
            start();
            // The same time is written into the file and, only after the write succeeds, stored in
            // savedTimeMillis, so a failed save leaves the previous value.
            long now = System.currentTimeMillis();
            try {
                byte[] data = new JSONObject().put("saved", now).put("playlist", playlist.toJson())
                        .toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                end(State.FAILED);
                // A JSON error is wrapped, so callers handle every save failure as an IOException.
                throw new IOException(e);
            } catch (IOException e) {
                end(State.FAILED);
                throw e;
            }
            savedTimeMillis = now;
            end(State.DONE);
        }

        /**
         * The playlist last loaded or saved.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Moves to RUNNING unless cancelled first. */
        private boolean start() {
            // A cancel that arrives before the work starts takes precedence over it.
            if (isCancelled()) {
                return false;
            }
            state = State.RUNNING;
            return true;
        }

        /** Leaves a CANCELLED state as it is. */
        private void end(State result) {
            // A cancel that arrives during the work stays visible after it ends, instead of being
            // replaced by DONE or FAILED.
            if (!isCancelled()) {
                state = result;
            }
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }
    }

    /**
     * Builds a playlist with the metadata set on it and one AudioItem for each entry of the track
     * arrays. cancel() may come from another thread.
     */
    public static class PlaylistExpander extends Playlist {
        /**
         * Reuses PlaylistLoader's states; FAILED is never set here.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        public PlaylistExpander(String id, String name) {
            super(id, name);
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Returns this so that a call to getPlaylist can be chained. A cancelled expander adds
            // nothing.
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.State.RUNNING;
            // All four arrays must be at least as long as files, or the indexing throws
            // ArrayIndexOutOfBoundsException. The cancel flag is checked before each track.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
            // Tracks added before a cancel stay in the list, but getPlaylist still returns null.
            if (!isCancelled()) {
                state = PlaylistLoader.State.DONE;
            }
            return this;
        }

        /**
         * The expanded playlist, or null unless expand() ran to its end.
         */
        public Playlist getPlaylist() {
            // Returns a new Playlist copy instead of this expander, so the caller gets a plain
            // Playlist whose list is separate from the expander's.
            return state == PlaylistLoader.State.DONE ? new Playlist(this) : null;
        }

        public void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }
    }
}
