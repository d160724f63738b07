/*
 * Drives AudioCacheService through its intents and its bound api, against a local HttpServer that
 * serves fixed audio bytes or, for .html paths, an HTML page. Every service the cache service
 * starts is taken from the started-service queue with next() and run by run() until it stops
 * itself. That lets each test choose when downloads, saves and loads happen. A receiver records
 * every cache broadcast in received for got() to find, and await() keeps idling the main looper
 * while work on other threads completes.
 */
package com.draratro.djnofinasiaremix.offline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** AudioCacheService's jobs, with each service it starts run as the host would run it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * X prefixes every action and class name the service uses; E prefixes its extras.
     */
    private static final String X = "com.draratro.djnofinasiaremix.offline.";
    private static final String E = X + "extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every AudioCacheService made by start(); tearDown destroys them, and save() takes the first
     * one out early.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    /**
     * Broadcasts in arrival order; got() reads the last one of an action.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * setUp fills this with i cast to byte, so the values repeat every 256 (i = 300 gives 44) and
     * a shifted or cut file fails the byte comparison.
     */
    private final byte[] audio = new byte[20000];
    private HttpServer server;
    /**
     * Accept header of the most recent request the server got.
     */
    private String accept;
    /**
     * -1 until a PROGRESS arrives, then the progress the notification showed at that broadcast.
     */
    private int shownProgress = -1;
    private AudioCacheService service;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
            if (intent.getAction().endsWith("PROGRESS")) {
                NotificationManager nm = app.getSystemService(NotificationManager.class);
                // Read at the moment of the broadcast, because the notification is gone once the
                // download ends.
                Notification shown = shadowOf(nm).getNotification(R.id.audio_download_notification);
                shownProgress = shown.extras.getInt(Notification.EXTRA_PROGRESS);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) i;
        }
        // Port 0 takes any free port; url() reads the port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // Paths ending in .html get an HTML page; every other path gets the audio bytes as
            // audio/mpeg.
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = html ? "<html></html>".getBytes() : audio;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length given here is sent as Content-Length, so the body's size is known before
            // it arrives.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The main service of every test, started before the receiver below is registered.
        service = start();
        // After the service's receivers, so a PROGRESS here sees the notification it updated.
        IntentFilter filter = new IntentFilter(X + "FileDownloader.broadcast.PROGRESS");
        // Space-separated names, each becoming an AudioCache.broadcast action.
        for (String action : "DOWNLOADED ALREADY_IN_CACHE DELETED ERROR LOADED SAVED".split(" ")) {
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        // An IntentFilter rejects an intent that carries a category the filter lacks, so
        // broadcasts sent with the default category need this to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<?> controller : controllers) {
            // Destroys every service started, including ones a test never ran to the end.
            controller.destroy();
        }
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void downloadPutsFileOnDiskWithProgressNotification() throws Exception {
        // downloaded() runs the downloader to its end. shownProgress then equals all 20000 bytes,
        // and the service has left the foreground and removed the progress notification.
        String uri = downloaded("song.mp3");
        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.saved);
        assertArrayEquals(audio, Files.readAllBytes(new File(item.path).toPath()));
        assertEquals(item.path, got("DOWNLOADED").getStringExtra(E + "TO_PATH"));
        assertEquals("audio/*", accept);
        assertEquals(audio.length, shownProgress);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadOfCachedUriAnswersAlreadyInCache() {
        // A second download of a cached URI answers with a broadcast only; no FileDownloader is
        // started.
        String uri = downloaded("again.mp3");
        send(service, download(uri));
        assertEquals(uri, got("ALREADY_IN_CACHE").getStringExtra(E + "FROM_URI"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelOfQueuedDownloadEndsCancelled() {
        String uri = url("cancel.mp3");
        send(service, download(uri));
        // The downloader intent for this download is taken but not yet run.
        Intent download = next(FileDownloader.class);
        // Starts a second FileDownloader intent, taken below to build the service.
        service.cancelDownload(uri);
        // The download waits in the downloader's queue when the cancel arrives.
        var controller = Robolectric.buildService(FileDownloader.class, next(FileDownloader.class)).create();
        // The cancel intent is delivered as start 1 and the held download as start 2, so the
        // downloader sees the cancel before it reaches the download.
        controller.startCommand(0, 1).withIntent(download).startCommand(0, 2);
        // Polls because the downloader works off the main thread.
        await(() -> service.getItem(uri).status == CacheItem.Status.CANCELLED);
        controller.destroy();
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesFileAndBroadcastsDeleted() {
        String uri = downloaded("delete.mp3");
        String path = service.getFilePath(uri);
        send(service, new Intent(X + "AudioCache.action.DELETE").putExtra(E + "FROM_URI", uri));
        // Waits for DELETED before checking the file and the map.
        await(() -> got("DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void savedCacheLoadsInNewService() {
        String uri = downloaded("saved.mp3");
        String path = service.getFilePath(uri);
        // save() also destroys the service and forgets the map, so the new service can learn the
        // item only from the file.
        save("saved.json");
        AudioCacheService loading = start();
        send(loading, new Intent(X + "AudioCache.action.LOAD_CACHE").putExtra(E + "FILENAME", "saved.json"));
        // The LOAD_CACHE request starts an AudioCacheLoader that reads the file.
        run(AudioCacheLoader.class);
        loading.setCurrentCache("saved.json");
        assertEquals(CacheItem.Status.DOWNLOADED, loading.getItem(uri).status);
        // The loaded item keeps the path of the file downloaded earlier.
        assertEquals(path, loading.getFilePath(uri));
    }

    /** A change that comes after the saver wrote, before its SAVED arrives, is saved next time. */
    @Test
    public void changeDuringSaveCountsAsUnsaved() throws Exception {
        String uri = downloaded("late.mp3");
        Intent saveCache = new Intent(X + "AudioCache.action.SAVE_CACHE").putExtra(E + "FILENAME", "late.json");
        send(service, saveCache);
        Intent save = next(AudioCacheSaver.class);
        // onHandleIntent is called directly on the test thread, so the file is written before the
        // status change below.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // The pause separates the change from the write in time.
        Thread.sleep(5);
        service.setItemStatus(uri, CacheItem.Status.READY);
        // Delivers SAVED only now, after the change.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("late.json", got("SAVED").getStringExtra(E + "FILENAME"));
        send(service, saveCache.putExtra(E + "ONLY_IF_CHANGED", true));
        // An ONLY_IF_CHANGED save still starts a saver, so the late change counts as unsaved.
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void mergeAndDeleteTakesInOldFileAndDeletesIt() {
        String uri = downloaded("old.mp3");
        save("old.json");
        // A fresh service, since save() destroyed the first one.
        AudioCacheService current = start();
        current.setCurrentCache("new.json");
        run(AudioCacheLoader.class);
        // Starts a second AudioCacheLoader for old.json, which the next line runs.
        current.mergeAndDelete("old.json");
        run(AudioCacheLoader.class);
        // The old file is deleted after its items are taken in.
        await(() -> !app.getFileStreamPath("old.json").exists());
        assertTrue(current.isCached(uri));
        assertEquals("old.json", got("LOADED").getStringExtra(E + "FILENAME"));
    }

    @Test
    public void downloadAfterCacheSwitchIsRecordedInItsFile() throws Exception {
        String uri = url("switch.mp3");
        // a.json is current when the download is queued.
        service.setCurrentCache("a.json");
        run(AudioCacheLoader.class);
        send(service, download(uri));
        // Switching before the downloader runs sends its result to an AudioCacheUpdater instead of
        // the live map.
        service.setCurrentCache("b.json");
        run(FileDownloader.class);
        Service updater = run(AudioCacheUpdater.class);
        // The updater runs in the foreground with a notification and leaves the foreground when
        // done.
        assertNotEquals(0, shadowOf(updater).getLastForegroundNotificationId());
        assertTrue(shadowOf(updater).isForegroundStopped());
        assertEquals(uri, got("DOWNLOADED").getStringExtra(E + "FROM_URI"));
        // The now-current b.json map doesn't get the item; a.json on disk does.
        assertFalse(service.hasItem(uri));
        CacheItem recorded = AudioCacheMap.read(app, "a.json").getItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED, recorded.status);
        assertTrue(new File(recorded.path).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void boundClientReachesSameMap() {
        String uri = url("bound.mp3");
        send(service, download(uri));
        AudioCacheApi api = bind(service);
        // The binder's api sees the same map the intent just changed, so the item is QUEUED.
        assertEquals(CacheItem.Status.QUEUED, api.getItem(uri).status);
        // The file path from the api equals the destination in the queued downloader intent.
        assertEquals(next(FileDownloader.class).getStringExtra(E + "TO_PATH"), api.getFilePath(uri));
    }

    @Test
    public void htmlAnswerEndsInErrorWithoutFile() {
        String uri = url("page.html");
        send(service, download(uri));
        run(FileDownloader.class);
        assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
        // The ERROR message names the content type the server sent.
        assertTrue(got("ERROR").getStringExtra(E + "ERROR_MESSAGE").contains("text/html"));
        // No file named after the page is left in the cache directory.
        assertFalse(Arrays.toString(new File(service.getCacheDirectory()).list()).contains("page"));
    }

    @Test
    public void offlineRefusesDownload() {
        // A null active network reads as offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // download() returns false, and neither starts a downloader nor enters the foreground.
        assertFalse(bind(service).download(url("offline.mp3"), false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void itemPushedOutPastCapacityLosesItsFile() {
        String uri = downloaded("first.mp3");
        String path = service.getFilePath(uri);
        AudioCacheApi api = bind(service);
        // Adding getDefaultCapacity further items pushes the first item out of the map.
        for (int i = 0; i < AudioCacheService.getDefaultCapacity(); i++) {
            api.setItemStatus(url("more" + i), CacheItem.Status.QUEUED);
        }
        await(() -> got("DELETED") != null);
        // DELETED carries the removed file's path in TO_PATH.
        assertEquals(path, got("DELETED").getStringExtra(E + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(api.hasItem(uri));
    }

    private AudioCacheService start() {
        // Each service gets its START intent as start 1, so send() uses start id 2.
        var controller = Robolectric.buildService(AudioCacheService.class, new Intent(X + "AudioCache.action.START"));
        controllers.add(controller.create().startCommand(0, 1));
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    private AudioCacheApi bind(AudioCacheService target) {
        // The binder from onBind is a LocalBinder whose getService() gives the api; the cast is
        // unchecked.
        return ((LocalBinder<AudioCacheApi>) target.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    private void send(AudioCacheService target, Intent intent) {
        // Calls onStartCommand directly, then idles the main looper so posted work and local
        // broadcasts run before the test goes on.
        target.onStartCommand(intent, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent download(String uri) {
        return new Intent(X + "AudioCache.action.DOWNLOAD").putExtra(E + "FROM_URI", uri);
    }

    private String downloaded(String name) {
        // Queues the download and runs the downloader until it stops itself.
        send(service, download(url(name)));
        run(FileDownloader.class);
        return url(name);
    }

    /** Saves the service's map as fileName, then ends the service and forgets the map, as a new process would. */
    private void save(String fileName) {
        send(service, new Intent(X + "AudioCache.action.SAVE_CACHE").putExtra(E + "FILENAME", fileName));
        run(AudioCacheSaver.class);
        assertEquals(fileName, got("SAVED").getStringExtra(E + "FILENAME"));
        // Index 0 is the service from setUp, since no test calls start() before save().
        controllers.remove(0).destroy();
        // Clearing the registered cache for fileName makes the next service read the file instead
        // of reusing the map in memory.
        AudioCacheService.registerCache(fileName, null);
    }

    /** The next intent started for cls; intents started for other services are passed over. */
    private Intent next(Class<?> cls) {
        Intent intent;
        do {
            // Takes started intents in order and drops those meant for other services.
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(cls.getName()));
        return intent;
    }

    /** Runs the next intent started for cls as the host does, until the service stops itself. */
    private <T extends Service> T run(Class<T> cls) {
        // The service gets its intent as start 1 and runs until it stops itself.
        var controller = Robolectric.buildService(cls, next(cls)).create().startCommand(0, 1);
        await(() -> shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        // Returned after destroy so a test can still inspect its shadow, as with the updater's
        // notification.
        return controller.get();
    }

    private void await(BooleanSupplier done) {
        // Up to 500 rounds 10 ms apart (about 5 s), idling the main looper each round so work
        // posted from other threads runs.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Checked once more after a last idle, so a timeout fails as an assertion.
        assertTrue(done.getAsBoolean());
    }

    private Intent got(String action) {
        // Stays null when no broadcast of that action came; PROGRESS is never found here.
        Intent last = null;
        for (Intent intent : received) {
            if (intent.getAction().equals(X + "AudioCache.broadcast." + action)) {
                last = intent;
            }
        }
        return last;
    }
}
