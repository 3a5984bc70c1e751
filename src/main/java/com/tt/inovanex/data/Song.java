package com.tt.inovanex.data;

/**
 * A title read from the stream's metadata, split into song and artist.
 */
public class Song {
    public final String song;
    public final String artist;
    public final String streamTitle;

    public Song(String song, String artist, String streamTitle) {
        this.song = song;
        this.artist = artist;
        this.streamTitle = streamTitle;
    }
}
