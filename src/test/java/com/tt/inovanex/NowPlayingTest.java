/*
 * Checks what the home screen shows for the song on air and how MetadataRepository reads it: the
 * stream's title split at the dash, the next title when the server moves on, a cover found by
 * CoverSearcher when the program has no image, and the ICY metadata cases served from a raw
 * socket.
 */
package com.tt.inovanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tt.inovanex.data.CoverSearcher;
import com.tt.inovanex.data.MetadataRepository;
import com.tt.inovanex.data.Song;

import io.reactivex.observers.TestObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics is needed so decoded images carry the pixels shownColour and colourOf compare.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NowPlayingTest extends AppTest {

    @Test
    public void showsTheStreamTitleAndTheNextOneWhenThePlayListMovesOn() {
        launch();
        // "Queen - Bohemian Rhapsody" is split at the dash: the part before goes into tv_song and
        // the part after into tv_artist.
        assertTrue(waitFor(() -> text(R.id.tv_song).equals("Queen") && text(R.id.tv_artist).equals("Bohemian Rhapsody")));
        server.nextSong();
        // The song change gets a longer 20 s wait.
        assertTrue(host.runUntil(() -> text(R.id.tv_artist).equals("Sweet Child O' Mine"), 20000));
        assertEquals("Guns N' Roses", text(R.id.tv_song));
    }

    @Test
    public void theSongsCoverIsFoundAndShownWhenTheProgramHasNoImage() throws Exception {
        // One program all day with an empty image, so show_image is 0 and the cover must come from
        // the search.
        serveConfig(config -> config.put("programation", new JSONArray().put(program(1, "Sin imagen", "", "00:00", "23:59"))));
        int queen = colourOf("cover_queen.png");
        launch();
        assertTrue(waitFor(() -> shownColour(R.id.cover_main) == queen));
    }

    @Test
    public void aTitleWithoutDashIsAllArtist() throws Exception {
        MetadataRepository metadata = new MetadataRepository();
        metadata.setStreamUrl(streamUrl());
        // Two moves on reach a title with no dash, so the whole title becomes the artist and the
        // song is empty.
        server.nextSong();
        server.nextSong();
        Song song = metadata.getCurrentSong().blockingFirst();
        assertEquals("", song.song);
        assertEquals("Radio Demo FM", song.artist);
    }

    @Test
    public void aSongTheSearchDoesNotKnowHasNoCover() {
        // An empty song with this artist must end in an error within 10 s.
        new CoverSearcher().searchImage("", "Radio Demo FM").test().awaitDone(10, TimeUnit.SECONDS).assertError(Exception.class);
    }

    /** Answers one request with the response, then holds the connection open until the reader closes it. */
    private TestObserver<Song> read(String head, byte... metaBlock) throws Exception {
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        response.write(head.getBytes("ISO-8859-1"));
        // 16 bytes of audio, matching icy-metaint 16, come before the metadata block.
        response.write(new byte[16]);
        response.write(metaBlock);
        ServerSocket server = new ServerSocket(0);
        Thread thread = new Thread(() -> {
            try (ServerSocket s = server; Socket c = s.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "ISO-8859-1"));
                // Request headers are skipped up to the blank line, and after the reply the loop
                // drains until the client closes, so the reader must stop after the block, not on
                // end of stream.
                while (!in.readLine().isEmpty()) { }
                c.getOutputStream().write(response.toByteArray());
                while (in.read() != -1) { }
            } catch (IOException e) {
                // the reader went away
            }
        });
        // Daemon, so a connection never made does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        MetadataRepository metadata = new MetadataRepository();
        metadata.setStreamUrl("http://localhost:" + server.getLocalPort() + "/stream");
        // The socket read runs on the io scheduler, bounded at 5 s.
        return metadata.getCurrentSong().subscribeOn(Schedulers.io()).test().awaitDone(5, TimeUnit.SECONDS);
    }

    @Test
    public void aTitleFillingItsBlockIsReadAnEmptyBlockGivesNoneAndNoIntervalFails() throws Exception {
        String http = "HTTP/1.0 200 OK\r\nicy-metaint: 16\r\n\r\n";
        // The length byte 2 means 2 x 16 = 32 bytes, which the 32-character StreamTitle text fills
        // exactly.
        byte[] full = "\2StreamTitle='Cher - Believe 98';".getBytes("ISO-8859-1");
        read(http, full).assertValue(song -> song.song.equals("Cher") && song.artist.equals("Believe 98"));
        // A length byte of 0 means no metadata, giving an empty song and artist.
        read(http, (byte) 0).assertValue(song -> song.song.isEmpty() && song.artist.isEmpty());
        // Without an interval the fetch fails at once, rather than reading the endless audio.
        read("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n\r\n").assertError(Exception.class);
    }
}
