package com.draratro.djnofinasiaremix.offline;

// STUB: to be written
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public static CacheItem empty() {
        return new CacheItem();
    }
}
