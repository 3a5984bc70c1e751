/*
 * Drives the home screen, through AppTest's launch, against the served stream, and checks what the
 * screen shows for each player state: live playback, pausing and restarting with the play button,
 * a stream that can't be reached, and losing and then regaining the network. The helpers live and
 * paused read the state text and the views' visibility. Each check waits through waitFor, because
 * the player works on its own threads and on the looper's clock.
 */
package com.tt.inovanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class PlaybackTest extends AppTest {

    /**
     * Live only when all three hold at once: the live state text, a visible equalizer and a
     * visible add-favourite heart.
     */
    private boolean live() {
        return text(R.id.state).equals(home.getString(R.string.state_live))
                && home.findViewById(R.id.equalizer).getVisibility() == View.VISIBLE
                && home.findViewById(R.id.actionAddFavourite).getVisibility() == View.VISIBLE;
    }

    /**
     * The heart isn't checked here; only the pause text and a gone equalizer count.
     */
    private boolean paused() {
        return text(R.id.state).equals(home.getString(R.string.pause))
                && home.findViewById(R.id.equalizer).getVisibility() == View.GONE;
    }

    @Test
    public void theStreamPlaysLiveAndThePlayButtonStopsAndRestartsIt() {
        launch();
        assertTrue(waitFor(this::live));
        assertTrue(host.player.get().isPlayerPlaying());

        // One button both pauses a playing stream and, clicked again, brings it back live.
        home.findViewById(R.id.btn_play).performClick();
        assertTrue(waitFor(this::paused));
        home.findViewById(R.id.btn_play).performClick();
        assertTrue(waitFor(this::live));
    }

    @Test
    public void anUnreachableStreamShowsThatNothingIsOnAir() throws Exception {
        // Points the config's stream at port 1 on the loopback address, which the player can't
        // reach, so the song line must read the no-transmission text and the error view must show.
        serveConfig(config -> config.put("stream_url", "http://127.0.0.1:1/stream"));
        launch();
        assertTrue(waitFor(() -> text(R.id.tv_song).equals("NO HAY TRANSMISI\u00d3N")
                && home.findViewById(R.id.errorView).getVisibility() == View.VISIBLE));
    }

    @Test
    public void aLostConnectionPausesWithTheErrorViewAndARegainedOnePlaysAgain() {
        launch();
        assertTrue(waitFor(this::live));
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null active network plus the connectivity broadcast stands for going offline; playback
        // must stop under the no-connection error.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(waitFor(() -> home.findViewById(R.id.errorView).getVisibility() == View.VISIBLE
                && !host.player.get().isPlayerPlaying()));
        assertEquals(home.getString(R.string.no_connection), text(R.id.errorTitle));

        // A connected Wi-Fi network brings the stream back, and the error view must go.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(waitFor(() -> home.findViewById(R.id.errorView).getVisibility() == View.GONE && live()));
    }
}
