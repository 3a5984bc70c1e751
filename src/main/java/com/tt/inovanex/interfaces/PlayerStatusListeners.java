package com.tt.inovanex.interfaces;

/**
 * The player states that reach the home screen through the service's status broadcasts.
 */
public interface PlayerStatusListeners {
    void onMyPlayerStartPlaying();

    void onMyPlayerPause();

    void onMyPlayerStop();

    void onMyPlayerError();
}
