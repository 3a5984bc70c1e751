/*
 * The start command's launcher (not a test): starts the stand-in server, launches the app's
 * launcher activity under Robolectric with the host's part done by Host, lets the app run for
 * launch.seconds (20 unless set), then prints what the home screen shows and writes a picture of
 * it to target/home.png.
 */
package com.tt.inovanex.run;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import com.tt.inovanex.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.RadioServer;

/**
 * Native graphics mode lets the draw below put real pixels into the bitmap, and the qualifiers fix
 * a 360 by 720 dp screen, so the decor view gets a nonzero size to capture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class Launcher {

    @Test
    public void run() throws Exception {
        RadioServer server = RadioServer.start();
        Host host = new Host();
        // The activity is taken from the manifest's launcher intent rather than named here; its
        // class is loaded by reflection from the intent's component, and setup() takes it through
        // create, start and resume to a visible window.
        Intent intent = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        Activity home = controller.get();
        // The condition never holds, so the app runs for the whole span; launch.seconds is read as
        // a long and turned into milliseconds, e.g. -Dlaunch.seconds=5 gives 5000.
        host.runUntil(() -> false, Long.getLong("launch.seconds", 20) * 1000);

        // The radio name sits in the first header view of the navigation drawer, not in the
        // activity's content, so it is looked up there.
        System.out.println("Radio:     " + text(((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0), R.id.radio_name_banner));
        System.out.println("Program:   " + text(home, R.id.tv_radio_name));
        System.out.println("Artist:    " + text(home, R.id.tv_artist));
        System.out.println("Song:      " + text(home, R.id.tv_song));
        System.out.println("State:     " + text(home, R.id.state));
        // The error title is read only when the error view is visible.
        System.out.println("Error view: " + (home.findViewById(R.id.errorView).getVisibility() == View.VISIBLE
                ? "shown (" + text(home, R.id.errorTitle) + ")" : "hidden"));

        View screen = home.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so this relies on setup() having laid the
        // window out.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, and FileOutputStream fails if the target
        // directory does not exist; PNG is lossless, so the quality argument has no effect.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen:    target/home.png");

        // Teardown runs in reverse of the start order: activity, then host, then server.
        controller.pause().stop().destroy();
        host.shutdown();
        server.stop();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * A missing id gives a NullPointerException and a view that is not a TextView gives a
     * ClassCastException.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
