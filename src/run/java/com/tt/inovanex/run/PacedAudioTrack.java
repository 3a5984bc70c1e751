/*
 * The device's audio output, for the launcher and the tests: Robolectric's AudioTrack counts
 * every frame written as played at once; this one plays them at the track's sample rate on the
 * looper's clock, as a speaker would, so the player streams live instead of in bursts.
 */
package com.tt.inovanex.run;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class PacedAudioTrack extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    private long playingMs;
    private long last = -1;

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        long now = SystemClock.uptimeMillis();
        if (last >= 0 && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            playingMs += now - last;
        }
        last = now;
        long written = super.getPlaybackHeadPosition();
        long played = playingMs * track.getSampleRate() / 1000;
        if (played > written) {
            // Out of data: the speaker waits for more.
            playingMs = written * 1000 / track.getSampleRate();
            played = written;
        }
        return (int) played;
    }
}
