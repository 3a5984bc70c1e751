/*
 * The host's part that Robolectric leaves out, shared by the launcher and the tests: the device's
 * MP3 decoder, creating the services that the app binds or starts through Robolectric's service
 * controller (handing the real binder to the binding), and running the main looper on the clock.
 */
package com.tt.inovanex.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Choreographer;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.tt.inovanex.PlayerService;
import com.tt.inovanex.TaskKillMonitorService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public class Host {
    private static final String DECODER = "host.mp3.decoder";
    private static final int SAMPLES_PER_FRAME = 1152;

    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<PlayerService> player;
    public ServiceController<TaskKillMonitorService> monitor;
    private int startId;

    /**
     * Registers the decoder and makes PlayerService bindable: created now, as Android would on
     * the app's first bind, with its real binder handed to every binding.
     */
    public Host() {
        // Frames come only as the clock is advanced, else the progress view's endless animation
        // would advance the clock itself and never let the looper go idle.
        ShadowChoreographer.setPaused(true);
        // Robolectric's paused Choreographers share one next-frame time, and each frame goes to the
        // one made first. ExoPlayer's frame-release sampler runs a Choreographer of its own on a
        // thread that outlives the test: made before the main thread's, it would take every frame,
        // so the screen's traversal would never run and its barrier would hold the main queue.
        Choreographer.getInstance();
        registerMp3Decoder();
        player = Robolectric.buildService(PlayerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), player.get().onBind(null));
        handOnServices();
    }

    /**
     * A decoder of silent frames stands for the device's audio/mpeg codec, which Robolectric lacks.
     */
    public static void registerMp3Decoder() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(DECODER)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).build())
                .build());
        ShadowMediaCodec.addDecoder(DECODER, new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> {
            // The stand-in's frames are silent: each decodes to 1152 stereo 16-bit samples of zero.
            in.position(in.limit());
            out.put(new byte[SAMPLES_PER_FRAME * 4]);
        }));
        MediaCodecUtil.clearDecoderInfoCache();
    }

    /**
     * Runs the started and stopped services' lifecycles, as Android would.
     */
    public void handOnServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(PlayerService.class.getName())) {
                player.withIntent(intent).startCommand(0, ++startId);
            } else if (name.equals(TaskKillMonitorService.class.getName()) && monitor == null) {
                monitor = Robolectric.buildService(TaskKillMonitorService.class, intent).create().startCommand(0, 1);
            }
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            if (intent.getComponent().getClassName().equals(TaskKillMonitorService.class.getName()) && monitor != null) {
                monitor.destroy();
                monitor = null;
            }
        }
    }

    /**
     * Advances the main looper's clock with real time, in small steps, letting the app's own
     * threads work (the player's buffer fills from the stream at real speed), until the condition
     * holds or timeoutMs have passed; answers the condition.
     */
    public boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long start = System.currentTimeMillis();
        long last = start;
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - last)));
            last = now;
            handOnServices();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (now - start > timeoutMs) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * Stops recording and destroys the services, whose onDestroy stops playback, so nothing
     * carries on.
     */
    public void shutdown() {
        PlayerService service = player.get();
        if (service.mPlayerManager != null) {
            service.mPlayerManager.stopMediaRecorder();
        }
        player.destroy();
        handOnServices();
    }
}
