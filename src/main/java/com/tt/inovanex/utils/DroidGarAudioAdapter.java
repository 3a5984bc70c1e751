/*
 * Shows a list of AudioFile entries, inflating one row per entry with its name and time, and wires
 * three per-row buttons. Delete removes the file from disk and, only when that succeeds, removes
 * the entry from the adapter. Share and play each hand the file's path to another app as a file
 * Uri through an Intent. Play also reports to the OnPlayListener given at construction, so that
 * listener must not be null. getCount reads the list passed at construction.
 */
package com.tt.inovanex.utils;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.tt.inovanex.AudioFile;
import com.tt.inovanex.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * DroidGar audio adapter
 */

public class DroidGarAudioAdapter extends ArrayAdapter<AudioFile> {

    private String TAG = this.getClass().getSimpleName();
    private List<AudioFile> audioFiles;
    private Context context;
    private MediaPlayer mPlayer;
    private OnPlayListener onPlayListener;
    /**
     * The simple_list_item_1 layout given to the superclass is not used for rows, because getView
     * inflates its own row layout.
     */
    public DroidGarAudioAdapter(Context context, List<AudioFile> audioFiles, OnPlayListener onPlayListener) {
        super(context, android.R.layout.simple_list_item_1, audioFiles);
        this.context    = context;
        this.audioFiles = audioFiles;
        this.onPlayListener = onPlayListener;
    }

    /**
     * Returns early when no player is held. Otherwise it stops and releases the player and clears
     * the field, so a second call does nothing.
     */
    public void stop(){
        if (mPlayer == null) return;
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
    }

    public int getCount(){
        return audioFiles.size();
    }

    /**
     * Inflates a fresh row on every call and does not reuse convertView, then binds the entry at
     * position. Each listener captures that entry, so a click acts on the file shown in that row.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View row = inflater.inflate(R.layout.row_droidgar_audio_file, parent, false);
        final AudioFile audioFile = audioFiles.get(position);


        TextView textView = row.findViewById(R.id.name);
        TextView textDate = row.findViewById(R.id.time);
        textView.setText(audioFile.getName());
        textDate.setText(audioFile.getTime());

        //Action delete
        row.findViewById(R.id.action_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delete(audioFile);
            }
        });

        //Action Share
        row.findViewById(R.id.action_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share(audioFile.getPath());
            }
        });
        row.findViewById(R.id.action_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    play(audioFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        return row;
    }

    /**
     * Asks the system to open the file in an app that handles audio, then tells the listener that
     * playback started. If startActivity throws because no app matches, the listener is not told.
     */
    private void play(AudioFile file) throws IOException {
        Intent intent=new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(file.getPath())), "audio/*");
        context.startActivity(intent);
        onPlayListener.isPlaying(true);

    }
    private void share(String filePath) {

        Uri uri = Uri.fromFile(new File(filePath));
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("audio/*");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        context.startActivity(Intent.createChooser(share, "Share Sound File"));
    }

    /**
     * The entry leaves the list only when the file was actually deleted from disk. A failed delete
     * shows the longer error toast and keeps the row.
     */
    private void delete(AudioFile file) {

        File tmp = new File(file.getPath());
        if (tmp.delete()) {
            Toast.makeText(context,context.getString(R.string.audioborrado),Toast.LENGTH_SHORT).show();
            remove(file);
            notifyDataSetChanged();

        } else {
            Toast.makeText(context, context.getString(R.string.audionoborrado), Toast.LENGTH_LONG).show();
        }

    }
    public interface OnPlayListener {
        public void isPlaying(boolean playing);
    }
}
