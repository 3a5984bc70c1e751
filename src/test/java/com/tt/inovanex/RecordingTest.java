package com.tt.inovanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class RecordingTest extends AppTest {

    @Test
    public void theRecordButtonRecordsTheRadioIntoItsFolderAndDeleteRemovesTheFile() {
        launch();
        assertTrue(waitFor(() -> host.player.get().isPlayerPlaying()));
        TextView record = home.findViewById(R.id.action_record);
        File folder = new File(Environment.getExternalStorageDirectory(), "Radio Demo FM");

        record.performClick();
        assertEquals("Preparando", record.getText().toString());
        assertTrue(waitFor(() -> record.getText().toString().equals("Grabando...")
                && folder.listFiles() != null && folder.listFiles().length == 1 && folder.listFiles()[0].length() > 4096));
        File take = folder.listFiles()[0];

        record.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Radio Demo FM/" + take.getName(), shadowOf(dialog).getMessage().toString());
        assertEquals("Grabar", record.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(waitFor(() -> !take.exists()));
    }

    @Test
    public void recordingWithNoStreamToRecordPutsTheButtonBack() throws Exception {
        serveConfig(config -> config.put("stream_url", "http://127.0.0.1:1/stream"));
        launch();
        assertTrue(waitFor(() -> text(R.id.tv_song).equals("NO HAY TRANSMISI\u00d3N")));
        TextView record = home.findViewById(R.id.action_record);

        record.performClick();
        assertEquals("Preparando", record.getText().toString());
        assertTrue(waitFor(() -> record.getText().toString().equals("Grabar") && record.getTag().equals(0) && record.isClickable()));
    }
}
