/*
 * Declares what a bound client may ask of the audio cache: which cache file is current and merging
 * it away, starting, cancelling and deleting downloads by source URI, and reading or setting
 * single items by key. The setters share their names with AudioCacheMap's, which add a missing
 * item before changing it.
 */
package com.draratro.djnofinasiaremix.offline;

import android.app.PendingIntent;

/**
 * What bound clients of AudioCacheService can ask of it.
 */
public interface AudioCacheApi {
    /**
     * Told of every status change of a cache item.
     */
    interface StatusListener {
        /**
         * AudioCacheMap calls this outside its lock, and only when an item's status really
         * changes.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setCurrentCache(String fileName);

    void mergeAndDelete(String fileName);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean startDownload(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteItem(String fromUri);

    CacheItem getItem(String key);

    String getItemName(String key);

    String getFilePath(String key);

    boolean isCached(String key);

    boolean hasItem(String key);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemStatusAt(String key, int index, CacheItem.Status status);

    void setItemSaved(String key, boolean saved);

    void setItemSize(String key, int size);

    String getCacheDirectory();
}
