/*
 * Holds the state of one cached audio entry as plain public fields. The package-private copy
 * constructor duplicates every field, and empty() returns a fresh item whose strings are empty,
 * whose status is READY and whose index is -1.
 */
package com.draratro.djnofinasiaremix.offline;

/**
 * One entry of an AudioCacheMap: the URI it is keyed by, the file it is downloaded to, and where
 * its download stands.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String key = "";
    public String name = "";
    public String path = "";
    /** True while the downloaded file is kept at path. */
    public boolean saved;
    public int size;
    public Status status = Status.READY;
    /** The position in a list that setItemStatusAt last recorded, or -1. */
    public int index = -1;

    public CacheItem() {
    }

    /**
     * Copies each of the seven fields one by one, so a field added to the class is not copied
     * unless it is also listed here.
     */
    CacheItem(CacheItem other) {
        key = other.key;
        name = other.name;
        path = other.path;
        saved = other.saved;
        size = other.size;
        status = other.status;
        index = other.index;
    }

    /**
     * An item that stands for no entry.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
