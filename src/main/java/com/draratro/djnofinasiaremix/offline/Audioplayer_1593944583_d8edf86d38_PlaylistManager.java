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
 * IntentService that handles LOAD, EXPAND, SAVE and CANCEL one intent at a time on its worker
 * thread. Progress is written to SharedPreferences so activities can poll it through the static
 * readers. Results go out through LocalBroadcastManager, so only receivers in this process get
 * them.
 */
public class Audioplayer_1593944583_d8edf86d38_PlaylistManager extends IntentService {

    /**
     * Actions and broadcast names all begin with getActionPrefix(); keep them in step if the
     * prefix changes.
     */
    private static final String ACTION_LOAD = "com.draratro.djnofinasiaremix.offline.Audioplayer_1593944583_d8edf86d38.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.draratro.djnofinasiaremix.offline.Audioplayer_1593944583_d8edf86d38.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.draratro.djnofinasiaremix.offline.Audioplayer_1593944583_d8edf86d38.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.draratro.djnofinasiaremix.offline.Audioplayer_1593944583_d8edf86d38.PlaylistManager.action.CANCEL";

    /**
     * Extra keys use a shorter prefix than actions and broadcasts, so they do not match
     * getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.draratro.djnofinasiaremix.offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.draratro.djnofinasiaremix.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.draratro.djnofinasiaremix.offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.draratro.djnofinasiaremix.offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.draratro.djnofinasiaremix.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.draratro.djnofinasiaremix.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.draratro.djnofinasiaremix.offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.draratro.djnofinasiaremix.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.draratro.djnofinasiaremix.offline.Audioplayer_1593944583_d8edf86d38.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.draratro.djnofinasiaremix.offline.Audioplayer_1593944583_d8edf86d38.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.draratro.djnofinasiaremix.offline.Audioplayer_1593944583_d8edf86d38.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.draratro.djnofinasiaremix.offline.Audioplayer_1593944583_d8edf86d38.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.draratro.djnofinasiaremix.offline.Audioplayer_1593944583_d8edf86d38.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_STATUS = "com.draratro.djnofinasiaremix.offline.PlaylistManager.extra.STATUS";
    /**
     * Preference key under which setStatus stores the status name.
     */
    private static final String STATUS = "STATUS";

    /**
     * Preference file shared by saveStatus and readStatus; renaming it loses any stored status.
     */
    private static final String PREFS_NAME = "com.draratro.djnofinasiaremix.offline.Audioplayer_1593944583_d8edf86d38.PlaylistManager";

    /* loader/expander status, also saved to preferences for reading from outside */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /* loader that does the actual loading from file */
    private volatile Playlist.PlaylistLoader loader;

    /* expander that does the actual expansion */
    private volatile Playlist.PlaylistExpander expander;

    /* flag to cancel loader/expander without completion */
    private volatile boolean cancelled;

    /* broadcastManager for broadcasting info back to whatever is listening */
    private LocalBroadcastManager broadcastManager;

    /* to be kept and made available statically */
    private static Playlist currentPlaylist;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1593944583_d8edf86d38_PlaylistManager() {
        super("Audioplayer_1593944583_d8edf86d38_PlaylistManager");
    }

    /**
     * Static, so it outlives the service instance. LOAD and EXPAND write it; EXPAND and SAVE read
     * it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Common start of every ACTION_ and BROADCAST_ name, e.g. prefix + "broadcast.ERROR", so a
     * receiver can match on it.
     */
    public static String getActionPrefix() {
        return "com.draratro.djnofinasiaremix.offline.Audioplayer_1593944583_d8edf86d38.PlaylistManager.";
    }

    /**
     * Reads the current playlist loader/expander status from preferences.
     * @param contextWrapper the 'calling' context (activity)
     * @return the loader/expander status (PlaylistStatus)
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS)) {
            String statusName = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            // The stored name must match a PlaylistStatus constant; valueOf throws
            // IllegalArgumentException for any other name.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Tests if there is currently a playlist being loaded or expanded (according to status).
     * @param contextWrapper the 'calling' context (activity)
     * @return true if there is a loading or expanding in progress
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        // Reads the persisted value, so it reflects the last status written, even after the
        // service has stopped.
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Tests if there is currently a playlist being expanded (according to status).
     * @param contextWrapper the 'calling' context (activity)
     * @return true if there is an expanding in progress
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Tests if there is currently a playlist being saved or expanded (according to status).
     * @param contextWrapper the 'calling' context (activity)
     * @return true if there is a saving or expanding in progress
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates an intent to load a playlist from the given filename
     * @param context the context for the intent
     * @param filename the playlist filename
     * @return the intent
     */
    static Intent createLoadIntent(
            Context context,
            String filename) {

        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audioplayer_1593944583_d8edf86d38_PlaylistManager.class
                );
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check in loadPlaylist, which applies it only when maxAge > 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate()
    {
        // IntentService runs onCreate before any onHandleIntent, so broadcastManager is ready for
        // every handler.
        super.onCreate();

        // initialise broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(
                this);
    }

    /**
     * Runs on the main thread when the intent arrives, while onHandleIntent may still be busy on
     * the worker thread. That is why CANCEL is acted on here and the shared fields are volatile.
     * Once set, cancelled stays true for this service instance.
     */
    @Override
    public int onStartCommand(Intent intent, int flags,
                              int startId) {

        if (null != intent
                && ACTION_CANCEL.equals(intent.getAction())) {

            // Flag to skip loading / saving / expanding.
            cancelled = true;
            if (loader != null)
            {
                // Also flag loader to cancel if it is processing.
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null)
            {
                // Also ask expander to cancel if it is processing.
                expander.cancel();
            }
            // Nothing more to do.
            stopSelf();
        }
        // The CANCEL intent is still queued by super; onHandleIntent ignores it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {

        // Ask loader to cancel if busy but not saving.
        if (status != PlaylistStatus.SAVING) {
            // savePlaylist reuses the loader field, so a loader is left alone while status is
            // SAVING and a save can finish.
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }

        // Or tell expander to cancel.
        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Process the incoming requests.
     */

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Loading. Set status.
                setStatus(PlaylistStatus.LOADING);

                // Read intent parameters.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms (24 h) when the caller gives no extra. createLoadIntent
                // always passes 0, meaning no limit.
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // Cancellation is checked after loadPlaylist returns and wins even over a loaded
                // playlist. NOT_LOADED is sent only for a null result without cancellation.
                Playlist playlist;

                // Validate filename.
                if (null == filename  || "".equals(filename))
                {
                    // No filename.
                    // Assume nothing to load.

                    // Set loader / expander status to error.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // Send broadcast to whatever is listening.
                    broadcastError(
                            filename,
                            null);

                }
                else
                {
                    // Load the playlist.
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Check for cancel request.
                    if (cancelled
                            || (null != loader && loader.isCancelled())
                            || (null != expander && expander.isCancelled()))
                    {
                        // Set loader / expander status to cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        // Send broadcast to whatever is listening.
                        broadcastError(
                                filename,
                                null);
                    }
                    else if (null != playlist) {

                        /* report back */
                        if (null != playlist) {

                            // currentPlaylist is set before sending, so a receiver calling
                            // getCurrentPlaylist() gets this playlist.
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // must set the static variable for access
                            currentPlaylist = playlist;

                            bcastIntent.putExtra(
                                    EXTRA_FILENAME,
                                    filename);
                            bcastIntent.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    playlist.id);

                            broadcastManager.sendBroadcast( bcastIntent );
                        }
                    }
                    else
                    {
                        // The playlist could not be loaded.
                        // Send this broadcast.
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        bcastIntent.putExtra(EXTRA_STATUS, status.name());

                        bcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast( bcastIntent );

                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                // Expanding. Set status.
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding.
                // Assume previously loaded or previously created by creation activity.

                Playlist rawPlaylist = currentPlaylist;

                // EXPAND works on currentPlaylist, set by an earlier LOAD or by
                // setCurrentPlaylist; null means there is nothing to expand.
                if (rawPlaylist != null)
                {
                    // Get the expanding ID for error reporting.
                    String expandingPlaylistId = rawPlaylist.id;

                    // Read intent parameters.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // All four array ids must be supplied. The default 0 is no valid resource id,
                    // and getStringArray throws Resources.NotFoundException for it.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String rawPlaylistSaveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // An empty filename turns saving off whatever the flag says. A null filename
                    // passes here, and savePlaylist then reports ERROR_SAVING.
                    if ( ! "".equals(rawPlaylistSaveFilename) )
                    {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Stays null unless expand() runs to completion.
                    Playlist expandedPlaylist = null;

                    // Check cancelled.
                    if (cancelled) {
                        // Set loader / expander status to cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Send broadcast to whatever is listening.
                        broadcastError(
                                null,
                                rawPlaylist.id);

                        // Reported once; the checks below are for an expansion that ran.
                        return;
                    }
                    // Else check rawPlaylist available.
                    else if (null != rawPlaylist) {

                        // Get needed resources for expanding.
                        Resources resources = this.getResources();

                        // The expander is kept in a field so a CANCEL intent or onDestroy can stop
                        // it while expand() runs.
                        if (null != resources) {

                            // Resources available.

                            // Init expander.
                            expander = new Playlist.PlaylistExpander(rawPlaylist.id,
                                    rawPlaylist.name);
                            if (null != expander) {

                                // Get needed resources for expanding.
                                String[] mediaFiles = resources.getStringArray(filesResId);
                                String[] trackTitles = resources.getStringArray(titlesResId);
                                String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copy additional items from rawPlaylist to expander before expanding.
                                expander.created = rawPlaylist.created;
                                // The constructor takes only id and name, so the remaining
                                // metadata is copied onto the expander by hand.
                                expander.description = rawPlaylist.description;
                                expander.modified = rawPlaylist.modified;
                                expander.version = rawPlaylist.version;

                                // Expand and get back the expanded playlist.
                                expandedPlaylist = expander.expand(
                                        mediaFiles,
                                        trackTitles,
                                        trackDescriptions,
                                        trackTypes).getPlaylist();
                            }
                        }
                    }

                    // Cancellation wins over a returned playlist. expandingPlaylistId was captured
                    // up front so the error can still name the playlist.
                    if (null != expander && expander.isCancelled())
                    {
                        // Set loader / expander status to cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Send broadcast to whatever is listening.
                        broadcastError(
                                null,
                                expandingPlaylistId);
                    }
                    else if (null != expandedPlaylist) {
                        // Expanded.

                        // Set status.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Hand the raw playlist to the audio service.
                        AudioService.onPlaylistExpanded( rawPlaylist );

                        /* report back */
                        if (null != expandedPlaylist) {

                            // currentPlaylist switches from the raw playlist to the expanded one
                            // here; the raw one was handed to AudioService just before.
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // must set the static variable for access
                            currentPlaylist = expandedPlaylist;

                            bcastIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast( bcastIntent );
                        }

                        // Runs after the EXPANDED broadcast, so status moves EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            // Save playlist after.

                            savePlaylist(expandedPlaylist, rawPlaylistSaveFilename);

                        }
                    }
                    else
                    {
                        // If expansion failed something is wrong.

                        // Set loader / expander status to error.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        // Send broadcast to whatever is listening.
                        broadcastError(
                                null,
                                expandingPlaylistId);
                    }
                }
                else
                {
                    // No playlist to expand.

                    // Set loader / expander status to error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // Send broadcast to whatever is listening.
                    broadcastError(
                            null,
                            null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // Saving. Set status.
                setStatus(PlaylistStatus.SAVING);

                // Saving.
                // Assume previously loaded or previously created by creation activity.

                Playlist playlistToSave = currentPlaylist;

                // Read intent parameters.
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // currentPlaylist may be null; savePlaylist then reports ERROR_SAVING.
                savePlaylist(playlistToSave, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {

                // Handled in onStartCommand().
            }

        }
    }

    /**
     * Loads a playlist from file.
     * @param filename the playlist filename
     * @param maxAge the max age of a saved playlist file in milliseconds, no limit if not positive
     * @return the loaded playlist or null if nothing
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        try
        {
            // Stored in the field so onStartCommand and onDestroy can flag it CANCELLED during
            // load().
            loader = new Playlist.PlaylistLoader();
            // The clock is read before load(), so file age is measured from when loading started.
            if (loader != null)
            {
                // Initialise loader time.
                long currentTime = System.currentTimeMillis();

                // Activate loader to load from file.
                loader.load(this, filename);

                // A cancelled load returns null and leaves the status to the caller; a failed
                // one returns null with ERROR_LOADING.
                if (loader.isCancelled())
                {
                    // Was cancelled during loading.

                    // return null for no playlist.
                }
                else if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // return null for no playlist.
                }
                else
                {
                    // Check age of playlist file.
                    long fileAge = currentTime - loader.savedTimeMillis;
                    // Example: maxAge 86400000 and a file saved 25 h ago give fileAge 90000000 >
                    // maxAge, so STALE. A negative age (saved time in the future) is also STALE.
                    // maxAge <= 0 skips the check.
                    if (maxAge > 0)
                    {
                        // Max age specified.

                        // Check if file is valid.
                        if (fileAge < 0 || fileAge > maxAge)

                        {
                            // Not valid. Too old or creation time in the future.

                            // Set status.
                            setStatus(PlaylistStatus.STALE);

                            // Return null.
                            return playlist;
                        }
                    }

                    // Either no max age or valid file age.

                    // Get playlist from loader. Assume it has been loaded.
                    playlist = loader.getPlaylist(this);

                    // Set status. FRESH is set whether or not an age check ran.
                    setStatus(PlaylistStatus.FRESH);

                    // Cache loaded playlist.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        }

        catch (FileNotFoundException e)
        {
            // Set status.
            // This catch must come before IOException because FileNotFoundException is its
            // subclass; Java rejects the other order.
            setStatus(PlaylistStatus.NOT_FOUND);
        }

        catch (IOException e)
        {
            e.printStackTrace();

            // Set status.
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        // Non-null only on the FRESH path.
        return playlist;
    }

    /**
     *
     * Saves the given playlist to file.
     *
     * @param playlist the playlist to save
     * @param filename the filename to save as playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean saved = false;

        // Save playlist.
        if (null != playlist
                && null != filename
                && !"".equals(filename)) {

            // Set status.
            setStatus(PlaylistStatus.SAVING);

            // Overwrites the loader field; onDestroy's SAVING check keeps this save from being
            // cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            try
            {
                loader.save(this, filename);

                // Playlist saved. Set status.
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(
                        filename);

                saved = true;

            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // Covers a null playlist, a null or empty filename and an IOException alike; each reports
        // ERROR_SAVING with the filename.
        if ( ! saved )
        {
            // Set error status if error saving.
            setStatus(PlaylistStatus.ERROR_SAVING);

            // Send broadcast to whatever is listening.
            broadcastError(
                    filename,
                    null);

        }
    }

    /**
     * Sets loader / expander status and saves it in preferences.
     * @param status the status to save
     */
    private void setStatus(PlaylistStatus status) {

        // The field is updated first because broadcastError reads it; the preference copy is for
        // other components.
        this.status = status;
        saveStatus(STATUS, status);

    }

    /**
     * Sends 'playlist saved' message to whatever is listening
     * @param filename the file name the playlist was saved to
     */
    private void broadcastPlaylistSaved( String filename ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Filename.
        broadcastIntent.putExtra( EXTRA_FILENAME, filename );

        broadcastManager.sendBroadcast( broadcastIntent );
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously on the worker thread, so readStatus sees the new
                // value once setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Sends 'error' message to whatever is listening
     * @param filename the file name involved or null if not applicable
     * @param playlistId the playlist ID involved or null if not known
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Status.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        // Filename. Optional.
        if (null != filename) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        // Playlist ID. Optional.
        if (null != playlistId) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast( broadcastIntent );
    }
}
