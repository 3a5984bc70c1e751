/*
 * Drives PlayerService directly through Host's service controller, with no home screen: the action
 * broadcasts, audio focus, an empty address and recording. startedWith sets the address before the
 * start command. statuses collects the STATUS extra of each local broadcast sent to
 * my_broad_cast_receiver, so a test can wait for a named status.
 */
package com.tt.inovanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PlayerServiceTest extends AppTest {

    /**
     * The address is set before startCommand so the start finds it; the start id is always 1.
     */
    private PlayerService startedWith(String url) {
        PlayerService service = host.player.get();
        service.setUrl(url);
        host.player.startCommand(0, 1);
        return service;
    }

    /**
     * Registers before anything is started so no status is missed; LocalBroadcastManager adds to
     * the list on the main looper.
     */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra("STATUS"));
            }
        }, new IntentFilter("my_broad_cast_receiver"));
        return statuses;
    }

    @Test
    public void theActionBroadcastsPausePlayAndStopTheStartedService() throws Exception {
        PlayerService service = startedWith(streamUrl());
        // Starting must already have brought up the monitor service.
        assertNotNull(host.monitor);
        assertTrue(waitFor(service::isPlayerPlaying));

        // getAction builds each action from its suffix; every broadcast must reach the running
        // player.
        host.app.sendBroadcast(new Intent(PlayerService.getAction(".ACTION_PAUSE")));
        assertTrue(waitFor(() -> !service.isPlayerPlaying()));
        host.app.sendBroadcast(new Intent(PlayerService.getAction(".ACTION_PLAY")));
        assertTrue(waitFor(service::isPlayerPlaying));
        host.app.sendBroadcast(new Intent(PlayerService.getAction(".ACTION_STOP")));
        // STOP must both halt playback and end the service through stopSelf.
        assertTrue(waitFor(() -> !service.isPlayerPlaying() && shadowOf(service).isStoppedBySelf()));

        // Destroying the player service must stop the monitor, which handOnServices finds in the
        // stopped queue and destroys.
        host.player.destroy();
        host.handOnServices();
        assertNull(host.monitor);
    }

    @Test
    public void focusLossPausesAndFocusGainResumes() throws Exception {
        PlayerService service = startedWith(streamUrl());
        assertTrue(waitFor(service::isPlayerPlaying));
        // The listener of the service's last focus request is called by hand to stand for the
        // system.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(waitFor(() -> !service.isPlayerPlaying()));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(waitFor(service::isPlayerPlaying));
    }

    @Test
    public void withNoStreamAddressTheServiceReportsItStoppedAndPausesDoNothing() {
        List<String> statuses = statuses();
        // A PAUSE before any start must do nothing; idle delivers it first.
        host.app.sendBroadcast(new Intent(PlayerService.getAction(".ACTION_PAUSE")));
        shadowOf(Looper.getMainLooper()).idle();
        // An empty address must end with onPlayerStop and no playback.
        startedWith("");
        host.app.sendBroadcast(new Intent(PlayerService.getAction(".ACTION_PAUSE")));
        assertTrue(waitFor(() -> statuses.contains("onPlayerStop")));
        assertFalse(host.player.get().isPlayerPlaying());
    }

    @Test
    public void theServiceRecordsTheStreamItPlays() throws Exception {
        List<String> statuses = statuses();
        PlayerService service = startedWith(streamUrl());
        assertTrue(waitFor(service::isPlayerPlaying));
        java.io.File file = new java.io.File(host.app.getCacheDir(), "take.mp3");

        service.startRecording(file.getPath());
        // Waits until more than 4096 bytes are written, so the recorder's copy loop has really
        // run.
        assertTrue(waitFor(() -> statuses.contains("onStartRecording") && file.length() > 4096));
        assertTrue(service.isRecorderOn());
        service.stopRecording();
        assertTrue(waitFor(() -> statuses.contains("onStopRecording")));
        assertFalse(service.isRecorderOn());
        byte[] start = java.nio.file.Files.readAllBytes(file.toPath());
        // The recording must begin with the two bytes of an MPEG audio frame header.
        assertEquals((byte) 0xFF, start[0]);
        assertEquals((byte) 0xFB, start[1]);
    }
}
