/*
 * Keeps an in-memory map of audio items for the current cache file and runs downloads, cache-file
 * saves, loads and updates by starting separate worker services with intents. Requests come in two
 * ways: as onStartCommand actions, or as direct AudioCacheApi calls through the binder from
 * onBind. The four inner receivers handle the workers' local result broadcasts, update item status
 * and send AudioCache.broadcast events of their own. The code shares several pieces of state:
 * cacheMap and currentFileName, the static cacheRegistry of maps by file name, and the
 * savingFileName, loadingFileName and queuedFileName guards. It also shares pendingUrls and
 * foregroundCount, which keep the foreground notification up while downloads are outstanding. When
 * the last download ends, and on destroy, changed items are saved.
 */
package com.draratro.djnofinasiaremix.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients and onStartCommand actions reach the same methods. Every call works on whichever
 * map cacheMap points to at that moment, so a call made after setCurrentCache touches the new
 * file's items.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Null until onCreate runs. It is used both to register the four receivers and to send every
     * AudioCache.broadcast event, so onCreate sets it before anything else.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Static, so maps registered here outlive one service instance within the process. It is
     * created lazily by registerCache and read by getCache. ConcurrentHashMap rejects null keys
     * and values, which is why registerCache drops empty names and turns a null cache into a
     * removal.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Each receiver is created and registered once in onCreate, guarded by its null check, and is
     * unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Empty means no cache file has been chosen yet; setCurrentCache treats that case as adopting
     * the items collected so far. SAVE_CACHE and LOAD_CACHE use it when no FILENAME extra is
     * given. It is also sent with each download, so result broadcasts can be matched to the file
     * they were started for.
     */
    private String currentFileName = "";
    /**
     * File whose save is running, or empty. startSaving refuses a second save of the same name,
     * and the saver receiver acts only on results whose FILENAME equals it.
     */
    private String savingFileName;
    /**
     * File whose load is running, or empty. loadCache refuses a second load of the same name, and
     * most loader results are matched against it before they are acted on.
     */
    private String loadingFileName;
    /**
     * Only ever reset to empty in this class. loadCache clears it when it starts that file, and
     * each save result calls loadCache on it when it is non-empty.
     */
    private String queuedFileName = "";

    /**
     * Set to the current time on each item status change and after a load or merge. It is compared
     * with lastSaveTime, which SAVED sets to the start time of that save. Example: a change at
     * 1000 and a save started at 1200 give 1000 > 1200 false, so nothing is unsaved. A change at
     * 1300 during that save gives 1300 > 1200, so it stays unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /** When the save in progress was started; SAVED makes it lastSaveTime. */
    private long saveStartTime;

    /**
     * Fetched in onCreate. It creates the channel on Android O and later. PROGRESS updates are
     * posted under the same id that startForeground uses, so they replace the foreground
     * notification instead of adding another one.
     */
    private NotificationManager notificationManager;
    /**
     * Built once and reused. setContentText and setProgress change this single builder, so each
     * download and progress update edits the same notification state.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Optional. statusListener forwards to it after sending its broadcast; while it is null,
     * status changes are only broadcast.
     */
    private AudioCacheApi.StatusListener externalListener;

    /**
     * This one instance is given to each map created here and reattached when a map is switched to
     * or merged. Delete outcomes from any of those maps therefore become DELETED or ERROR
     * broadcasts. onDestroy detaches it again.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                // The resource string is formatted with the path, so the error text names the file
                // that could not be removed.
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created at construction, so a call that arrives before onCreate still has a map.
     * deleteListener is declared above and is already set here. statusListener is declared below
     * and is still null at this point, so onCreate attaches it instead.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    /**
     * onDestroy compares maps by identity against this single instance to find the maps this
     * service is still attached to.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            // Stamping the time here makes hasUnsavedChanges true after any status change, so the
            // next saveIfChanged writes the file.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.draratro.djnofinasiaremix.offline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent by enum name with the item key under FILE. Receivers must turn
            // the name back into CacheItem.Status themselves.
            intent.putExtra("com.draratro.djnofinasiaremix.offline.extra.STATUS", status.name());
            intent.putExtra("com.draratro.djnofinasiaremix.offline.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Capacity passed to every AudioCacheMap this class creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Counts showForeground calls not yet matched by a finished, cancelled or failed download.
     * Example: two downloads make it 2. The first DOWNLOADED drops it to 1 and the notification
     * stays. The second drops it to 0, which saves changes and removes the notification. Each
     * decrement clamps the value at 0.
     */
    private int foregroundCount;

    /**
     * URIs handed to FileDownloader, or reported as DOWNLOADING, that have not ended yet. download
     * returns true at once for them. When the set becomes empty it is set back to null, so null
     * and empty mean the same here.
     */
    private Set<String> pendingUrls;

    /**
     * Each call adds one to the count, even though startForeground with the same id only replaces
     * the one notification. The count, not the notification, decides when the foreground ends.
     */
    private void showForeground(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later. The title, icon
     * and ongoing flag are set once; only the text and progress change afterwards.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A null or empty name is ignored. A null cache removes the entry, so registerCache("a", null)
     * forgets the map for "a". Registering again under the same name replaces the previous map.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheRegistry != null) {
            if (cache != null) {
                cacheRegistry.put(fileName, cache);
            } else {
                cacheRegistry.remove(fileName);
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(fileName);
        } else {
            return null;
        }
    }

    /**
     * Writes the flag "notfound_" + fileName into the private "AudioCacheService" preferences.
     * mergeAndDelete reads the same key and returns early, so a flagged file is not requested for
     * merging again. apply() writes in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }

    /**
     * The order matters: broadcastManager must exist before the receivers register on it, and the
     * channel must exist before the first foreground notification is posted on Android O and
     * later.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkStatus.init(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is low importance, hidden on the lock screen, and has no badge, lights or
        // vibration, so the download notification stays quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map, or the AudioCacheMap.EMPTY one, is replaced so that status changes have a
        // real map to attach to.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }
        // Attached here because statusListener was still null when the field initializer built
        // cacheMap.
        cacheMap.statusListener = statusListener;

        // This receiver listens for the five FileDownloader outcomes that download and
        // cancelDownload lead to. All of them are handled in FileDownloaderReceiver.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.draratro.djnofinasiaremix.offline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.draratro.djnofinasiaremix.offline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.draratro.djnofinasiaremix.offline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.draratro.djnofinasiaremix.offline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.draratro.djnofinasiaremix.offline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.draratro.djnofinasiaremix.offline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.draratro.djnofinasiaremix.offline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.draratro.djnofinasiaremix.offline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starting from empty means startSaving's comparison with savingFileName never
                // blocks a first save.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.draratro.djnofinasiaremix.offline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.draratro.djnofinasiaremix.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.draratro.djnofinasiaremix.offline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.draratro.djnofinasiaremix.offline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Starting from empty means loadCache's comparison with loadingFileName never
                // blocks a first load.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.draratro.djnofinasiaremix.offline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.draratro.djnofinasiaremix.offline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.draratro.djnofinasiaremix.offline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Each bind gets a new LocalBinder around this same instance, so clients call AudioCacheApi
     * methods directly on the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheApi>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again, instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Receivers are unregistered first, so no worker result can change state during teardown.
     * After that, pending changes are saved, and only then are the listeners detached and the map
     * dropped.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFileName is reset before saveIfChanged, so a save still running for the
            // current file does not block this final save of the same name.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This runs while cacheMap and currentFileName are still set. startSaving registers the
        // map under the file name before the map is dropped below.
        saveIfChanged();

        // The map may stay reachable through the static registry, so its listeners are cleared to
        // stop it from calling into this destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // Maps switched away from are registered too, and still hold this service's listeners.
        if (cacheRegistry != null) {
            // Only maps whose statusListener is this instance's are cleared; maps attached to
            // another service instance keep theirs.
            for (AudioCacheMap cache : cacheRegistry.values()) {
                if (cache.statusListener == statusListener) {
                    cache.statusListener = null;
                    cache.deleteListener = null;
                }
            }
        }
        // With cacheMap null, every AudioCacheApi method here falls back to its empty default or
        // does nothing.
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM only bring the service up.
     * START_NOT_STICKY means the system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.draratro.djnofinasiaremix.offline.AudioCache.action.START")) {
        } else if (action.equals("com.draratro.djnofinasiaremix.offline.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.draratro.djnofinasiaremix.offline.extra.FILENAME");
            // An empty FILENAME falls back to currentFileName. If both are empty, startSaving
            // ignores the request.
            if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED false the file is saved unconditionally. With it true, the file
            // is saved only when a change is newer than the last save start.
            if (!intent.getBooleanExtra("com.draratro.djnofinasiaremix.offline.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.draratro.djnofinasiaremix.offline.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.draratro.djnofinasiaremix.offline.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            // loadCache ignores an empty name or a file that is already loading.
            loadCache(fileName);
        } else if (action.equals("com.draratro.djnofinasiaremix.offline.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.draratro.djnofinasiaremix.offline.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.draratro.djnofinasiaremix.offline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.draratro.djnofinasiaremix.offline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.draratro.djnofinasiaremix.offline.extra.AUTOPLAY", false);
            // The PendingIntent is passed through to FileDownloader and fired by the DOWNLOADED
            // handler when AUTOPLAY is set.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.draratro.djnofinasiaremix.offline.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.draratro.djnofinasiaremix.offline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.draratro.djnofinasiaremix.offline.extra.FROM_URI");
            deleteItem(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Makes the map registered for fileName current. If none is registered, a new empty map is
     * created, registered and loaded, and the loader's LOADED result later calls this method again
     * with autoMerge true.
     */
    private void switchCache(String fileName, boolean autoMerge) {
        AudioCacheMap previousCache = cacheMap;
        AudioCacheMap cache = getCache(fileName);
        // The placeholder collects any items set while the load runs.
        if (cache == null) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            cacheMap.statusListener = statusListener;
            registerCache(fileName, cacheMap);
            loadCache(fileName);
        } else {
            // Listeners are moved onto the registered map so its changes and deletes reach this
            // service.
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            // Items are merged only when the registered map differs from the current one. For
            // example, when the loader registered its own map, the placeholder's items are copied
            // into it.
            if (autoMerge && previousCache != null && cache != previousCache) {
                cache.mergeFrom(previousCache);
            }
            cacheMap = cache;
        }
        // The name is set last. loadCache above does not read currentFileName, and its LOADED
        // result arrives later, when the name already matches.
        currentFileName = fileName;
    }

    /**
     * Switching works in three cases. With no current file, it adopts the items collected so far
     * by merging them into the new map. With another file current, it registers and saves that
     * file first, then switches without merging. With cacheMap null, it switches directly.
     */
    public final void setCurrentCache(String fileName) {
        // An empty name leaves everything unchanged.
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                // Avoid setting the same cache
                if (fileName.equals(currentFileName)) {
                    return;
                }
                // Without a current cache, take over the items collected so far
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }
                // Save the current cache
                registerCache(currentFileName, cacheMap);
                // The save runs asynchronously, so switchCache below changes cacheMap while
                // AudioCacheSaver works from the map registered under the old name.
                saveCache(currentFileName);
            }
            // autoMerge is false here, so the old file's items stay only in its own map.
            switchCache(fileName, false);
        }
    }

    /**
     * Asks AudioCacheLoader to load fileName with MERGE_AND_DELETE. The LOADED branch of
     * AudioCacheLoaderReceiver then merges it into the current map and deletes the file. A file
     * already flagged not found, or the current file itself, is skipped.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0) {
            boolean notfound = false;
            if (fileName.length() > 0) {
                // The flag was written by markNotFound after an earlier merge or a FILE_NOT_FOUND
                // result for this name.
                SharedPreferences settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (settings != null) {
                    notfound = settings.getBoolean("notfound_" + fileName, false);
                }
            }
            if (notfound) {
                return;
            }
            if (fileName.equals(currentFileName)) {
                return;
            }
            // Nothing is marked as loading, so this request does not block a normal loadCache of
            // the same name.
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.draratro.djnofinasiaremix.offline.extra.FILENAME", fileName);
            intent.putExtra("com.draratro.djnofinasiaremix.offline.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Returns true when the download is already pending, when a cached file still exists on disk,
     * or when a download was handed to FileDownloader. Returns false without a map, for an empty
     * URI, or when offline. The foreground notification is shown only for a download handed on,
     * whose end releases it.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A download already pending counts as started
        if (isPending(fromUri)) {
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Without overwrite, a cached item whose file still exists is reported READY and
            // ALREADY_IN_CACHE. A cached item whose file is gone goes on to be downloaded again.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String toPath = cacheMap.getFilePath(fromUri);
                if ((new File(toPath)).exists()) {
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            // When offline the method returns false and changes no status.
            if (NetworkStatus.isConnected()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // This increment is matched by the decrement in the DOWNLOADED, CANCELLED or ERROR
                // handling for this URI.
                showForeground(notification);
                cacheMap.setItemStatus(fromUri, CacheItem.Status.QUEUED);
                // The directory is created so FileDownloader can write into it; the result of
                // mkdirs is not checked.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                // The generated path is stored first, and TO_PATH is read back from the map, so
                // the downloader writes to exactly the path the item records.
                String toPath = cacheMap.generatePath(fromUri);
                cacheMap.setItemPath(fromUri, toPath);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.draratro.djnofinasiaremix.offline.extra.FROM_URI", fromUri);
                intent.putExtra("com.draratro.djnofinasiaremix.offline.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.draratro.djnofinasiaremix.offline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.draratro.djnofinasiaremix.offline.extra.AUTOPLAY", autoplay);
                // The receivers compare this name with currentFileName. A download that finishes
                // after the user switched files is then recorded in its own file through
                // AudioCacheUpdater.
                intent.putExtra("com.draratro.djnofinasiaremix.offline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.draratro.djnofinasiaremix.offline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.draratro.djnofinasiaremix.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only controls the cache check above; FileDownloader
                // receives OVERWRITE false in every case.
                intent.putExtra("com.draratro.djnofinasiaremix.offline.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.draratro.djnofinasiaremix.offline.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                // The URI is added after the worker is started. The DOWNLOADING broadcast adds it
                // again, which the set ignores.
                addPending(fromUri);
                return true;
            }
        }
        // Reached with no map, an empty URI, or no connection.
        return false;
    }

    /**
     * A plain download: no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean startDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Only sends CANCEL to FileDownloader. The item's status and the foreground count change
     * later, when the CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = cacheMap.getItemStatus(fromUri);
            // Items in any other state are left alone, so cancelling an already finished download
            // does nothing.
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.draratro.djnofinasiaremix.offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.draratro.djnofinasiaremix.offline.extra.FROM_URI", fromUri);
                intent.putExtra("com.draratro.djnofinasiaremix.offline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.draratro.djnofinasiaremix.offline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns false with no map, an empty URI, no connection, or an item that is not cached.
     * Otherwise it returns true before the deletion finishes. A cached item with an empty path
     * returns true without changes.
     */
    public final boolean deleteItem(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && NetworkStatus.isConnected()) {
            if (cacheMap.isCached(fromUri)) {
                final String path = cacheMap.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    // FileDeleteTask deletes in the background. Its callback reads the cacheMap
                    // field when it runs, so it updates whichever map is current by then.
                    if (file.exists()) {
                        (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean deleted) {
                                if (deleted) {
                                    cacheMap.setItemSaved(fromUri, false);
                                    cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        })).execute(path);
                    } else {
                        // The file is already gone, so the item is only reset to unsaved and
                        // READY, with no DELETED broadcast.
                        cacheMap.setItemSaved(fromUri, false);
                        cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Like the accessors below, this delegates to the current map and returns an empty default
     * once onDestroy has cleared it.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    public final String getItemName(String key) {
        if (cacheMap != null) {
            return cacheMap.getItemName(key);
        } else {
            return "";
        }
    }

    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        } else {
            return "";
        }
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        } else {
            return false;
        }
    }

    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        } else {
            return false;
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(key, status);
        }
    }

    /**
     * The index is passed through unchanged; its meaning is defined by AudioCacheMap.
     */
    public final void setItemStatusAt(String key, int index, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setItemStatusAt(key, index, status);
        }
    }

    public final void setItemSaved(String key, boolean saved) {
        if (cacheMap != null) {
            cacheMap.setItemSaved(key, saved);
        }
    }

    public final void setItemSize(String key, int size) {
        if (cacheMap != null) {
            cacheMap.setItemSize(key, size);
        }
    }

    /**
     * Returns an empty string without a map, so the result is unusable as a directory path after
     * onDestroy.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        } else {
            return "";
        }
    }

    /**
     * Strictly greater: a change stamped at the same millisecond as the save start counts as
     * saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentFileName; while that is empty, startSaving does nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Unlike saveIfChanged, this skips the change check.
     */
    private void saveCache(String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * The parameter hides the field, so the map passed in, not the current one, is registered and
     * saved.
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap) {
        // No save starts while one for the same name is still running, which is also the name
        // SAVED must match.
        if (fileName == null || fileName.length() <= 0 || cacheMap == null || fileName.equals(savingFileName)) {
            return;
        }

        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // The intent carries only the file name, so the map is registered under that name before
        // the saver starts.
        registerCache(fileName, cacheMap);
        intent.putExtra("com.draratro.djnofinasiaremix.offline.extra.FILENAME", fileName);
        savingFileName = fileName;
        saveStartTime = System.currentTimeMillis();
        // On Android O and later, startForegroundService lets the saver start from the background,
        // provided the saver calls startForeground itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(this, intent);
        } else {
            startService(intent);
        }
    }

    final void loadCache(String fileName) {
        // A load for the file already loading is not started twice. loadingFileName is cleared by
        // LOADED, CANCELLED or errors.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.draratro.djnofinasiaremix.offline.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            // Make sure we don't re-load this file later
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Sent when the current file finishes loading or another file has been merged in. Listeners
     * get the file name under FILENAME.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.draratro.djnofinasiaremix.offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.draratro.djnofinasiaremix.offline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the source URI and the local path, so listeners can play the file at once.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.draratro.djnofinasiaremix.offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.draratro.djnofinasiaremix.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.draratro.djnofinasiaremix.offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only for a SAVED result that matches the save in progress.
     */
    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.draratro.djnofinasiaremix.offline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.draratro.djnofinasiaremix.offline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads; the file name is the only extra.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.draratro.djnofinasiaremix.offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.draratro.djnofinasiaremix.offline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error: FILE is empty and there is no ERROR_MESSAGE, unlike broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.draratro.djnofinasiaremix.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.draratro.djnofinasiaremix.offline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The error text goes under ERROR_MESSAGE and the item key or file name under FILE.
     */
    final void broadcastErrorMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.draratro.djnofinasiaremix.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.draratro.djnofinasiaremix.offline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.draratro.djnofinasiaremix.offline.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates the set on first use, because it is reset to null whenever it empties.
     */
    private void addPending(String key) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(key);
    }

    /**
     * A null URI or a missing set both count as not pending.
     */
    final boolean isPending(String fromUri) {
        return (pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri));
    }

    /**
     * Sends the DOWNLOADING action with the URI and target path.
     */
    final void broadcastDownloadQueued(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.draratro.djnofinasiaremix.offline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.draratro.djnofinasiaremix.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.draratro.djnofinasiaremix.offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a successful delete, both from deleteItem and from the map's deleteListener.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.draratro.djnofinasiaremix.offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.draratro.djnofinasiaremix.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.draratro.djnofinasiaremix.offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners the file is already on disk at toPath, so no download was started.
     */
    final void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.draratro.djnofinasiaremix.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.draratro.djnofinasiaremix.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.draratro.djnofinasiaremix.offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles FileDownloader results. A result counts for this service if it was started for the
     * current file, or if the current map already holds its URI. Each action has its own if block,
     * and at most one of them matches.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.draratro.djnofinasiaremix.offline.extra.AUDIO_CACHE_FILENAME");
            // Computed once, against the file that is current when the broadcast arrives, not the
            // one current when the download started.
            boolean isCurrent = fileName != null && fileName.equals(currentFileName);

            if ("com.draratro.djnofinasiaremix.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.draratro.djnofinasiaremix.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.draratro.djnofinasiaremix.offline.extra.TO_PATH");
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Marks the URI as pending, so its end releases one foreground slot even for a
                    // download this instance did not start.
                    addPending(fromUri);
                    broadcastDownloadQueued(fromUri, toPath);
                }
            }
            // A download for the current file is finished in the map and may autoplay. One that
            // also belongs to another cache file is passed to AudioCacheUpdater below.
            if ("com.draratro.djnofinasiaremix.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.draratro.djnofinasiaremix.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.draratro.djnofinasiaremix.offline.extra.TO_PATH");
                        // The item is marked saved before its status changes, so listeners to the
                        // status change see it as saved.
                        cacheMap.setItemSaved(fromUri, true);
                        cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.draratro.djnofinasiaremix.offline.extra.AUTOPLAY", false);
                        // The PendingIntent is fired only when AUTOPLAY is set; a cancelled
                        // PendingIntent is ignored.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.draratro.djnofinasiaremix.offline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException canceledException) {
                                }
                            }
                        }

                        // pending is read before the URI is removed from the set, which would
                        // otherwise make isPending false.
                        boolean pending = (isCurrent || isPending(fromUri));
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only downloads for the current file, or ones this service counted,
                        // release a foreground slot.
                        if (pending) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                // Changes are saved while the service is still in the foreground;
                                // removing the notification comes last.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Record the download in the cache file it was started for
                    if (!isCurrent) {
                        // All path and name extras must be non-empty before the other cache file
                        // is updated.
                        String toPath = intent.getStringExtra("com.draratro.djnofinasiaremix.offline.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0 && fromUri != null && fromUri.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            Intent setIntent = new Intent("com.draratro.djnofinasiaremix.offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All the original extras are copied, so AUTOPLAY and
                                // AUTOPLAY_INTENT reach AudioCacheUpdater with the KEY and PATH
                                // extras.
                                setIntent.putExtras(intent.getExtras());
                            }
                            setIntent.putExtra("com.draratro.djnofinasiaremix.offline.extra.AUDIO_CACHE_FILENAME", fileName);
                            setIntent.putExtra("com.draratro.djnofinasiaremix.offline.extra.KEY", fromUri);
                            setIntent.putExtra("com.draratro.djnofinasiaremix.offline.extra.PATH", toPath);
                            // The same background-start rule as for the saver applies to
                            // AudioCacheUpdater on Android O and later.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                ContextCompat.startForegroundService(AudioCacheService.this, setIntent);
                            } else {
                                startService(setIntent);
                            }
                        }
                    }
                }
            }
            // Shows the file name and byte progress in the foreground notification. The byte
            // counts are cast to int before being passed to setProgress.
            if ("com.draratro.djnofinasiaremix.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.draratro.djnofinasiaremix.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasItem(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.draratro.djnofinasiaremix.offline.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.draratro.djnofinasiaremix.offline.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.draratro.djnofinasiaremix.offline.extra.TO_PATH");
                    // The title is the last path segment, so "/music/cache/track.mp3" gives
                    // "track.mp3". A path with no slash of either kind is shown whole.
                    String fileTitle = "";
                    if (path != null) {
                        fileTitle = path;
                        int slashIndex = path.lastIndexOf('/');
                        if (slashIndex < 0) {
                            slashIndex = path.lastIndexOf('\\');
                        }
                        if (slashIndex >= 0) {
                            fileTitle = path.substring(slashIndex + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder().setContentText(fileTitle)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Posting under the foreground notification's id updates it in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // The item is set to CANCELLED before its slot is released.
            if ("com.draratro.djnofinasiaremix.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.draratro.djnofinasiaremix.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasItem(fromUri))) {
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
                    // The release path is the same as for DOWNLOADED: remove the URI from the set,
                    // decrement the count, and at zero save and leave the foreground.
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // The item is set to ERROR and the error is passed on. Then the same slot release as
            // for CANCELLED follows.
            if ("com.draratro.djnofinasiaremix.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.draratro.djnofinasiaremix.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasItem(fromUri))) {
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.draratro.djnofinasiaremix.offline.extra.ERROR_MESSAGE");
                    // An empty or missing message falls back to the generic error with an empty
                    // FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // The message is passed on with the item's key
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.draratro.djnofinasiaremix.offline.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.draratro.djnofinasiaremix.offline.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.draratro.djnofinasiaremix.offline.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results, acting only on the save in progress. Each outcome clears
     * savingFileName and then starts any queued load. Results for other names are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.draratro.djnofinasiaremix.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.draratro.djnofinasiaremix.offline.extra.FILENAME");
                // The start time, not the arrival time, becomes lastSaveTime.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A change made while the save ran may be missing from the file, so it
                    // still counts as unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";

                    // Check if a load was waiting for this save
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.draratro.djnofinasiaremix.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.draratro.djnofinasiaremix.offline.extra.FILENAME");
                // A cancelled save leaves lastSaveTime unchanged, so the changes still count as
                // unsaved.
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    // Check if a load was waiting for this save
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.draratro.djnofinasiaremix.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.draratro.djnofinasiaremix.offline.extra.FILENAME");
                // A failed save also leaves lastSaveTime unchanged, so a later saveIfChanged tries
                // again.
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    // Check if a load was waiting for this save
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheLoader results. A LOADED result is handled in one of three ways: a merge
     * requested by mergeAndDelete, the load of the current file, or the load of another file,
     * which only clears loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.draratro.djnofinasiaremix.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.draratro.djnofinasiaremix.offline.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Merge results are never matched against loadingFileName, because
                    // mergeAndDelete does not set it.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.draratro.djnofinasiaremix.offline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        if (fileName != null && fileName.length() > 0) {
                            // The current file is never merged into itself
                            if (!fileName.equals(currentFileName)) {
                                // Without a map registered under the loaded name, nothing is
                                // merged and no LOADED broadcast is sent.
                                AudioCacheMap mapToMerge = getCache(fileName);
                                if (mapToMerge != null) {
                                    if (mapToMerge != null) {
                                        mapToMerge.deleteListener = deleteListener;
                                        mapToMerge.statusListener = statusListener;
                                        // The current items are copied into the loaded map, which
                                        // then replaces the current map.
                                        if (mapToMerge != cacheMap && cacheMap != null) {
                                            mapToMerge.mergeFrom(cacheMap);
                                        }
                                        // The loaded map is registered under the current file
                                        // name, so the next save writes the combined items there.
                                        cacheMap = mapToMerge;
                                        registerCache(currentFileName, cacheMap);
                                    }
                                    // The cache file for this name in the app's private files
                                    // directory is deleted in the background, and the result is
                                    // not checked.
                                    File cacheFile = getFileStreamPath(fileName);
                                    final String path = cacheFile.getAbsolutePath();
                                    if (cacheFile.exists()) {
                                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onResult(boolean deleted) {
                                            }
                                        });
                                        deleteTask.execute(path);
                                    }
                                    // Flagging the name keeps mergeAndDelete from requesting it
                                    // again, and the registry entry is dropped, so only the
                                    // current file keeps these items.
                                    markNotFound(AudioCacheService.this, fileName);
                                    if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
                                        cacheRegistry.remove(fileName);
                                    }
                                    merged = true;
                                }
                            }
                        }
                        // Stamping the change time makes the merged map count as unsaved.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // switchCache finds the map registered for this name and merges the
                        // placeholder's items into it. Those are items set while the load ran.
                        switchCache(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // Marks the loaded map as changed, so it is saved again with any merged
                        // items.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    } else if (fileName.equals(loadingFileName)) {
                        // Another file is left registered under its name, for setCurrentCache.
                        loadingFileName = "";
                    }
                }
            } else if ("com.draratro.djnofinasiaremix.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.draratro.djnofinasiaremix.offline.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Pass the cancel along
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.draratro.djnofinasiaremix.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.draratro.djnofinasiaremix.offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.draratro.djnofinasiaremix.offline.extra.MERGE_AND_DELETE", false);
                // With MERGE_AND_DELETE, a missing file is only flagged, so mergeAndDelete skips
                // it from now on.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    // Pass the error along
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.draratro.djnofinasiaremix.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.draratro.djnofinasiaremix.offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.draratro.djnofinasiaremix.offline.extra.MERGE_AND_DELETE", false);
                // A failed merge load does nothing, and the file stays unflagged.
                if (mergeAndDelete) {
                    // Don't do anything
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    // Pass the error along
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }

    }

    /**
     * Handles AudioCacheUpdater results, for downloads recorded in a cache file other than the
     * current one. A pending URI releases its foreground slot on every outcome, but only SAVED
     * sends DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Autoplay uses the AUTOPLAY and AUTOPLAY_INTENT extras on this result.
            if ("com.draratro.djnofinasiaremix.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.draratro.djnofinasiaremix.offline.extra.KEY");
                if (url != null && url.length() > 0) {
                    String path = intent.getStringExtra("com.draratro.djnofinasiaremix.offline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.draratro.djnofinasiaremix.offline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.draratro.djnofinasiaremix.offline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException canceledException) {
                            }
                        }
                    }

                    // pending is read before the URI is removed, so the count is decremented only
                    // for a URI this service was tracking.
                    boolean pending = isPending(url);
                    if (pending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Listeners are told about the download even when this service did not
                        // track it.
                        broadcastDownloaded(url, path);
                    }
                }
            } else if ("com.draratro.djnofinasiaremix.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.draratro.djnofinasiaremix.offline.extra.KEY");
                if (url != null && url.length() > 0) {
                    // A cancelled update only releases the slot; no broadcast is sent.
                    boolean pending = isPending(url);
                    if (pending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.draratro.djnofinasiaremix.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.draratro.djnofinasiaremix.offline.extra.KEY");
                if (url != null && url.length() > 0) {
                    // A failed update also only releases the slot, without an error broadcast.
                    boolean pending = isPending(url);
                    if (pending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

}
