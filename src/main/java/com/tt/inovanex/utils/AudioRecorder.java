/*
 * startRecord builds a timestamped name, creates the folder and hands the full path to
 * PlayerManager's recorder, whose thread reports back. The start and error callbacks are posted to
 * the main thread. stopRecord stops the recorder, which waits up to two seconds for its thread,
 * then reports the name kept from the last startRecord. For that reason startRecord has to run
 * before stopRecord on the same instance.
 */
package com.tt.inovanex.utils;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.Toast;

import com.tt.inovanex.PlayerManager;
import com.tt.inovanex.R;
import com.tt.inovanex.interfaces.MediaRecorderListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records the radio through PlayerManager's recorder into <external storage>/<stored radio name>/,
 * the folder DroidGarListAudio lists, and tells the listener on the main thread, with the button
 * it drives.
 */
public class AudioRecorder {

    public interface RecorderListener {
        void onProgressRecord(int amplitude);

        void onFinishRecord(TextView btn, String fileName);

        void onStartRecord(TextView btn);
    }

    private final Context context;
    private final RecorderListener listener;
    private final TextView button;
    /**
     * The recorder's callbacks arrive on its own thread, so this handler moves button and toast
     * work onto the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String fileName;

    public AudioRecorder(Context context, RecorderListener listener, TextView button) {
        this.context = context;
        this.listener = listener;
        this.button = button;
    }

    public void startRecord() {
        String radioName = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.radioName), "");
        File folder = new File(Environment.getExternalStorageDirectory(), radioName);
        folder.mkdirs();
        // The name is relative to external storage: the folder, then a yyyyMMdd_HHmmss stamp.
        // stopRecord passes the same string to onFinishRecord.
        fileName = radioName + "/" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp3";

        PlayerManager.getInstance().startMediaRecorder(
                new File(Environment.getExternalStorageDirectory(), fileName).getPath(),
                new MediaRecorderListener() {
                    @Override
                    public void onRecordingStart() {
                        mainHandler.post(() -> listener.onStartRecord(button));
                    }

                    // Nothing is reported here, because stopRecord reports the finish itself.
                    @Override
                    public void onRecordingStop() {
                    }

                    @Override
                    public void onRecordingError() {
                        // Puts the button back to idle, as HomeActivity.actionRecord reads it.
                        mainHandler.post(() -> {
                            button.setText("Grabar");
                            button.setTag(0);
                            button.setClickable(true);
                            Toast.makeText(context, "No se pudo grabar", Toast.LENGTH_SHORT).show();
                        });
                    }
                });
    }

    /**
     * Ends the recording and reports the file's name relative to external storage.
     */
    public void stopRecord() {
        PlayerManager.getInstance().stopMediaRecorder();
        // This runs on the caller's thread, after stopMediaRecorder's join has returned or given
        // up.
        listener.onFinishRecord(button, fileName);
    }
}
