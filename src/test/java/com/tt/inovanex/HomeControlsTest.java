/*
 * Checks the home screen's controls: the volume bar and keys, the back button with the drawer and
 * the 3 s leave window, the close menu item, the battery exemption request at start, and the heap
 * log and bitmap size helpers. Each test calls launch() itself, and the battery test relaunches
 * twice after destroying the previous activity.
 */
package com.tt.inovanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.widget.SeekBar;

import com.tt.inovanex.utils.MemoryStats;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class HomeControlsTest extends AppTest {

    private boolean notified() {
        // True when any notification is posted.
        return !shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty();
    }

    private int volumeAfter(int keyCode) {
        // Only a key down is sent.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        return host.app.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Test
    public void seekBarAndVolumeKeysSetTheMusicVolumeOneStepWithinItsRange() {
        launch();
        SeekBar bar = home.findViewById(R.id.volume_control);
        int max = host.app.getSystemService(AudioManager.class).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(max, bar.getMax());
        // From max - 1 the first up reaches max, the second stays there, and a down returns to max
        // - 1; at 0 a down stays 0.
        bar.setProgress(max - 1);
        assertEquals(max, volumeAfter(KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(max, volumeAfter(KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(max - 1, volumeAfter(KeyEvent.KEYCODE_VOLUME_DOWN));
        bar.setProgress(0);
        assertEquals(0, volumeAfter(KeyEvent.KEYCODE_VOLUME_DOWN));
    }

    @Test
    public void backClosesTheDrawerThenLeavesOnASecondBackWithin3sRemovingTheNotification() {
        launch();
        assertTrue(waitFor(this::notified));
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // false opens it without animation.
        drawer.openDrawer(GravityCompat.START, false);
        home.onBackPressed();
        // Robolectric skips the frame's draw pass, which moves the sliding drawer: run it here.
        assertTrue(waitFor(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(GravityCompat.START);
        }));

        home.onBackPressed();
        // Outside the drawer the first back only shows the toast.
        assertEquals("Presiona otra vez para cerrar la app", ShadowToast.getTextOfLatestToast());
        // 3100 ms passes the 3 s window, so the next back counts as a first press again and the
        // one after it leaves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        home.onBackPressed();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
        // Leaving also removes the notification.
        assertFalse(notified());
    }

    @Test
    public void menuCloseLeavesAndStopsThePlayer() {
        launch();
        waitForSong();
        shadowOf(home).clickMenuItem(R.id.close);
        assertTrue(home.isFinishing());
        // Destroyed here so the app's teardown runs; stopAll then skips it because home is already
        // destroyed.
        controller.pause().stop().destroy();
        // Stopping the player, and only that, gives up the audio focus.
        assertNotNull(shadowOf(host.app.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void startAsksForBatteryExemptionUnlessExemptAndShowsTheSnackbarWhereNothingAnswers() {
        launch();
        Intent ask = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.getAction());
        assertEquals("package:inovanex.pushradio", ask.getDataString());

        controller.pause().stop().destroy();
        PowerManager power = host.app.getSystemService(PowerManager.class);
        // Once exempt, a launch starts no activity.
        shadowOf(power).setIgnoringBatteryOptimizations("inovanex.pushradio", true);
        launch();
        assertNull(shadowOf(home).getNextStartedActivity());

        controller.pause().stop().destroy();
        shadowOf(power).setIgnoringBatteryOptimizations("inovanex.pushradio", false);
        // With activity checking on, starting an intent nothing resolves throws, so the request
        // fails and the snackbar is shown instead.
        shadowOf(host.app).checkActivities(true);
        launch();
        assertTrue(waitFor(() -> home.findViewById(R.id.snackbar_text) != null));
        assertTrue(text(R.id.snackbar_text).contains("desactiva la optimizaci\u00f3n de bater\u00eda"));
        assertEquals("ACEPTAR", text(R.id.snackbar_action));
    }

    @Test
    public void presenterLogsHeapFiguresInMbAndBitmapSizesAreInMb() {
        launch();
        assertTrue(waitFor(() -> !ShadowLog.getLogsForTag("pablo").isEmpty()));
        String heap = ShadowLog.getLogsForTag("pablo").get(0).msg;
        // maxMemory bytes are divided by 1048576.0 and concatenated as a double, e.g. 268435456
        // becomes "256.0 MB".
        assertTrue(heap, heap.endsWith("maxMemory: " + Runtime.getRuntime().maxMemory() / 1048576.0 + " MB"));
        // 512 x 512 pixels x 4 bytes is 1048576 bytes, exactly 1.0 MB, formatted as "1.00".
        Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        assertEquals(1.0, MemoryStats.getBitmapUsageInMb(bitmap), 0);
        assertEquals("1.00", MemoryStats.toBitmapMemoryUsage(bitmap));
    }
}
