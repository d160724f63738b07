/*
 * Runs save, load, expand and cancel jobs against each of three playlist-manager services, then
 * checks both the broadcasts they send and the static playlist they leave behind. Each Manager
 * record bundles a service class with its action prefix, its static current-playlist accessors and
 * its load-intent factory, so one helper body serves all three managers through thin per-manager
 * tests. The receiver registered before each test turns every broadcast into a short string in
 * got, and tests compare that whole list at once. Static playlist state outlives each service
 * instance, so tests set or clear it before every job.
 */
package com.draratro.djnofinasiaremix.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Drives the three PlaylistManager services as the host does: built and created, then each job
 * handed to onHandleIntent on the test thread (deterministic; CANCEL goes through
 * onStartCommand), with the LocalBroadcastManager broadcasts delivered by idling the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /** One manager: its class, action prefix, static playlist and load intent. */
    record Manager(Class<? extends IntentService> cls, String prefix, Consumer<Playlist> setCurrent,
                   Supplier<Playlist> current, BiFunction<Context, String, Intent> loadIntent) {
    }

    /**
     * This manager builds load intents with buildLoadIntent while the other two use
     * createLoadIntent; the record's loadIntent field hides that difference from the helpers.
     */
    static final Manager M80 = new Manager(Audioplayer_1593944580_2abd7b1a7a_PlaylistManager.class,
            Audioplayer_1593944580_2abd7b1a7a_PlaylistManager.getActionPrefix(),
            Audioplayer_1593944580_2abd7b1a7a_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1593944580_2abd7b1a7a_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1593944580_2abd7b1a7a_PlaylistManager::buildLoadIntent);
    static final Manager M83 = new Manager(Audioplayer_1593944583_d8edf86d38_PlaylistManager.class,
            Audioplayer_1593944583_d8edf86d38_PlaylistManager.getActionPrefix(),
            Audioplayer_1593944583_d8edf86d38_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1593944583_d8edf86d38_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1593944583_d8edf86d38_PlaylistManager::createLoadIntent);
    static final Manager M04 = new Manager(Audioplayer_1614441004_80269c6894_PlaylistManager.class,
            Audioplayer_1614441004_80269c6894_PlaylistManager.getActionPrefix(),
            Audioplayer_1614441004_80269c6894_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1614441004_80269c6894_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1614441004_80269c6894_PlaylistManager::createLoadIntent);
    /**
     * Tests that loop over ALL expect exactly three identical entries in got, one per manager, in
     * this order.
     */
    static final List<Manager> ALL = List.of(M80, M83, M04);
    /**
     * Extra keys use this one shared prefix for all three managers, unlike actions, which take
     * each class's own getActionPrefix; both the intents built here and the STATUS lookup in the
     * receiver depend on it.
     */
    static final String EXTRA = "com.draratro.djnofinasiaremix.offline.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /** Broadcasts received, as "NAME" or "NAME:STATUS". */
    private final List<String> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the text after the last dot, so "<prefix>broadcast.PLAYLIST_LOADED"
            // becomes "PLAYLIST_LOADED". Which manager sent it is dropped, which is why loops over
            // ALL expect identical entries.
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            String status = intent.getStringExtra(EXTRA + "STATUS");
            got.add(status == null ? name : name + ":" + status);
        }
    };

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // An intent matches a filter only if the filter lists every category the intent carries,
        // so broadcasts tagged with the default category still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (Manager m : ALL) {
            for (String b : List.of("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                    "PLAYLIST_EXPANDED", "ERROR")) {
                // Fifteen actions (three prefixes times five names) go to one receiver, so a
                // broadcast from any manager lands in got.
                filter.addAction(m.prefix() + "broadcast." + b);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void saveThenLoad2abd7b1a7a() throws Exception {
        saveThenLoad(M80);
    }

    @Test
    public void saveThenLoadD8edf86d38() throws Exception {
        saveThenLoad(M83);
    }

    /** Also guards the failure test: a load that succeeded must not be thrown away. */
    @Test
    public void saveThenLoad80269c6894() throws Exception {
        saveThenLoad(M04);
    }

    @Test
    public void loadMissing2abd7b1a7a() throws Exception {
        loadMissing(M80);
    }

    @Test
    public void loadMissingD8edf86d38() throws Exception {
        loadMissing(M83);
    }

    @Test
    public void loadMissing80269c6894() throws Exception {
        loadMissing(M04);
    }

    @Test
    public void expandAndSave2abd7b1a7a() throws Exception {
        expandAndSave(M80);
    }

    @Test
    public void expandAndSaveD8edf86d38() throws Exception {
        expandAndSave(M83);
    }

    @Test
    public void expandAndSave80269c6894() throws Exception {
        expandAndSave(M04);
    }

    @Test
    public void fileOlderThanMaxAgeIsStale() throws Exception {
        try (OutputStream out = app.openFileOutput("old.json", Context.MODE_PRIVATE)) {
            // 86400000 ms is one day, so the file claims to have been saved 172,800,000 ms ago;
            // with MAX_AGE_MILLISECS set to 86,400,000 it is a day past the limit and must be
            // reported STALE, not loaded.
            long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
            out.write(("{\"saved\":" + twoDaysAgo + ",\"playlist\":{\"id\":\"p\",\"tracks\":[]}}").getBytes("UTF-8"));
        }
        // Clearing the static playlist first lets assertNull prove that nothing from the stale
        // file was installed.
        M83.setCurrent().accept(null);
        handle(M83, M83.loadIntent().apply(app, "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE"), got);
        assertNull(M83.current().get());
    }

    @Test
    public void cancelBeforeLoadEndsInCancelledLoading() throws Exception {
        save(M04, sample(), "list.json");
        M04.setCurrent().accept(null);
        // Drops the PLAYLIST_SAVED broadcast from the setup save, so only the cancelled load's
        // broadcast is checked.
        got.clear();
        // The service has already taken CANCEL before this load reaches the same instance, so the
        // load must end in ERROR:CANCELLED_LOADING and leave no playlist.
        handleOn(cancelled(M04), M04.loadIntent().apply(app, "list.json"));
        assertEquals(List.of("ERROR:CANCELLED_LOADING"), got);
        assertNull(M04.current().get());
    }

    /** The cancel is reported once, and its status stays. */
    @Test
    public void cancelBeforeExpandEndsInCancelledExpanding() throws Exception {
        for (Manager m : ALL) {
            m.setCurrent().accept(sample());
            // Each manager gets its own cancelled service, so exactly three entries means each one
            // reports its cancel once and sends nothing more.
            handleOn(cancelled(m), expand(m));
        }
        assertEquals(Collections.nCopies(3, "ERROR:CANCELLED_EXPANDING"), got);
        assertFalse(Audioplayer_1593944583_d8edf86d38_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void unreadableFileEndsInErrorLoading() throws Exception {
        try (OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // Content that exists but cannot be parsed separates the ERROR_LOADING path from the
            // NOT_FOUND path of a missing file.
            out.write("not json".getBytes("UTF-8"));
        }
        for (Manager m : ALL) {
            handle(m, m.loadIntent().apply(app, "bad.json"));
        }
        assertEquals(Collections.nCopies(3, "PLAYLIST_NOT_LOADED:ERROR_LOADING"), got);
        // Both busy checks must read false once every failed load has finished.
        assertFalse(Audioplayer_1593944583_d8edf86d38_PlaylistManager.isLoadingOrExpanding(app));
        assertFalse(Audioplayer_1593944580_2abd7b1a7a_PlaylistManager.isLoading(app));
    }

    @Test
    public void saveWithoutCurrentPlaylistIsErrorSaving() throws Exception {
        // A null current playlist must produce ERROR:ERROR_SAVING and leave no file behind.
        save(M80, null, "none.json");
        assertEquals(List.of("ERROR:ERROR_SAVING"), got);
        assertFalse(new File(app.getFilesDir(), "none.json").exists());
    }

    private void saveThenLoad(Manager m) throws Exception {
        Playlist saved = sample();
        save(m, saved, "list.json");
        // With the static playlist cleared, whatever it holds after the load can only have come
        // from the file.
        m.setCurrent().accept(null);
        handle(m, m.loadIntent().apply(app, "list.json"));
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED"), got);
        // Compares field by field through describe, so any field lost in the save and load round
        // trip shows up as a string mismatch.
        assertEquals(describe(saved), describe(m.current().get()));
        assertSame(m.current().get(), AudioService.loadedPlaylist);
    }

    private void loadMissing(Manager m) throws Exception {
        handle(m, m.loadIntent().apply(app, "missing.json"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND"), got);
    }

    private void expandAndSave(Manager m) throws Exception {
        Playlist raw = new Playlist("raw", "Raw");
        m.setCurrent().accept(raw);
        handle(m, expand(m));
        // Because SAVE_AFTER_EXPANDING is true, expanding is expected to broadcast first and then
        // save, in that order, to expanded.json.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), got);
        Playlist expanded = m.current().get();
        assertEquals("raw", expanded.id);
        assertEquals(3, expanded.tracks.size());
        AudioItem last = expanded.tracks.get(2);
        // The expanded path is expected as an android.resource URI built from the package name and
        // the raw resource name.
        assertEquals(List.of("android.resource://com.draratro.djnofinasiaremix.offline/raw/track_three",
                "Track Three", "A short tone in E", "audio/wav"),
                List.of(last.path, last.title, last.description, last.type));
        assertSame(raw, AudioService.rawPlaylist);
        assertTrue(new File(app.getFilesDir(), "expanded.json").exists());
    }

    private Intent expand(Manager m) {
        // An explicit component plus the manager's own prefix makes this intent reach only m's
        // service class; the four resource-array ids supply parallel files, titles, descriptions
        // and types.
        return new Intent(m.prefix() + "action.EXPAND", null, app, m.cls())
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "FILENAME", "expanded.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** A created service of m that has taken a CANCEL. */
    private ServiceController<? extends IntentService> cancelled(Manager m) {
        Intent cancel = new Intent(m.prefix() + "action.CANCEL", null, app, m.cls());
        // startCommand(0, 1) delivers the CANCEL through onStartCommand with start id 1. The
        // returned controller is reused by handleOn, so the next job runs on this same cancelled
        // instance.
        return Robolectric.buildService(m.cls(), cancel).create().startCommand(0, 1);
    }

    private void save(Manager m, Playlist playlist, String filename) throws Exception {
        m.setCurrent().accept(playlist);
        handle(m, new Intent(m.prefix() + "action.SAVE", null, app, m.cls()).putExtra(EXTRA + "FILENAME", filename));
    }

    private void handle(Manager m, Intent intent) throws Exception {
        // Every job gets a freshly built and created service instance; only static state carries
        // over from earlier jobs.
        handleOn(Robolectric.buildService(m.cls(), intent).create(), intent);
    }

    /** Runs one job on the created service, delivers its broadcasts and stops the service. */
    private void handleOn(ServiceController<? extends IntentService> service, Intent intent) throws Exception {
        // getDeclaredMethod looks only on the runtime class itself, so that class must declare
        // onHandleIntent; an inherited one would throw NoSuchMethodException.
        Method onHandleIntent = service.get().getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        // onHandleIntent is protected, so reflection must lift the access check before invoking
        // it.
        onHandleIntent.setAccessible(true);
        // Runs the job synchronously on the test thread rather than on IntentService's worker, so
        // it has finished before the looper is idled.
        onHandleIntent.invoke(service.get(), intent);
        // LocalBroadcastManager delivers on the main looper; without this idle, got would still be
        // empty when the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();
    }

    private static Playlist sample() {
        // Every field that describe reads is set to a distinct non-default value, so a field
        // dropped on save or load cannot go unnoticed.
        Playlist p = new Playlist("mix-1", "mix");
        p.title = "Remix";
        p.description = "Offline mix";
        p.author = "DJ";
        p.artwork = "art.png";
        p.category = "dance";
        p.tags = "remix,offline";
        p.created = 1000L;
        p.modified = 2000L;
        p.version = 3;
        p.tracks.add(new AudioItem("raw/track_one", "One", "First", "audio/wav"));
        p.tracks.add(new AudioItem("raw/track_two", "Two", "Second", "audio/wav"));
        return p;
    }

    private static String describe(Playlist p) {
        // Scalar fields are joined with "|" and each track with "/", so two playlists describe
        // equal only if every listed field and the track order match.
        StringBuilder s = new StringBuilder(String.join("|", p.id, p.name, p.title, p.description,
                p.author, p.artwork, p.category, p.tags) + "|" + p.created + "|" + p.modified + "|" + p.version);
        for (AudioItem t : p.tracks) {
            s.append("|").append(String.join("/", t.path, t.title, t.description, t.type));
        }
        return s.toString();
    }
}
