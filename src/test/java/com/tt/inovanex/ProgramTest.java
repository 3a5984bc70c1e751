package com.tt.inovanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tt.inovanex.data.ProgrammingRepository;
import com.tt.inovanex.programation.Programation;

import io.reactivex.Observable;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramTest extends AppTest {

    @Test
    public void theProgramOnAirShowsItsNameAndImage() throws Exception {
        serveConfig(config -> config.put("metadata", 0)
                .put("programation", new JSONArray().put(program(7, "Todo el dia", "prog_morning.png", "00:00", "23:59"))));
        int morning = colourOf("prog_morning.png");
        launch();
        assertTrue(waitFor(() -> text(R.id.tv_radio_name).equals("Todo el dia") && shownColour(R.id.cover_main) == morning));
        // With metadata off, the fixed live texts stand for artist and song.
        assertEquals("EN VIVO | ON AIR", text(R.id.tv_artist));
    }

    @Test
    public void withNoProgramOnAirTheRadioNameShows() throws Exception {
        boolean morning = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12;
        serveConfig(config -> config.put("programation", new JSONArray()
                .put(program(7, "Otra hora", "", morning ? "13:00" : "01:00", morning ? "14:00" : "02:00"))));
        launch();
        assertTrue(waitFor(() -> text(R.id.tv_radio_name).equals("Radio Demo FM")));
    }

    @Test
    public void aProgramIsOnFromItsStartMinuteUntilBeforeItsEndOnItsDaysOnly() throws Exception {
        String now = new SimpleDateFormat("HH:mm").format(new Date());
        JSONObject otherDays = program(2, "Otro dia", "", now, "23:59");
        for (String day : DAYS) {
            otherDays.put(day, 0);
        }
        ProgrammingRepository repository = new ProgrammingRepository();
        repository.updateProgrammings(Arrays.asList(new Programation(program(1, "Termina", "", "00:00", now)),
                new Programation(otherDays), new Programation(program(3, "Empieza", "", now, "23:59"))));
        assertEquals("Empieza", Observable.wrap(repository.getCurrentProgram()).blockingFirst().getName());
    }
}
