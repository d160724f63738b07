/*
 * Loads, expands and saves playlists on an IntentService worker thread, one intent at a time. Each
 * step records a PlaylistStatus both in a field and in SharedPreferences, and sends the outcome as
 * a local broadcast. LOAD reads a file through PlaylistLoader and applies an age check. EXPAND
 * builds a new playlist from the static currentPlaylist plus four string-array resources through
 * PlaylistExpander, and can then save it. SAVE writes currentPlaylist. CANCEL is acted on in
 * onStartCommand on the main thread, where it sets flags that the worker checks after loading or
 * expanding. EXPAND and SAVE depend on an earlier successful LOAD or a setCurrentPlaylist call.
 */
package com.draratro.djnofinasiaremix.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1593944580_2abd7b1a7a_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives one service instance and the static getter can reach it. A successful
     * LOAD or EXPAND replaces it, and so does setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     * Broadcast STATUS extras copy this field, not the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile, like the expander and the flag below, because onStartCommand cancels these from
     * the main thread while the worker is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing here resets it, so once CANCEL arrives it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    public Audioplayer_1593944580_2abd7b1a7a_PlaylistManager() {
        // The name passed to IntentService labels its worker thread.
        super("Audioplayer_1593944580_2abd7b1a7a_PlaylistManager");
    }

    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audioplayer_1593944580_2abd7b1a7a_PlaylistManager.class);
        intent.putExtra("com.draratro.djnofinasiaremix.offline.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent would fall back to one day.
        intent.putExtra("com.draratro.djnofinasiaremix.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancel, loader failure, staleness or I/O error. On cancel no status is set,
     * so the status stays LOADING until the caller decides.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        long now;
        Playlist playlist;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before load runs, so a slow read does not add to the measured
                // age.
                now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled()) {
                    return null;
                }
                if (this.loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // For example, with savedTimeMillis 1000 and now 5000, age is 4000, which is fresh
                // under a one-day limit. If the saved time is later than now, age is negative and
                // counts as stale.
                long age = now - this.loader.savedTimeMillis;
                // A max age of zero or less disables the staleness check
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears about the playlist before onHandleIntent broadcasts
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } else {
            playlist = null;
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        // The preference file name must match the one in saveStatus, or readers would never see
        // the written status.
        SharedPreferences preferences = context.getSharedPreferences("com.draratro.djnofinasiaremix.offline.Audioplayer_1593944580_2abd7b1a7a.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // Enum valueOf throws IllegalArgumentException if the stored string is not a
            // PlaylistStatus constant name.
            return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix() {
        // Every action and broadcast name is built from this prefix, and onHandleIntent and
        // onStartCommand match against the same strings.
        return "com.draratro.djnofinasiaremix.offline." + "Audioplayer_1593944580_2abd7b1a7a" + ".PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips the save and reaches
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // The SAVED status is written before the broadcast, so receivers that call
                // readStatus already see it.
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the stored preference in step. The field feeds broadcast extras, while
     * other components read the preference through the static helpers.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String playlistFileName) {
        Intent saved = new Intent();
        saved.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra("com.draratro.djnofinasiaremix.offline.PlaylistManager.extra.FILENAME", playlistFileName);
        this.broadcastManager.sendBroadcast(saved);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences("com.draratro.djnofinasiaremix.offline.Audioplayer_1593944580_2abd7b1a7a.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // usually follows.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(getActionPrefix() + "broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra copies the current field, so callers must call setStatus before
        // broadcastError.
        error.putExtra("com.draratro.djnofinasiaremix.offline.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            error.putExtra("com.draratro.djnofinasiaremix.offline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            error.putExtra("com.draratro.djnofinasiaremix.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(error);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here, and also as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is SAVING is left alone, so a save in progress is not marked cancelled
        // when the service is destroyed.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Resources resources;
        Playlist expandedPlaylist;
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            // LOADING is recorded before the filename is checked, so a bad request still passes
            // through LOADING on its way to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String playlistFileName = intent.getStringExtra("com.draratro.djnofinasiaremix.offline.PlaylistManager.extra.FILENAME");
            // This one-day default applies only when the extra is absent. buildLoadIntent always
            // supplies 0.
            long maxAgeMillis = intent.getLongExtra("com.draratro.djnofinasiaremix.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (playlistFileName == null || "".equals(playlistFileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFileName, null);
                return;
            }
            Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);
            // Any cancel flag wins over the result. A playlist that was read anyway is discarded
            // and reported as CANCELLED_LOADING.
            if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFileName, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent playlistLoaded = new Intent();
                    playlistLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast is sent, so receivers can fetch
                    // it right away.
                    currentPlaylist = playlist;
                    playlistLoaded.putExtra("com.draratro.djnofinasiaremix.offline.PlaylistManager.extra.FILENAME", playlistFileName);
                    playlistLoaded.putExtra("com.draratro.djnofinasiaremix.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(playlistLoaded);
                }
            } else {
                Intent playlistNotLoaded = new Intent();
                playlistNotLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                // The STATUS extra carries what loadPlaylist set, such as NOT_FOUND, STALE or
                // ERROR_LOADING.
                playlistNotLoaded.putExtra("com.draratro.djnofinasiaremix.offline.PlaylistManager.extra.STATUS", this.status.name());
                playlistNotLoaded.putExtra("com.draratro.djnofinasiaremix.offline.PlaylistManager.extra.FILENAME", playlistFileName);
                this.broadcastManager.sendBroadcast(playlistNotLoaded);
            }
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works only on whatever an earlier LOAD, EXPAND or setCurrentPlaylist left in
            // this static field.
            Playlist originalPlaylist = currentPlaylist;
            if (originalPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String originalPlaylistId = originalPlaylist.id;
            int filesResId = intent.getIntExtra("com.draratro.djnofinasiaremix.offline.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.draratro.djnofinasiaremix.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.draratro.djnofinasiaremix.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.draratro.djnofinasiaremix.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String expandedPlaylistFileName = intent.getStringExtra("com.draratro.djnofinasiaremix.offline.PlaylistManager.extra.FILENAME");
            // An empty filename turns saving off. A null filename passes this test, but
            // savePlaylist then rejects it and reports ERROR_SAVING.
            boolean save = !"".equals(expandedPlaylistFileName) && intent.getBooleanExtra("com.draratro.djnofinasiaremix.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            // The cancel check happens only before expansion starts. A cancel during expand shows
            // up later through the expander's own cancelled state.
            if (this.cancelled) {
                expandedPlaylist = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylist.id);
                return;
            } else if (originalPlaylist == null || (resources = getResources()) == null) {
                expandedPlaylist = null;
            } else {
                this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                if (this.expander != null) {
                    String[] newFiles = resources.getStringArray(filesResId);
                    String[] newTitles = resources.getStringArray(titlesResId);
                    String[] newDescriptions = resources.getStringArray(descriptionsResId);
                    String[] newTypes = resources.getStringArray(trackTypesResId);
                    // Metadata is copied from the original playlist, and the new tracks come from
                    // the four resource arrays.
                    this.expander.description = originalPlaylist.description;
                    this.expander.artwork = originalPlaylist.artwork;
                    this.expander.author = originalPlaylist.author;
                    this.expander.category = originalPlaylist.category;
                    expandedPlaylist = this.expander.expand(newFiles, newTitles, newDescriptions, newTypes).getPlaylist();
                } else {
                    expandedPlaylist = null;
                }
            }
            // The expander is null only when getResources returned null. In that case
            // expandedPlaylist is also null, which gives ERROR_EXPANDING.
            if (this.expander == null || !this.expander.isCancelled()) {
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the original playlist, before currentPlaylist is
                    // replaced with the expanded one.
                    AudioService.onPlaylistExpanded(originalPlaylist);
                    if (expandedPlaylist != null) {
                        Intent playlistExpanded = new Intent();
                        playlistExpanded.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        playlistExpanded.putExtra("com.draratro.djnofinasiaremix.offline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(playlistExpanded);
                    }
                    if (save) {
                        // After EXPANDED and its broadcast, the status moves on to SAVING and then
                        // to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, expandedPlaylistFileName);
                        return;
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originalPlaylistId);
                return;
            }
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylistId);
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // If currentPlaylist is null, savePlaylist reports ERROR_SAVING with the given
            // filename.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.draratro.djnofinasiaremix.offline.PlaylistManager.extra.FILENAME"));
        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // Cancellation is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent joins the worker queue, so
        // CANCEL takes effect while an earlier intent is still being handled.
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf leads to onDestroy, which again cancels any loader or expander that is
                // still running or pending.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
