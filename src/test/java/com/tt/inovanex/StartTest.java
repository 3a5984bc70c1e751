package com.tt.inovanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void launcherShowsTheRadioNameFromTheConfigServer() {
        launch();
        assertTrue(waitFor(() -> banner().equals("Radio Demo FM")));
        assertEquals("Radio Demo FM", stored(R.string.radioName));
    }
}
