/*
 * Keeps the cache items in a LinkedHashMap in insertion order, so iteration goes from oldest to
 * newest and trimToCapacity pushes out from the front. Every setter goes through obtain, which
 * adds a missing item and then trims, so any write can evict another item and queue its saved file
 * for deletion. read and write turn the map into JSON in the app's private files, each holding the
 * class lock around the file itself, so within the process one thread never reads a file that
 * another is half way through writing. Listeners are plain fields, read once into a local before
 * each call.
 */
package com.draratro.djnofinasiaremix.offline;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The cache items by key (the URI they are downloaded from), oldest first, at most capacity of
 * them. Adding an item past the capacity pushes out the oldest one and deletes its saved file.
 * The service, the loader, the saver and the updater use one map from different threads, so every
 * access locks it; the listeners are called outside the lock.
 */
public class AudioCacheMap {
    /**
     * Told, once the background delete of a pushed-out item's file ends, whether the file went.
     */
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /** Stands for no map at all; it holds nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The folder under the shared Music folder that downloads go to. */
    private static final String DIRECTORY_NAME = "djnofinasiaremix";

    /**
     * Null means status changes go unreported; a map from read starts with it null.
     */
    public AudioCacheApi.StatusListener statusListener;
    public DeleteListener deleteListener;

    /**
     * Fixed for the map's life; read takes it from the file.
     */
    private final int capacity;
    /**
     * Insertion order, the LinkedHashMap default: get, and a put over an existing key, leave an
     * item's place as it is, so an item's age is the time its key was first added.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Takes in copies of all items of other, which replace items of this map with the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copies are taken under other's lock and put in under this one, so the two locks are
        // never held together and two maps merging into each other can't deadlock; the copies also
        // keep the maps from sharing mutable items.
        List<CacheItem> copies = new ArrayList<CacheItem>();
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                copies.add(new CacheItem(item));
            }
        }
        synchronized (this) {
            for (CacheItem item : copies) {
                // A key already here keeps its old place, now holding the copied item; new keys go
                // to the end. E.g. this map A,B merged with other B,C gives A,B,C with other's B.
                items.put(item.key, item);
            }
            // Runs once after all puts, so with capacity 2 the example above drops A, and deletes
            // A's file if it was saved.
            trimToCapacity();
        }
    }

    /**
     * True when the item has a downloaded file recorded; whether the file still exists is not
     * checked.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.saved;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy of the item, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The copy lets callers read its fields without the lock and keeps their changes out of
        // the map.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized String getItemName(String key) {
        CacheItem item = items.get(key);
        // A missing item gives an empty string.
        return item != null ? item.name : "";
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    /**
     * Null when there is no such item.
     */
    public synchronized CacheItem.Status getItemStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : null;
    }

    /**
     * Like every setter here, this adds the item when it is missing. A new status is reported to
     * statusListener.
     */
    public void setItemStatus(String key, CacheItem.Status status) {
        boolean changed;
        // changed is worked out under the lock and the listener called after it is released, so
        // the listener may call back into this map; setting the same status twice reports it once.
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.status != status;
            item.status = status;
        }
        // Read once into a local, so the field changing between the check and the call can't leave
        // a null to be called.
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Also records the item's position in a list.
     */
    public void setItemStatusAt(String key, int index, CacheItem.Status status) {
        synchronized (this) {
            // The index is set in its own locked block and the status afterwards by setItemStatus,
            // so another thread can briefly see the new index with the old status.
            obtain(key).index = index;
        }
        setItemStatus(key, status);
    }

    public synchronized void setItemSaved(String key, boolean saved) {
        // isCached reads this flag, and trimToCapacity deletes an evicted item's file only when it
        // is set.
        obtain(key).saved = saved;
    }

    public synchronized void setItemSize(String key, int size) {
        obtain(key).size = size;
    }

    public synchronized void setItemPath(String key, String path) {
        obtain(key).path = path;
    }

    /**
     * The app's folder under the shared Music folder. It needs no Context, so a map can be made
     * before its service has one.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), DIRECTORY_NAME).getAbsolutePath();
    }

    /**
     * A file in getDirectory() named after the URI: the hash of the whole URI, so two URIs ending
     * in the same name get different files, then the URI's last path segment.
     */
    public String generatePath(String uri) {
        // A URI whose last segment is my%20song.mp3 gets a file named <hex hash>-my_song.mp3; the
        // same URI always maps to the same path, and toHexString prints a negative hash as its
        // unsigned digits, never with a minus sign.
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "-" + nameOf(uri)).getAbsolutePath();
    }

    /**
     * The last path segment of the URI, with every character that is not safe in a file name
     * replaced by '_'.
     */
    private static String nameOf(String uri) {
        // getLastPathSegment decodes the segment, so my%20song.mp3 comes back as my song.mp3
        // before the space is replaced.
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            // A URI naming only a host has no path segment, so it gets the name audio.
            return "audio";
        }
        // Letters, digits, dot, underscore and hyphen stay; every other character, non-ASCII
        // letters included, becomes one '_' each.
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Callers hold this map's lock. A new item gets only its key and name here; its other fields
     * keep what CacheItem's constructor gives them.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.key = key;
            item.name = nameOf(key);
            items.put(key, item);
            // The new item is the newest, so the trim evicts older items first and removes this
            // one only when capacity is 0.
            trimToCapacity();
        }
        return item;
    }

    /**
     * Pushes out the oldest items past the capacity. Each saved file is deleted off the main
     * thread, and the result goes to the deleteListener set at that time.
     */
    private void trimToCapacity() {
        Iterator<CacheItem> iterator = items.values().iterator();
        // With capacity 2 and items A,B,C, the loop removes A and stops at size 2.
        while (items.size() > capacity && iterator.hasNext()) {
            final CacheItem item = iterator.next();
            // Removing through the iterator is what lets entries be dropped inside this loop
            // without a ConcurrentModificationException.
            iterator.remove();
            // Items never marked saved, or with no path, have no file to delete.
            if (item.saved && item.path.length() > 0) {
                // item is final, so the callback, which runs later, still reports the evicted
                // item's key and path.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean deleted) {
                        DeleteListener listener = deleteListener;
                        if (listener != null) {
                            listener.onDeleteResult(item.key, item.path, deleted);
                        }
                    }
                }).execute(item.path);
            }
        }
    }

    /**
     * Reads a map written by write from the app's private files.
     * @throws java.io.FileNotFoundException when there is no such file
     * @throws IOException when the file can't be read
     * @throws JSONException when it holds no map
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        String text;
        // The class lock, shared with write, covers only the file access; parsing follows outside
        // it.
        synchronized (AudioCacheMap.class) {
            InputStream in = context.openFileInput(fileName);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                // write encodes UTF-8, so decoding as UTF-8 here matches it.
                text = out.toString("UTF-8");
            } finally {
                in.close();
            }
        }
        JSONObject json = new JSONObject(text);
        // The new map has no delete listener and no status listener until whoever holds it sets
        // them.
        AudioCacheMap map = new AudioCacheMap(json.getInt("capacity"), null);
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.key = object.getString("key");
            item.name = object.getString("name");
            item.path = object.getString("path");
            item.saved = object.getBoolean("saved");
            item.size = object.getInt("size");
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            item.index = object.getInt("index");
            // Items go straight into items, not through obtain, so no trimming happens: a file
            // holding more items than its capacity loads whole, and the order in the file becomes
            // the age order.
            map.items.put(item.key, item);
        }
        return map;
    }

    /**
     * Writes the map as JSON to the app's private files, replacing the file.
     */
    void write(Context context, String fileName) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // Only the snapshot into JSON objects holds this map's lock; encoding and the file write
        // happen after it is released.
        synchronized (this) {
            for (CacheItem item : items.values()) {
                array.put(new JSONObject().put("key", item.key).put("name", item.name)
                        .put("path", item.path).put("saved", item.saved).put("size", item.size)
                        .put("status", item.status.name()).put("index", item.index));
            }
        }
        byte[] bytes = new JSONObject().put("capacity", capacity).put("items", array).toString().getBytes("UTF-8");
        synchronized (AudioCacheMap.class) {
            // MODE_PRIVATE replaces any earlier content of the file instead of appending to it.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
        }
    }
}
