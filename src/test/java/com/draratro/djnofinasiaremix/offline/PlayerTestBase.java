/*
 * Gives each player activity test the same harness and tests. A subclass passes the activity class
 * and getters for its error field and PlayerScreen. start() builds the activity, then drains the
 * started-service queue by calling each IntentService's onHandleIntent on the test thread. Tag
 * reads wait on a paused executor until a test runs them. Media behaviour comes from Robolectric
 * shadows keyed on TRACK, and idle() moves the main looper's clock so callbacks and time limits
 * run at set points.
 */
package com.draratro.djnofinasiaremix.offline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs both players share, each player started as the launcher starts it, with its
 * PlaylistManager run by the test as the host would run the intents the player sends.
 */
public abstract class PlayerTestBase<A extends Activity> {
    /**
     * Raw resource URI of the first bundled track. TRACK wraps the same URI as the shadows' key,
     * so media info, tags and exceptions registered for TRACK apply when the player opens PATH.
     */
    static final String PATH = "android.resource://com.draratro.djnofinasiaremix.offline/raw/track_one";
    static final DataSource TRACK = DataSource.toDataSource(PATH);
    final Application app = RuntimeEnvironment.getApplication();
    /** Holds the tag reads until a test runs them. */
    final PausedExecutorService reads = new PausedExecutorService();
    /** The actions of the PlaylistManager intents run by the last start(). */
    final List<String> ran = new ArrayList<>();
    /**
     * The activity class that start() builds.
     */
    final Class<A> player;
    /** The player's field of the last track error. */
    final Function<A, String> lastError;
    /**
     * Reads the player's PlayerScreen, whose track holds the MediaPlayer.
     */
    final Function<A, PlayerScreen> screen;
    /**
     * Null until the first start(); destroyed before the next start() and after each test.
     */
    ActivityController<A> controller;

    PlayerTestBase(Class<A> player, Function<A, String> lastError, Function<A, PlayerScreen> screen) {
        this.player = player;
        this.lastError = lastError;
        this.screen = screen;
    }

    @Before
    public void holdReads() {
        // AsyncTasks such as TrackInfoReader then queue on reads and run only at reads.runAll().
        ShadowPausedAsyncTask.overrideExecutor(reads);
    }

    @After
    public void stop() {
        controller.destroy();
    }

    static void idle(long millis) {
        // Advances the main looper's clock by millis and runs what falls due. idle(0) runs only
        // what is due now; a larger value fires delayed posts such as the track-info time limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Starts the player (after closing the one before) and runs the intents it sends to its
     * PlaylistManager, delivering the broadcasts after each. onHandleIntent is called directly:
     * IntentService's own worker thread would answer at no fixed time.
     */
    A start() throws Exception {
        if (controller != null) {
            controller.destroy();
        }
        controller = Robolectric.buildActivity(player).setup();
        ran.clear();
        // onHandleIntent is protected, so it is reached through reflection.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // The service class comes from the intent's component, so any IntentService subclass
            // the player starts is run.
            Class<? extends IntentService> manager =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            handle.invoke(Robolectric.buildService(manager, intent).create().get(), intent);
            // Keeps the part after the last dot, so an action ending ".LOAD" is recorded as
            // "LOAD".
            ran.add(intent.getAction().replaceAll(".*\\.", ""));
            // Delivers the broadcasts from this intent before the next one runs.
            idle(0);
        }
        return controller.get();
    }

    static View row(Activity a, int position) {
        // Only laid-out rows exist as children, so this returns null past the last row shown.
        return ((RecyclerView) a.findViewById(R.id.tracks)).getChildAt(position);
    }

    static String status(Activity a) {
        return ((TextView) a.findViewById(R.id.status)).getText().toString();
    }

    /** The info dialog's text for track one with these tags. */
    String info(String artist, String album, String genre) {
        // The title "Track One" and PATH are fixed; only the three tags vary.
        return app.getString(R.string.track_info_text, "Track One", artist, album, genre, "", PATH);
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void firstStartExpandsAndSavesTheBundledTracksNextStartLoadsThem() throws Exception {
        // The first start runs LOAD then EXPAND; the second, with the saved tracks, runs only
        // LOAD.
        for (String[] actions : new String[][] {{"LOAD", "EXPAND"}, {"LOAD"}}) {
            A a = start();
            assertEquals(Arrays.asList(actions), ran);
            List<String> titles = new ArrayList<>();
            for (int i = 0; row(a, i) != null; i++) {
                titles.add(((TextView) row(a, i)).getText().toString());
            }
            assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.track_titles)), titles);
        }
    }

    @Test
    public void tapPlaysTheTrack() throws Exception {
        // Registers track one as playable, with a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(TRACK, new ShadowMediaPlayer.MediaInfo(1000, 0));
        A a = start();
        row(a, 0).performClick();
        // Runs the prepare callback so the track starts.
        idle(0);
        assertTrue(screen.apply(a).track.player.isPlaying());
        assertEquals("Playing Track One", status(a));
    }

    @Test
    public void trackThePlayerCannotOpenLeavesItsMessage() throws Exception {
        // setDataSource now throws, so TrackLoader reports ERROR_OPEN during the click and no idle
        // is needed.
        ShadowMediaPlayer.addException(TRACK, new IOException("cannot open"));
        A a = start();
        row(a, 0).performClick();
        assertEquals("cannot open", lastError.apply(a));
        assertEquals("cannot open", status(a));
    }

    @Test
    public void longPressShowsTheTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(TRACK, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(TRACK, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(TRACK, METADATA_KEY_GENRE, "Genre");
        A a = start();
        row(a, 0).performLongClick();
        // The reading dialog is up while the read waits on reads.
        assertEquals(app.getString(R.string.reading_track_info), shadowOf(latestDialog()).getMessage());
        reads.runAll();
        // Delivers onPostExecute, which clears the time limit and passes the tags on.
        idle(0);
        assertTrue(latestDialog().isShowing());
        assertEquals(info("Artist", "Album", "Genre"), shadowOf(latestDialog()).getMessage());
    }

    @Test
    public void noAnswerInTimeShowsTitleAndPathOnly() throws Exception {
        A a = start();
        // The read is never run, so only the time limit can answer.
        row(a, 0).performLongClick();
        // Passing the time limit fires the time-limit task, which shows the dialog with empty
        // tags.
        idle(PlayerScreen.TRACK_INFO_TIME_LIMIT_MILLIS);
        assertTrue(latestDialog().isShowing());
        assertEquals(info("", "", ""), shadowOf(latestDialog()).getMessage());
    }

    @Test
    public void unreadableTrackShowsTheToastAndNoInfo() throws Exception {
        // Opening the track throws, so the read marks it unreadable and the error task runs.
        ShadowMediaMetadataRetriever.addException(TRACK, new IllegalArgumentException());
        A a = start();
        row(a, 0).performLongClick();
        reads.runAll();
        // Idling past the time limit shows that the cleared limit opens no second dialog.
        idle(PlayerScreen.TRACK_INFO_TIME_LIMIT_MILLIS);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Only the reading dialog was shown (the host's removeDialog does not dismiss it).
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
