/*
 * Runs offline playlist load, expand and save requests one at a time on the IntentService worker
 * thread, choosing the work by the intent action. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static isLoading, isExpanding and
 * isSavingOrExpanding checks can read progress from any context. Results go out as local
 * broadcasts, and the error and not-loaded forms carry the status name. A loaded or expanded
 * playlist becomes the static currentPlaylist, which later EXPAND and SAVE requests take as their
 * input, so a load or setCurrentPlaylist must come first. Cancellation arrives on the main thread
 * through onStartCommand and reaches the worker through the volatile cancelled flag and the loader
 * and expander fields.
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

/**
 * Service handling offline playlists.
 */
public class Audioplayer_1614441004_80269c6894_PlaylistManager extends IntentService {
    /**
     * Request actions are this prefix plus an action suffix, and broadcast actions extend it with
     * "broadcast.", so both sets share one namespace, which getActionPrefix exposes.
     */
    private static final String ACTION_PREFIX = "com.draratro.djnofinasiaremix.offline.Audioplayer_1614441004_80269c6894.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * SharedPreferences key under which putStatus stores the status name and from which readStatus
     * reads it.
     */
    private static final String STATUS = "STATUS";
    public static final String EXTRA_FILENAME = "com.draratro.djnofinasiaremix.offline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.draratro.djnofinasiaremix.offline.PlaylistManager.extra.STATUS";
    /**
     * Age limit for LOAD in milliseconds. A value of 0 or less turns the staleness check off, and
     * an absent extra means 24 hours.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.draratro.djnofinasiaremix.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.draratro.djnofinasiaremix.offline.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * This and the next three extras are resource ids of string arrays used by EXPAND. An absent
     * extra reads as 0, which Resources.getStringArray rejects with Resources.NotFoundException.
     */
    public static final String EXTRA_FILES_RES_ID = "com.draratro.djnofinasiaremix.offline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.draratro.djnofinasiaremix.offline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.draratro.djnofinasiaremix.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.draratro.djnofinasiaremix.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only for EXPAND, and only when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.draratro.djnofinasiaremix.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private LocalBroadcastManager broadcaster;
    // Variable holding current status of this service
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * It is never cleared within one service instance.
     */
    private volatile boolean cancelled;
    // Reference to the Loader in case of cancellation
    private volatile Playlist.PlaylistLoader loader;
    // Reference to the Expander in case of cancellation
    private volatile Playlist.PlaylistExpander expander;
    private static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "broadcast.";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
    /**
     * Sent for every failure or cancellation. It carries EXTRA_STATUS and, when known,
     * EXTRA_FILENAME or EXTRA_PLAYLIST_ID.
     */
    public static final String ACTION_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
    // Reference to current playlist
    private static Playlist currentPlaylist;

    public Audioplayer_1614441004_80269c6894_PlaylistManager() {
        // The name passed to IntentService becomes the name of its worker thread.
        super("Audioplayer_1614441004_80269c6894_PlaylistManager");
    }

    /**
     * Starts this service to perform action LOAD with the given parameters.
     * No maximum age is set, so a saved playlist is never treated as stale.
     *
     * @param context Context
     * @param filename Filename of serialized playlist.
     * @return Intent prepared for the {@link Context#startService(Intent)}
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1614441004_80269c6894_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 disables the age check in loadPlaylist. Without this extra, onHandleIntent
        // would fall back to a 24-hour limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Handle action Load in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Stored in the field rather than a local, so that onStartCommand and onDestroy on the
        // main thread can mark it cancelled while the load runs.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {

            try {
                // Taken before loading, so the age is measured from the moment the request
                // started.
                long timestamp = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without touching the status. onHandleIntent then
                // sees the cancellation and sets CANCELLED_LOADING.
                if (loader.isCancelled()) {
                    return playlist;
                }
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // If the saved file is older than allowed, it is reported as stale.
                if (maxAgeMilliSecs > 0) {
                    // A save time in the future also counts as stale. Example: with
                    // maxAgeMilliSecs 86,400,000 and a file saved 90,000,000 ms before timestamp,
                    // the difference exceeds the limit, so STALE is set and null returned.
                    if (timestamp - loader.savedTimeMillis < 0 ||
                            timestamp - loader.savedTimeMillis > maxAgeMilliSecs) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }
                // FRESH is set only after the playlist has been built. AudioService is told before
                // onHandleIntent makes it currentPlaylist and broadcasts it.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Get the status of this service as defined by the latest running action.
     *
     * @param contextWrapper Context of the caller.
     * @return the status of this service
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when the preferences hold no status yet, as before any action has
        // run.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preferences name and mode as putStatus; the two must match for the static checks to
        // see what the service wrote.
        SharedPreferences sp = contextWrapper.getSharedPreferences(
                "com.draratro.djnofinasiaremix.offline.Audioplayer_1614441004_80269c6894.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(STATUS)) {
                // The stored text comes from Enum.name(), so valueOf maps it back. A name that is
                // not a PlaylistStatus constant would make valueOf throw IllegalArgumentException.
                status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1614441004_80269c6894_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Handle action Save in the provided background thread with the provided
     * parameters.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename goes straight to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Save the playlist to a file with the provided filename
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, which is why onDestroy leaves the loader alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Returning here keeps the success path from falling through to the error status
                // below.
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid arguments or an IOException during save. The error broadcast reports
        // ERROR_SAVING because the status is set first.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The volatile field serves broadcasts from this instance, while the committed preference
        // serves readStatus callers elsewhere.
        status = newStatus;
        putStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences(
                "com.draratro.djnofinasiaremix.offline.Audioplayer_1614441004_80269c6894.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes to storage before returning, so the new status is persisted by the
                // time setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field, so callers must call setStatus before broadcastError for the right
        // cause to be reported.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Check if this service is expanding a new playlist
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Check if this service is loading or expanding a new playlist
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Both LOADING and EXPANDING count, so this is also true during an expand.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Check if this service is saving or expanding a new playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because broadcasts are sent from onHandleIntent, which only runs after
        // onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any active loader or expander
        if (status != PlaylistStatus.SAVING) {
            // A running save is not cancelled
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                // Cancels by setting the loader state directly. The running-or-pending check
                // leaves a finished loader's state untouched.
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        // Unlike the loader, the expander is cancelled whatever the current status is.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check, so status readers see work in
                // progress at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default of 24 × 3600 × 1000 = 86,400,000 ms, used only when the sender omits the
                // extra. createLoadIntent always sets 0.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Checked after loadPlaylist returns, because a cancel from the main thread
                    // can land at any point during the load. It overrides whatever status the load
                    // left.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        // Broadcast the loaded playlist
                        if (playlist != null) {
                            Intent loadIntent = new Intent();
                            loadIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set as the shared playlist before the broadcast, so receivers
                            // calling getCurrentPlaylist get this one.
                            currentPlaylist = playlist;
                            loadIntent.putExtra(EXTRA_FILENAME, filename);
                            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadIntent);
                        }
                    } else {
                        // Broadcast that the playlist was not loaded
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Normally STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist,
                        // telling receivers why nothing was loaded.
                        loadIntent.putExtra(EXTRA_STATUS, status.name());
                        loadIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(loadIntent);
                    }
                } else {
                    // A null or empty filename fails at once, without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works from the playlist left by an earlier LOAD, EXPAND or setCurrentPlaylist.
                // With none, the request fails with ERROR_EXPANDING and no id.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String id = sourcePlaylist.id;
                    final int audioTracksResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes the empty-string test; in that case
                    // savePlaylist later reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    // Checked before any resource work, so an earlier CANCEL stops the expansion
                    // before it starts.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        // Expand the playlist from the current one
                        if (sourcePlaylist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // Assigned to the field before expanding, so a CANCEL handled in
                                // onStartCommand can reach it.
                                expander = new Playlist.PlaylistExpander(
                                        sourcePlaylist.id, sourcePlaylist.name);
                                if (expander != null) {
                                    final String[] audioTracksStr = res.getStringArray(audioTracksResId);
                                    final String[] titlesStr = res.getStringArray(titlesResId);
                                    final String[] descriptionsStr = res.getStringArray(descriptionsResId);
                                    final String[] trackTypesStr = res.getStringArray(trackTypesResId);
                                    // The expander gets the source's id and name plus its title,
                                    // author, description and tags. The track data comes from the
                                    // four resource arrays.
                                    expander.title = sourcePlaylist.title;
                                    expander.author = sourcePlaylist.author;
                                    expander.description = sourcePlaylist.description;
                                    expander.tags = sourcePlaylist.tags;
                                    newPlaylist = expander.expand(audioTracksStr, titlesStr, descriptionsStr, trackTypesStr).getPlaylist();
                                }
                            }
                        }
                    }
                    // A cancel that arrived during expansion ends as CANCELLED_EXPANDING, even if
                    // a playlist was produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist; the expanded one replaces
                        // currentPlaylist just after.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        // Broadcast the expanded playlist
                        if (newPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        // Save the expanded version to disk if so requested
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // Reached when the resources or the expander yielded no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when this intent is handled, which is the
                // result of the latest load or expand handled before it.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so CANCEL takes effect while
            // onHandleIntent is still busy with an earlier request instead of waiting its turn.
            if (ACTION_CANCEL.equals(action)) {
                // Set the cancellation flag first
                cancelled = true;
                // Cancel the current playlist loading or expanding operation
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which again cancels any loader or expander that is
                // still running or pending.
                stopSelf();
            }
        }
        // The super call queues every intent, CANCEL included, and onHandleIntent then does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
