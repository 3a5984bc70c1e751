package com.tt.inovanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tt.inovanex.data.CoverSearcher;
import com.tt.inovanex.data.MetadataRepository;
import com.tt.inovanex.data.Song;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NowPlayingTest extends AppTest {

    @Test
    public void showsTheStreamTitleAndTheNextOneWhenThePlayListMovesOn() {
        launch();
        assertTrue(waitFor(() -> text(R.id.tv_song).equals("Queen") && text(R.id.tv_artist).equals("Bohemian Rhapsody")));
        server.nextSong();
        assertTrue(host.runUntil(() -> text(R.id.tv_artist).equals("Sweet Child O' Mine"), 20000));
        assertEquals("Guns N' Roses", text(R.id.tv_song));
    }

    @Test
    public void theSongsCoverIsFoundAndShownWhenTheProgramHasNoImage() throws Exception {
        serveConfig(config -> config.put("programation", new JSONArray().put(program(1, "Sin imagen", "", "00:00", "23:59"))));
        int queen = colourOf("cover_queen.png");
        launch();
        assertTrue(waitFor(() -> shownColour(R.id.cover_main) == queen));
    }

    @Test
    public void aTitleWithoutDashIsAllArtist() throws Exception {
        MetadataRepository metadata = new MetadataRepository();
        metadata.setStreamUrl(streamUrl());
        server.nextSong();
        server.nextSong();
        Song song = metadata.getCurrentSong().blockingFirst();
        assertEquals("", song.song);
        assertEquals("Radio Demo FM", song.artist);
    }

    @Test
    public void aSongTheSearchDoesNotKnowHasNoCover() {
        new CoverSearcher().searchImage("", "Radio Demo FM").test().awaitDone(10, TimeUnit.SECONDS).assertError(Exception.class);
    }
}
