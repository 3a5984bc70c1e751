package com.tt.inovanex.interfaces;

/**
 * What PlayerManager reports about the stream it plays.
 */
public interface PlayerListener {
    void onStartPlaying();

    void onPlayerPause();

    void onPlayerStop();

    void onPlayerError();
}
