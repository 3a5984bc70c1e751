package com.tt.inovanex.favourite;

import com.orm.SugarRecord;

/**
 * A song saved with the heart, keyed by its title (column song).
 */
public class Favourite extends SugarRecord {

    private String song;
    private String artist;
    private String coverUrl;

    public Favourite() {
    }

    public Favourite(String song, String artist, String coverUrl) {
        this.song = song;
        this.artist = artist;
        this.coverUrl = coverUrl;
    }

    public String getSong() {
        return song;
    }

    public String getArtist() {
        return artist;
    }
}
