/*
 * Launches one player activity, named by a system property, the way the launcher would. For up to
 * 20 seconds it runs each service the app asked to start and drains the main looper, and it stops
 * early once the first RecyclerView has items and no start request is pending. It then prints
 * every visible TextView and renders the decor view to target/<player>.png. findList and
 * printTexts both walk the view tree depth first.
 */
package com.draratro.djnofinasiaremix.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Not a test: starts one player in Robolectric, the host, as the launcher does, plays the host's
 * part for the services it starts, prints what the screen shows and writes a PNG of the window.
 * mvn -q test -Dtest=Start -Dplayer=Audioplayer_1593944583_d8edf86d38
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        String player = System.getProperty("player", "Audioplayer_1593944583_d8edf86d38");
        // The property holds a simple class name, which is resolved inside this test's package; a
        // class that is not an Activity fails here with ClassCastException.
        Class<? extends Activity> activityClass = Class.forName(getClass().getPackage().getName() + "." + player)
                .asSubclass(Activity.class);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start, postCreate, resume and visible, so the window has views and
        // layout before it is searched.
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        Application application = RuntimeEnvironment.getApplication();
        // The list is looked up once; if it is null, the early-exit test never passes and the loop
        // runs the full 20 seconds.
        RecyclerView list = findList(activity.getWindow().getDecorView());
        int startId = 0;
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            // The host runs each service that the app started; results come back on the main looper.
            Intent started;
            while ((started = shadowOf(application).getNextStartedService()) != null) {
                Class<? extends Service> serviceClass = Class.forName(started.getComponent().getClassName())
                        .asSubclass(Service.class);
                // Each start request gets a new service instance and a rising start id, and is
                // handed to it through onStartCommand.
                Robolectric.buildService(serviceClass, started).create().startCommand(0, ++startId);
            }
            // The pause gives background threads time to post their results before the looper is
            // drained.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            // Stops only when the list shows items and no further start request is queued, since a
            // queued service might still change what is shown.
            if (list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                    && shadowOf(application).peekNextStartedService() == null) {
                break;
            }
        }
        View window = activity.getWindow().getDecorView();
        System.out.println("== " + player + " shows:");
        printTexts(window);
        // createBitmap rejects a zero width or height, so this relies on setup having laid out the
        // window.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target", player + ".png");
        OutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    private static RecyclerView findList(View view) {
        // The search is pre-order and depth first, returning the first RecyclerView met, or null
        // if there is none.
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is not visible, so hidden text is not
        // printed.
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
