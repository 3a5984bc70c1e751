package com.tt.inovanex;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.tt.inovanex.interfaces.MediaRecorderListener;
import com.tt.inovanex.interfaces.PlayerListener;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plays the radio stream with ExoPlayer and records it. Player calls must come from the main
 * thread; the recorder copies the stream's bytes into a file on a thread of its own and reports
 * from there.
 */
public class PlayerManager {

    private static PlayerManager instance;

    private SimpleExoPlayer exoPlayer;
    private PlayerListener playerListener;
    private String url;
    private volatile Thread recorderThread;
    private volatile HttpURLConnection recorderConnection;

    public static PlayerManager getInstance() {
        if (instance == null) {
            instance = new PlayerManager();
        }
        return instance;
    }

    /**
     * Starts the stream afresh; the listener hears onStartPlaying once the player is ready and
     * playing, onPlayerPause when it is paused and onPlayerError when the stream fails.
     */
    public void startExoPlayer(Context context, String url, PlayerListener listener) {
        releasePlayer();
        this.url = url;
        this.playerListener = listener;
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(context).build();
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (isPlaying) {
                    listener.onStartPlaying();
                }
            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                if (!playWhenReady) {
                    listener.onPlayerPause();
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                listener.onPlayerError();
            }
        });
        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();
        player.setPlayWhenReady(true);
        exoPlayer = player;
    }

    public void pauseExoPlayer() {
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
        }
    }

    public void stopExoPlayer() {
        if (exoPlayer != null) {
            releasePlayer();
            playerListener.onPlayerStop();
        }
    }

    public boolean isExoPlayerPlaying() {
        return exoPlayer != null && exoPlayer.isPlaying();
    }

    /**
     * Prepares again a player whose stream broke, e.g. when the network went away.
     */
    public void resumeExoPlayerWhenNetConnectionAvailable(Context context) {
        if (exoPlayer != null && exoPlayer.getPlayerError() != null) {
            exoPlayer.prepare();
            exoPlayer.setPlayWhenReady(true);
        }
    }

    private void releasePlayer() {
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    /**
     * Records the stream being played into filepath until stopMediaRecorder; with no stream, or
     * when the stream can't be read, the listener hears onRecordingError.
     */
    public void startMediaRecorder(String filepath, MediaRecorderListener listener) {
        final String streamUrl = url;
        if (streamUrl == null || recorderThread != null) {
            listener.onRecordingError();
            return;
        }
        recorderThread = new Thread(() -> {
            Thread self = Thread.currentThread();
            boolean started = false;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(streamUrl).openConnection();
                recorderConnection = connection;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(filepath)) {
                    started = true;
                    listener.onRecordingStart();
                    byte[] buffer = new byte[8192];
                    int n;
                    while (recorderThread == self && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
            } catch (Exception e) {
                // stopMediaRecorder's disconnect also ends the read with an exception; only a
                // failure while still recording is an error.
                if (recorderThread == self) {
                    recorderThread = null;
                    listener.onRecordingError();
                    return;
                }
            }
            if (recorderThread == self) {
                recorderThread = null;
            }
            if (started) {
                listener.onRecordingStop();
            }
        }, "PlayerManager-recorder");
        recorderThread.start();
    }

    public void stopMediaRecorder() {
        Thread thread = recorderThread;
        recorderThread = null;
        if (recorderConnection != null) {
            recorderConnection.disconnect();
        }
        if (thread != null) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isMediaRecorderOn() {
        return recorderThread != null;
    }
}
