/*
 * Turns a saved cache file back into a live map: onHandleIntent reads it with AudioCacheMap.read,
 * hands the map to AudioCacheService.registerCache under the same file name and reports the
 * outcome as a local broadcast. The result intent gets the request's file name and merge flag
 * before the read, so every outcome carries them and the receiver can act on them without keeping
 * its own state.
 */
package com.draratro.djnofinasiaremix.offline;

import android.content.Intent;
import android.util.Log;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved as FILENAME in the app's private files and registers it with
 * AudioCacheService under that name. Broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with
 * FILENAME and MERGE_AND_DELETE as they were asked.
 */
public class AudioCacheLoader extends AudioCacheFileService {
    static final String BROADCAST_LOADED = "com.draratro.djnofinasiaremix.offline.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.draratro.djnofinasiaremix.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.draratro.djnofinasiaremix.offline.AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_MERGE_AND_DELETE = "com.draratro.djnofinasiaremix.offline.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        Intent result = new Intent();
        result.putExtra(EXTRA_FILENAME, fileName);
        // The merge flag is only carried through, never acted on here; a request without it echoes
        // false.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        String action;
        try {
            // registerCache runs only when read returns a whole map; any exception skips it, so
            // nothing half read is registered.
            AudioCacheService.registerCache(fileName, AudioCacheMap.read(this, fileName));
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            // A missing file is reported apart from other failures and not logged; this catch must
            // stand before the IOException one, since FileNotFoundException is a subclass of
            // IOException.
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | JSONException e) {
            Log.w("AudioCacheLoader", "Unable to load " + fileName, e);
            action = BROADCAST_ERROR;
        }
        broadcast(action, result);
    }
}
