package com.draratro.djnofinasiaremix.offline;

// STUB: to be written
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheApi.StatusListener statusListener;
    public DeleteListener deleteListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void mergeFrom(AudioCacheMap other) { }
    public boolean isCached(String key) { return false; }
    public boolean hasItem(String key) { return false; }
    public CacheItem getItem(String key) { return CacheItem.empty(); }
    public String getItemName(String key) { return ""; }
    public String getFilePath(String key) { return ""; }
    public CacheItem.Status getItemStatus(String key) { return null; }
    public void setItemStatus(String key, CacheItem.Status status) { }
    public void setItemStatusAt(String key, int index, CacheItem.Status status) { }
    public void setItemSaved(String key, boolean saved) { }
    public void setItemSize(String key, int size) { }
    public void setItemPath(String key, String path) { }
    public String getDirectory() { return ""; }
    public String generatePath(String uri) { return ""; }
}
