package com.tt.inovanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

public class RecordingsTest extends AppTest {
    private File older, newer;
    private ListView list;

    private DroidGarListAudio openFromTheDrawer() throws Exception {
        launch();
        waitForSong();
        File folder = new File(Environment.getExternalStorageDirectory(), "Radio Demo FM");
        folder.mkdirs();
        older = Files.write(new File(folder, "older.mp3").toPath(), new byte[]{1}).toFile();
        newer = Files.write(new File(folder, "newer.mp3").toPath(), new byte[]{2}).toFile();
        older.setLastModified(System.currentTimeMillis() - 60000);
        ShadowMediaMetadataRetriever.addMetadata(newer.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "125000");

        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_recordings));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("playing", false));
        DroidGarListAudio recordings = Robolectric.buildActivity(DroidGarListAudio.class, intent).setup().get();
        list = recordings.findViewById(R.id.lv);
        return recordings;
    }

    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theDrawerListsTheRecordingsNewestFirstToPlayShareAndDelete() throws Exception {
        DroidGarListAudio recordings = openFromTheDrawer();
        assertEquals("newer.mp3", text(row(0), R.id.name));
        assertEquals("2:5", text(row(0), R.id.time));
        assertEquals("older.mp3", text(row(1), R.id.name));
        assertEquals("", text(row(1), R.id.time));

        row(0).findViewById(R.id.action_play).performClick();
        Intent play = shadowOf(recordings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(newer), play.getData());
        assertEquals("audio/*", play.getType());
        assertTrue(((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).isStreamMute(AudioManager.STREAM_MUSIC));

        row(0).findViewById(R.id.action_share).performClick();
        Intent share = shadowOf(recordings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(newer), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertFalse(recordings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        row(0).findViewById(R.id.action_delete).performClick();
        assertTrue(!newer.exists() && list.getAdapter().getCount() == 1);
        assertEquals(recordings.getString(R.string.audioborrado), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRecordingThatCannotBeDeletedKeepsItsRow() throws Exception {
        DroidGarListAudio recordings = openFromTheDrawer();
        older.delete();
        row(1).findViewById(R.id.action_delete).performClick();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(recordings.getString(R.string.audionoborrado), ShadowToast.getTextOfLatestToast());
    }
}
