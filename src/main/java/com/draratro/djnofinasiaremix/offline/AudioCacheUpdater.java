/*
 * Records a finished download in its cache file whether or not that file's map is loaded. A map
 * registered with AudioCacheService is changed in place, so its listeners see the change;
 * otherwise the file is read into a fresh map used only for this write. Either way the whole map
 * is written back before the result is broadcast. The result always echoes KEY, and carries PATH
 * and the autoplay extras only on success.
 */
package com.draratro.djnofinasiaremix.offline;

import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;

import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download in the cache file it was started for: KEY is marked
 * downloaded and saved at PATH in the map registered under AUDIO_CACHE_FILENAME, or else in the
 * map read from that file, and the map is written to the file. Broadcasts SAVED with KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY.
 */
public class AudioCacheUpdater extends AudioCacheFileService {
    static final String ACTION_SET_DOWNLOADED = "com.draratro.djnofinasiaremix.offline.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "com.draratro.djnofinasiaremix.offline.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.draratro.djnofinasiaremix.offline.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_KEY = "com.draratro.djnofinasiaremix.offline.extra.KEY";
    static final String EXTRA_PATH = "com.draratro.djnofinasiaremix.offline.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped before the notification is started, and no broadcast is
        // sent.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        startForegroundWork();
        // The file name comes from FileDownloader's extra, not from EXTRA_FILENAME.
        String fileName = intent.getStringExtra(FileDownloader.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent result = new Intent();
        result.putExtra(EXTRA_KEY, key);
        String action = BROADCAST_ERROR;
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                // A missing file throws FileNotFoundException, an IOException, so it also ends in
                // ERROR.
                map = AudioCacheMap.read(this, fileName);
            }
            // Path and saved are set before the status, so a listener told of DOWNLOADED already
            // finds the file recorded; each setter adds the item when the map lacks it.
            map.setItemPath(key, path);
            map.setItemSaved(key, true);
            map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            // Written even when the map is the registered one, so the file matches what the
            // service holds.
            map.write(this, fileName);
            result.putExtra(EXTRA_PATH, path);
            result.putExtra(FileDownloader.EXTRA_AUTOPLAY, intent.getBooleanExtra(FileDownloader.EXTRA_AUTOPLAY, false));
            // The cast picks the Parcelable overload of putExtra; a request without an autoplay
            // intent passes on null.
            result.putExtra(FileDownloader.EXTRA_AUTOPLAY_INTENT, (Parcelable) intent.getParcelableExtra(FileDownloader.EXTRA_AUTOPLAY_INTENT));
            action = BROADCAST_SAVED;
        } catch (IOException | JSONException e) {
            Log.w("AudioCacheUpdater", "Unable to record " + key + " in " + fileName, e);
        }
        stopForegroundWork();
        broadcast(action, result);
    }
}
