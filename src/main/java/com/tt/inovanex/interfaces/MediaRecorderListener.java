package com.tt.inovanex.interfaces;

/**
 * What PlayerManager's recorder reports; called from the recording thread.
 */
public interface MediaRecorderListener {
    void onRecordingStart();

    void onRecordingStop();

    void onRecordingError();
}
