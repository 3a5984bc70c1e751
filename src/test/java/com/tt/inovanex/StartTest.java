package com.tt.inovanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.view.Menu;

import com.orm.SugarRecord;
import com.tt.inovanex.programation.Programation;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void launcherLoadsTheConfigShowsTheRadioAndOnlyTheDrawerLinksItHas() {
        launch();
        assertTrue(waitFor(() -> banner().equals("Radio Demo FM")));
        assertEquals("Radio Demo FM", stored(R.string.radioName));

        Menu drawer = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        assertFalse(drawer.findItem(R.id.nav_facebook).isVisible());
        assertFalse(drawer.findItem(R.id.nav_google_plus).isVisible());
        assertTrue(drawer.findItem(R.id.nav_twitter).isVisible());
        assertTrue(drawer.findItem(R.id.nav_prog).isVisible());
        // Six programs are served; the one with a bad start time is skipped.
        assertEquals(5, SugarRecord.count(Programation.class));
    }
}
