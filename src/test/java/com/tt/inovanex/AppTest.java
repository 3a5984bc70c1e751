package com.tt.inovanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.tt.inovanex.programation.Programation;
import com.tt.inovanex.run.Host;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.RadioServer;

/**
 * Runs the app as a user starts it, against the stand-in server: the host is set up, then
 * HomeActivity is launched through the manifest's launcher intent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected RadioServer server;
    protected Host host;
    protected ActivityController<HomeActivity> controller;
    protected HomeActivity home;

    @Before
    public void startServer() throws Exception {
        server = RadioServer.start();
        host = new Host();
    }

    @After
    public void stopAll() {
        if (controller != null && !home.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        host.shutdown();
        server.stop();
    }

    protected HomeActivity launch() {
        Intent intent = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        home = controller.get();
        return home;
    }

    protected String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    protected String banner() {
        View header = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0);
        return ((TextView) header.findViewById(R.id.radio_name_banner)).getText().toString();
    }

    protected boolean waitFor(BooleanSupplier condition) {
        return host.runUntil(condition, 15000);
    }

    protected String stored(int key) {
        return PreferenceManager.getDefaultSharedPreferences(host.app).getString(host.app.getString(key), null);
    }

    /** Waits until the stream plays (the heart shows) with a song from the stand-in on screen. */
    protected void waitForSong() {
        assertTrue(waitFor(() -> home.findViewById(R.id.actionAddFavourite).getVisibility() == View.VISIBLE
                && !text(R.id.tv_artist).isEmpty() && !text(R.id.tv_song).equals(home.getString(R.string.load_buffer))));
    }

    protected MenuItem navItem(int id) {
        return ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(id);
    }

    /** Taps the drawer's item; answers the activity it starts (earlier ones are dropped). */
    protected Intent select(int navId) {
        while (shadowOf(home).getNextStartedActivity() != null) { }
        home.onNavigationItemSelected(navItem(navId));
        return shadowOf(home).getNextStartedActivity();
    }

    /** Starts the screen that intent names, as Android would, and lays it out. */
    protected <T extends Activity> T open(Class<T> cls, Intent intent) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        waitFor(() -> activity.getWindow().getDecorView().getWidth() > 0);
        return activity;
    }

    /** Saves program "P<id>", on air from start ("HH:mm") on one day (0 Monday .. 6 Sunday). */
    protected void saveProgram(int id, String start, int day) throws Exception {
        JSONObject json = new JSONObject().put("id", id).put("name", "P" + id).put("locutor", "L" + id)
                .put("image", "prog_late.png").put("show_image", 1).put("start", start).put("end", "23:59");
        String[] days = {"lunes", "martes", "miercoles", "jueves", "viernes", "sabado", "domingo"};
        for (int d = 0; d < 7; d++) json.put(days[d], d == day ? 1 : 0);
        new Programation(json).save();
    }
}
