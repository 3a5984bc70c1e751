package com.tt.inovanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void launcherShowsTheRadioNameFromTheConfigServer() {
        launch();
        assertTrue(waitFor(() -> text(R.id.radio_name_banner).equals("Radio Demo FM")));
        assertEquals("Radio Demo FM", stored(R.string.radioName));
    }
}
