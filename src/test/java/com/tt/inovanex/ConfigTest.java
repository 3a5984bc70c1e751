/*
 * Checks how ConfigRepository loads a radio's config: the error text shown when nothing can be
 * downloaded or cached, falling back to the last stored copy, rejecting an empty config and one
 * missing a required key, and the defaults and flag parsing of optional keys, edited in through
 * serveConfig.
 */
package com.tt.inovanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.tt.inovanex.data.Config;
import com.tt.inovanex.data.ConfigRepository;
import com.tt.inovanex.data.ProgrammingRepository;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ConfigTest extends AppTest {
    /**
     * Nothing listens on port 1 of the loopback address, so a connection there is refused.
     */
    private static final String NOWHERE = "http://127.0.0.1:1/";

    private ConfigRepository repository() {
        // Each call builds a new repository over the app's default shared preferences.
        return new ConfigRepository(new ProgrammingRepository(), PreferenceManager.getDefaultSharedPreferences(host.app));
    }

    @Test
    public void withNoServerAndNothingCachedTheErrorShowsInTheArtistLine() {
        System.setProperty("inovanex.config.url", NOWHERE);
        launch();
        assertTrue(waitFor(() -> text(R.id.tv_artist).contains("Connection refused")));
    }

    @Test
    public void aFailedDownloadFallsBackToTheCachedConfig() {
        ConfigRepository repository = repository();
        // This first fetch runs while the URL still points at the server; only after it is the URL
        // broken, so the second fetch's download fails and its result comes from what the first
        // left behind.
        repository.getConfig("1001").blockingFirst();
        System.setProperty("inovanex.config.url", NOWHERE);
        Config cached = repository.getConfig("1001").blockingFirst();
        assertEquals("Radio Demo FM", cached.name);
        assertTrue(cached.show_prog);
    }

    @Test
    public void anEmptyConfigIsRefusedAsIncomplete() {
        // awaitDone bounds the wait at 10 s before the error message is checked.
        repository().getConfig("1002").test().awaitDone(10, TimeUnit.SECONDS).assertErrorMessage("Configuracion incompleta");
    }

    @Test
    public void aMissingRequiredKeyIsWrongData() throws Exception {
        serveConfig(config -> config.remove("name"));
        repository().getConfig("1001").test().awaitDone(10, TimeUnit.SECONDS).assertErrorMessage("Datos incorrectos");
    }

    @Test
    public void optionalKeysHaveDefaultsAndFlagsAreOnOnlyForOne() throws Exception {
        serveConfig(config -> {
            config.remove("web");
            // A value of 2 reads as false, since only 1 turns a flag on; showImg stays true from
            // the server's own config.
            config.put("show_prog", 2);
            config.put("fixed_color", 1);
            config.put("metadata", 0);
        });
        Config config = repository().getConfig("1001").blockingFirst();
        assertEquals("", config.web);
        assertFalse(config.show_prog);
        assertTrue(config.fixed_color);
        assertFalse(config.showMeta);
        assertTrue(config.showImg);
    }
}
