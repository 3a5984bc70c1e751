package com.tt.inovanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tt.inovanex.programation.Alarm;
import com.tt.inovanex.programation.AlarmProgramStartReceiver;
import com.tt.inovanex.programation.DaysTabActivity;
import com.tt.inovanex.programation.Programation;
import com.tt.inovanex.programation.ProgramationActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class ScheduleTest extends AppTest {

    private DaysTabActivity days;

    private void openSchedule() {
        days = open(DaysTabActivity.class, new Intent(host.app, DaysTabActivity.class));
    }

    private ListView list(int position) {
        Fragment f = days.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + position);
        return f == null ? null : (ListView) f.getView();
    }

    /** The list of the day at position, shown by tapping its tab. */
    private ListView page(int position) {
        ((TabLayout) days.findViewById(R.id.tabs)).getTabAt(position).select();
        waitFor(() -> list(position) != null);
        return list(position);
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf(host.app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private String row(ListView list, int id) {
        return ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
    }

    @Test
    public void drawerScheduleListsMondaysProgramsWithInfoAndBell() {
        launch();
        assertTrue(waitFor(() -> navItem(R.id.nav_prog).isVisible()));
        days = open(DaysTabActivity.class, select(R.id.nav_prog));
        ListView monday = page(0);
        assertEquals(4, monday.getCount());
        assertEquals("Madrugada Demo", row(monday, R.id.name));
        assertEquals("Carlos Ruiz", row(monday, R.id.locutor));
        assertEquals("00:00h - 06:00h", row(monday, R.id.time));
        assertEquals(0.85f, list(1).getScaleX(), 0.01f);

        monday.getChildAt(0).findViewById(R.id.info).performClick();
        ProgramationActivity info = open(ProgramationActivity.class, shadowOf(days).getNextStartedActivity());
        assertEquals("Madrugada Demo", ((TextView) info.findViewById(R.id.name)).getText().toString());

        monday.getChildAt(0).findViewById(R.id.alarm).performClick();
        ScheduledAlarm alarm = alarms().get(0);
        assertEquals("00:00", String.format("%tR", alarm.getTriggerAtMs()));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmProgramStartReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals("1", fired.getAction());
        assertEquals(View.VISIBLE, monday.getChildAt(0).findViewById(R.id.alarmset).getVisibility());
    }

    @Test
    public void setBellCancelsOnlyItsProgramsAlarmAfterARestart() throws Exception {
        saveProgram(7, "10:00", 0);
        saveProgram(8, "11:00", 0);
        openSchedule();
        page(0).getChildAt(0).findViewById(R.id.alarm).performClick();
        page(0).getChildAt(1).findViewById(R.id.alarm).performClick();

        openSchedule();
        View row = page(0).getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.alarmset).getVisibility());
        row.findViewById(R.id.alarmset).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.alarm).getVisibility());
        assertEquals(1, alarms().size());
        assertEquals("8", shadowOf(alarms().get(0).operation).getSavedIntent().getAction());
        assertEquals(1, Alarm.count(Alarm.class));
        assertEquals(8, Alarm.first(Alarm.class).getPrograming());
    }

    @Test
    @Config(qualifiers = "fr")
    public void tabsRunMondayToSundayWithoutPeriodsEachListingItsDay() throws Exception {
        for (int d = 0; d < 7; d++) saveProgram(d, "10:00", d);
        openSchedule();
        String[] titles = {"lun", "mar", "mer", "jeu", "ven", "sam", "dim"};
        for (int d = 0; d < 7; d++) {
            assertEquals(titles[d], ((TabLayout) days.findViewById(R.id.tabs)).getTabAt(d).getText().toString());
            ListView list = page(d);
            assertEquals(1, list.getCount());
            assertEquals("P" + d, ((Programation) list.getItemAtPosition(0)).getName());
        }
    }
}
