/*
 * Base class for the app's Robolectric tests: before each test it starts a fresh RadioServer and
 * Host, and after it stops them again along with any launched activity and any extra config
 * server. Subclasses call launch() to start HomeActivity, advance the app with waitFor, and read
 * the screen with helpers such as text, banner and shownColour. serveConfig replaces radio 1001's
 * config with an edited copy served by a local HttpServer and sets the inovanex.config.url system
 * property to that server's address. program and saveProgram build schedule entries for such
 * configs.
 */
package com.tt.inovanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tt.inovanex.data.networking.HttpHelper;
import com.tt.inovanex.programation.Programation;
import com.tt.inovanex.run.Host;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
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
    /**
     * Spanish day keys in order Monday to Sunday, so index 0 is lunes; saveProgram's day argument
     * indexes this array.
     */
    protected static final String[] DAYS = {"lunes", "martes", "miercoles", "jueves", "viernes", "sabado", "domingo"};
    protected RadioServer server;
    protected Host host;
    protected ActivityController<HomeActivity> controller;
    protected HomeActivity home;
    /**
     * Set only by serveConfig; stays null otherwise, which is why stopAll checks it.
     */
    private HttpServer ownConfig;

    @Before
    public void startServer() throws Exception {
        // Set before the server starts; tests that need the next song move it on with
        // server.nextSong().
        System.setProperty("stub.songSeconds", "600");
        server = RadioServer.start();
        host = new Host();
    }

    @After
    public void stopAll() {
        if (ownConfig != null) {
            ownConfig.stop(0);
        }
        // controller is null when a test never launched, and the destroyed check skips an activity
        // the test already took down, as menuCloseLeavesAndStopsThePlayer does.
        if (controller != null && !home.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        host.shutdown();
        server.stop();
    }

    protected HomeActivity launch() {
        Intent intent = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // Each launch replaces controller and home, so stopAll tears down only the latest launch.
        controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        home = controller.get();
        return home;
    }

    /**
     * Serves the stand-in's config for radio 1001 as changed by the test, from a server of its own.
     */
    protected void serveConfig(ConfigChange change) throws Exception {
        // The config comes back as a JSON array whose first object is radio 1001's; change edits
        // that object in place before it is serialised.
        JSONArray config = new JSONArray(HttpHelper.getJson(server.url("/api/config/1001")));
        change.apply(config.getJSONObject(0));
        byte[] body = config.toString().getBytes("UTF-8");
        // Port 0 picks a free port and backlog 0 means the system default; the "/" context answers
        // every path with status 200 and the same body.
        ownConfig = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ownConfig.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        ownConfig.start();
        // Set after start() so the bound port is known.
        System.setProperty("inovanex.config.url", "http://127.0.0.1:" + ownConfig.getAddress().getPort() + "/");
    }

    protected interface ConfigChange {
        void apply(JSONObject config) throws JSONException;
    }

    protected String streamUrl() throws Exception {
        return new JSONArray(HttpHelper.getJson(server.url("/api/config/1001"))).getJSONObject(0).getString("stream_url");
    }

    protected int colourOf(String image) throws Exception {
        try (InputStream in = new URL(server.url("/image/" + image)).openStream()) {
            // Alpha is forced to opaque, as in shownColour, so the two compare equal; e.g.
            // 0x00ff0000 becomes 0xffff0000.
            return BitmapFactory.decodeStream(in).getPixel(0, 0) | 0xff000000;
        }
    }

    /**
     * A schedule entry of the config, on the air every day from start to end ("HH:mm").
     */
    protected static JSONObject program(int id, String name, String image, String start, String end) {
        try {
            JSONObject program = new JSONObject().put("id", id).put("name", name).put("locutor", "Host")
                    .put("image", image).put("show_image", image.isEmpty() ? 0 : 1).put("start", start).put("end", end);
            for (String day : DAYS) {
                program.put(day, 1);
            }
            return program;
        } catch (JSONException e) {
            // Wrapped unchecked so callers inside lambdas need not declare JSONException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The colour at the middle of the bitmap an ImageView shows (the stand-in's images are plain).
     */
    protected int shownColour(int id) {
        Drawable drawable = ((ImageView) home.findViewById(id)).getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            // No bitmap yet gives 0, and real colours always carry the 0xff alpha, so this never
            // matches a colour from colourOf.
            return 0;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // Reads the middle pixel, e.g. (50, 30) on a 100 by 60 bitmap.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) | 0xff000000;
    }

    protected String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    protected String banner() {
        View header = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0);
        return ((TextView) header.findViewById(R.id.radio_name_banner)).getText().toString();
    }

    protected boolean waitFor(BooleanSupplier condition) {
        // Bounded at 15 s; callers wrap it in assertTrue, taking the result as whether the
        // condition was met.
        return host.runUntil(condition, 15000);
    }

    protected String stored(int key) {
        // Answers null when nothing is stored under that resource's key.
        return PreferenceManager.getDefaultSharedPreferences(host.app).getString(host.app.getString(key), null);
    }

    /** Waits until the stream plays (the heart shows) with a song from the stand-in on screen. */
    protected void waitForSong() {
        // The song line must also differ from the load_buffer text, which shows before a real
        // title arrives.
        assertTrue(waitFor(() -> home.findViewById(R.id.actionAddFavourite).getVisibility() == View.VISIBLE
                && !text(R.id.tv_artist).isEmpty() && !text(R.id.tv_song).equals(home.getString(R.string.load_buffer))));
    }

    protected MenuItem navItem(int id) {
        return ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(id);
    }

    /** Taps the drawer's item; answers the activity it starts (earlier ones are dropped). */
    protected Intent select(int navId) {
        // getNextStartedActivity removes each intent it returns, so the empty loop drains the
        // queue and the next read is the one this tap started.
        while (shadowOf(home).getNextStartedActivity() != null) { }
        // Calls the listener directly, without a view click or the drawer.
        home.onNavigationItemSelected(navItem(navId));
        return shadowOf(home).getNextStartedActivity();
    }

    /** Starts the screen that intent names, as Android would, and lays it out. */
    protected <T extends Activity> T open(Class<T> cls, Intent intent) {
        // A wrong intent fails here with both class names, before anything is built.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Waits until layout has given the window a width; the result is not asserted.
        waitFor(() -> activity.getWindow().getDecorView().getWidth() > 0);
        return activity;
    }

    /** Saves program "P<id>", on air from start ("HH:mm") on one day (0 Monday .. 6 Sunday). */
    protected void saveProgram(int id, String start, int day) throws Exception {
        JSONObject json = program(id, "P" + id, "prog_late.png", start, "23:59").put("locutor", "L" + id);
        // Only the chosen day is on, e.g. day 2 sets miercoles to 1 and the rest to 0.
        for (int d = 0; d < 7; d++) json.put(DAYS[d], d == day ? 1 : 0);
        new Programation(json).save();
    }
}
