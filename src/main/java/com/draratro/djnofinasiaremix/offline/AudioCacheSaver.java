/*
 * Writes a registered cache map back to its file: onHandleIntent looks the map up with
 * AudioCacheService.getCache by the requested file name and calls its write. The file is never
 * read here, so a name with no registered map ends in ERROR and leaves the file untouched.
 */
package com.draratro.djnofinasiaremix.offline;

import android.content.Intent;
import android.util.Log;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map registered with AudioCacheService under FILENAME to that file in the app's
 * private files. Broadcasts SAVED, or ERROR when no map is registered or it can't be written,
 * each with FILENAME.
 */
public class AudioCacheSaver extends AudioCacheFileService {
    static final String BROADCAST_SAVED = "com.draratro.djnofinasiaremix.offline.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.draratro.djnofinasiaremix.offline.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called first, so startForeground follows a startForegroundService start without delay.
        startForegroundWork();
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        Intent result = new Intent();
        result.putExtra(EXTRA_FILENAME, fileName);
        // Starts as ERROR, so a missing map and a failed write both end in it.
        String action = BROADCAST_ERROR;
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        if (map != null) {
            try {
                map.write(this, fileName);
                action = BROADCAST_SAVED;
            } catch (IOException | JSONException e) {
                Log.w("AudioCacheSaver", "Unable to save " + fileName, e);
            }
        }
        // The notification is removed before the result is broadcast, on every path.
        stopForegroundWork();
        broadcast(action, result);
    }
}
