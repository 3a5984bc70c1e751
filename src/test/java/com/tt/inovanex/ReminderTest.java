package com.tt.inovanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.tt.inovanex.programation.AlarmProgramStartReceiver;

import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;

public class ReminderTest extends AppTest {

    /** Fires the alarm of a program that started minutesLate ago, airing daysAhead from today. */
    private void fire(int id, int minutesLate, int daysAhead) throws Exception {
        Calendar now = Calendar.getInstance();
        // Not at a minute's end (the receiver reads the clock again), nor at midnight.
        while (now.get(Calendar.SECOND) > 55 || now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) == 0) {
            Thread.sleep(500);
            now = Calendar.getInstance();
        }
        now.add(Calendar.MINUTE, -minutesLate);
        saveProgram(id, String.format("%tR", now), (now.get(Calendar.DAY_OF_WEEK) + 5 + daysAhead) % 7);
        new AlarmProgramStartReceiver().onReceive(host.app, new Intent("" + id));
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) host.app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void alarmAtTheProgramsStartPostsItsNameWithItsImageAfterTheAppWasClosed() throws Exception {
        launch();
        controller.pause().stop().destroy();
        fire(12, 0, 0);
        assertTrue(waitFor(() -> !posted().isEmpty()));
        Notification n = posted().get(0);
        assertEquals("Tu programa favorito esta por comenzar", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("P12", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.getLargeIcon());
        assertEquals(HomeActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void alarmBeforeTheStartHourAtALaterMinutePosts() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            // The local clock reads 10:30, so the program starts at 11:10.
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            int minutes = 630 - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE);
            TimeZone.setDefault(new SimpleTimeZone(minutes * 60000, "Local"));
            fire(13, -40, 0);
            assertTrue(waitFor(() -> !posted().isEmpty()));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void alarmFiredAMinuteLateOrOnADayOffAirPostsNothing() throws Exception {
        fire(10, 1, 0);
        fire(11, 0, 1);
        host.runUntil(() -> !posted().isEmpty(), 3000);
        assertTrue(posted().isEmpty());
    }
}
