/*
 * Lists the audio files in an external-storage folder named by a saved preference, newest first,
 * each with a minutes:seconds length read from the file's metadata, and hands them to
 * DroidGarAudioAdapter. The adapter reports playback through isPlaying, which mutes the music
 * stream when told a file is playing and unmutes it otherwise. onResume passes the stored state
 * back to isPlaying on every return after the first. The Back key stops the adapter before the
 * activity finishes.
 */
package com.tt.inovanex;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ListView;

import com.tt.inovanex.utils.DroidGarAudioAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class DroidGarListAudio extends AppCompatActivity implements DroidGarAudioAdapter.OnPlayListener {

    private String TAG = getClass().getSimpleName();
    private DroidGarAudioAdapter adapter;
    private boolean isPlaying;
    private AudioManager am;
    /**
     * Starts true so the first onResume, which directly follows onCreate, skips reapplying the
     * mute state; every later onResume applies it.
     */
    private boolean ignore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        isPlaying = getIntent().getBooleanExtra("playing", true);
        setContentView(R.layout.activity_droidgar_list_audio);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeAsUpIndicator(R.drawable.ic_back);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
        }


        ListView lv = findViewById(R.id.lv);

        File mainPath = Environment.getExternalStorageDirectory();
        // The folder name is the preference keyed by the radioName string resource; with no saved
        // value the path is the storage root plus a trailing slash.
        File appAudiosPath = new File(mainPath + "/" + settings.getString(getString(R.string.radioName), ""));

        // listFiles returns null when the folder is missing or unreadable; the null check below
        // then leaves the list empty.
        File[] files = appAudiosPath.listFiles();

        List<AudioFile> audios = new ArrayList<>();
        if (files != null) {
            // newest recordings first
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(final File o1, final File o2) {
                    // Comparing o2 against o1 sorts larger timestamps, that is newer files, to the
                    // front.
                    return Long.valueOf(o2.lastModified()).compareTo(o1.lastModified());
                }
            });

            for (File f : files) {
                AudioFile audio = new AudioFile();
                String name = f.getName();
                audio.setName(name);
                String time = "";
                // A file whose length can't be read is still listed, with an empty time string.
                try {
                    time = getDuration(f.getPath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                audio.setTime(time);
                audio.setPath(f.getPath());
                audios.add(audio);
            }
        }

        adapter = new DroidGarAudioAdapter(this, audios, this);
        lv.setAdapter(adapter);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public String getDuration(String path) throws java.io.IOException {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(path);
            // extractMetadata may return null for a file without a duration, making parseLong
            // throw; onCreate catches that.
            long duration = Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            String minutes_string = String.valueOf(duration / (1000 * 60));
            // Seconds aren't zero-padded: 65000 ms gives "1" and "5", so the result is "1:5".
            String seconds_string = String.valueOf(duration % (1000 * 60) / 1000);
            return minutes_string + ":" + seconds_string;
        } finally {
            // Released on every path, also when an earlier line throws.
            mmr.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!ignore) {
            isPlaying(isPlaying);
        }
        ignore = false;
    }

    @Override
    public void isPlaying(boolean playing) {
        if (playing) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
            } else {
                am.setStreamMute(AudioManager.STREAM_MUSIC, true);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
            } else {
                am.setStreamMute(AudioManager.STREAM_MUSIC, false);
            }
        }
        // Stores the negation of the reported state for the next onResume: after isPlaying(true)
        // mutes, a return calls isPlaying(false), which unmutes and stores true.
        isPlaying = !playing;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Stopping the adapter comes before finish, and returning true consumes the key so the
            // default back handling doesn't also run.
            adapter.stop();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
