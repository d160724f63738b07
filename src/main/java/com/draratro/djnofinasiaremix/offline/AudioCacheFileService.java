/*
 * Gives the three cache file services one way to report and one foreground notification. Each
 * handles one intent at a time on the IntentService worker thread, puts its result into a fresh
 * Intent and sends it with broadcast, which stays inside the app's process. The saver and the
 * updater wrap their work in startForegroundWork and stopForegroundWork, in that order; the loader
 * runs without a notification.
 */
package com.draratro.djnofinasiaremix.offline;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater share: the extras they read and
 * echo, their local broadcasts, and the foreground notification the saver and the updater show
 * while they work (they are started with startForegroundService on Android 8 and later).
 */
abstract class AudioCacheFileService extends IntentService {
    /**
     * Names the cache file both in the request and in the echoed result for the loader and the
     * saver; the updater takes its file name from FileDownloader's extra instead.
     */
    static final String EXTRA_FILENAME = "com.draratro.djnofinasiaremix.offline.extra.FILENAME";

    /** The channel AudioCacheService creates; made here too when the service has not run. */
    private static final String CHANNEL_ID = "audio_cache";
    /** Not AudioCacheService's id, so its download notification is not replaced. */
    private static final int NOTIFICATION_ID = 1;

    AudioCacheFileService(String name) {
        super(name);
    }

    /**
     * Sends result as a local broadcast of action.
     */
    final void broadcast(String action, Intent result) {
        // The action is set on the caller's own intent, so the extras already put on it are the
        // result.
        result.setAction(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    final void startForegroundWork() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android 8 on, where startForeground needs one; the check skips
        // the call when a channel with this id is already there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // On Android 8 and later a service started with startForegroundService must call
        // startForeground soon, so the saver and the updater call this before doing any work;
        // ongoing keeps the notification from being swiped away meanwhile.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
    }

    final void stopForegroundWork() {
        // Passing true also removes the notification, so none is left once the intent is handled.
        stopForeground(true);
    }
}
