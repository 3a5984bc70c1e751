/*
 * Renders each Programation as a list row showing its name, locutor, start–end time, a
 * Glide-loaded image and a background colour that alternates by position. It also wires the row's
 * buttons: the info button opens ProgramationActivity with the item, and a pair of alarm icons
 * shows whether a stored Alarm record exists for the program's id. Tapping the unset icon
 * schedules a daily repeating broadcast to AlarmProgramStartReceiver and saves an Alarm. Tapping
 * the set icon cancels that broadcast and deletes the record. All rows and their listeners share
 * the alarms field, which getView reloads each time it binds a row.
 */
package com.tt.inovanex.programation;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tt.inovanex.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AdapterProgramation extends ArrayAdapter<Programation> {

    /**
     * Stored Alarm records, read from the database by getView and again right after an alarm is
     * scheduled; every row's click listeners read this same list.
     */
    private List<Alarm> alarms;

    AdapterProgramation(Context context, List<Programation> days) {
        super(context, 0, days);
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Get the data item for this position
        final Programation programation = getItem(position);
        // Reloading on every bind keeps the icons current after alarms change, for example when
        // the day fragment calls notifyDataSetChanged as its tab becomes visible.
        alarms = Alarm.listAll(Alarm.class);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.programation_row, parent, false);
        }

        // Both branches set a colour because recycled views keep the last one: even positions get
        // barra_color and odd positions get fondo_color2.
        if(position % 2 == 0){
            convertView.setBackgroundColor(getContext().getResources().getColor(R.color.barra_color));
        }else{
            convertView.setBackgroundColor(getContext().getResources().getColor(R.color.fondo_color2));
        }


        // Lookup view for data population
        TextView name = convertView.findViewById(R.id.name);
        TextView locutor = convertView.findViewById(R.id.locutor);
        TextView time = convertView.findViewById(R.id.time);

        final ImageView iv = convertView.findViewById(R.id.iv);
        // The base comes from the system property inovanex.image.url, or a built-in default when
        // it is unset, and the program's image name is appended to it.
        String imageUrl = System.getProperty("inovanex.image.url", "https://app.instream.audio/image/") + programation.getImage();

        ImageButton info = convertView.findViewById(R.id.info);

        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(),ProgramationActivity.class);
                intent.putExtra("data",programation);
                getContext().startActivity(intent);
            }
        });

        final ImageView alarm = convertView.findViewById(R.id.alarm);
        final ImageView alarmset = convertView.findViewById(R.id.alarmset);


        // The loop stops at the first stored alarm whose programing value equals this program's id
        // and shows the set icon. Entries before the match set the unset icon, and the match then
        // overrides it.
        for (int i = 0 ; i<alarms.size();i++){
            if (alarms.get(i).getPrograming() == programation.getmId()){
                alarm.setVisibility(View.GONE);
                alarmset.setVisibility(View.VISIBLE);
                break;
            }else{
                alarm.setVisibility(View.VISIBLE);
                alarmset.setVisibility(View.GONE);

            }
        }

        // With no stored alarms the loop never runs, so this reset stops a recycled view from
        // keeping the previous row's set icon.
        if (alarms.size() == 0){
            alarm.setVisibility(View.VISIBLE);
            alarmset.setVisibility(View.GONE);

        }

        alarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Builds a Calendar for today at the program's start hour and minute, with seconds
                // set to 1. For example, a start that formats as "21:30" gives today at 21:30:01.
                // The Calendar's day is not moved forward when that time has already passed.
                SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                Calendar calendar = Calendar.getInstance();
                String[] hourAndMinute = format.format(new Date(programation.getStart())).split(":");
                if(hourAndMinute.length < 1) return;
                calendar.set(Calendar.HOUR_OF_DAY,Integer.valueOf(hourAndMinute[0]));
                calendar.set(Calendar.MINUTE,Integer.valueOf(hourAndMinute[1]));
                calendar.set(Calendar.SECOND,1);

                Log.e("asd"," alarma puesta a las " + calendar.get(Calendar.HOUR_OF_DAY) + ":"+calendar.get(Calendar.MINUTE));

                AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(getContext(),AlarmProgramStartReceiver.class);
                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.putExtra("data",programation);
                // The action carries the program id. The receiver finds the Programation by this
                // string, and cancelling needs an intent with the same action, because extras are
                // ignored when PendingIntents are matched.
                intent.setAction(""+programation.getmId());
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0,intent,programation.getmId());
                // Repeats every INTERVAL_DAY from the first trigger. The receiver itself drops
                // runs that are late or that fall on weekdays the program is not scheduled for.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY, pendingIntent);

                // The saved record is what later getView calls check to show the set icon for this
                // program.
                Alarm newAlarm = new Alarm();
                newAlarm.setPrograming(programation.getmId());
                newAlarm.setActive(true);
                newAlarm.save();

                alarms = Alarm.listAll(Alarm.class);
                alarm.setVisibility(View.GONE);
                alarmset.setVisibility(View.VISIBLE);
            }
        });


        alarmset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For each stored alarm matching this program, rebuilds the same component and
                // action used when scheduling so that cancel finds the pending broadcast, then
                // deletes the record and shows the unset icon.
                for (int i = 0 ; i<alarms.size();i++){
                    if (alarms.get(i).getPrograming() == programation.getmId()){
                        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
                        Intent intent = new Intent(getContext(),AlarmProgramStartReceiver.class);
                        intent.putExtra("data",programation);
                        // The action must match the scheduled intent for the cancel to take effect
                        intent.setAction(""+programation.getmId());
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0,intent,programation.getmId());
                        alarmManager.cancel(pendingIntent);
                        alarms.get(i).delete();
                        alarm.setVisibility(View.VISIBLE);
                        alarmset.setVisibility(View.GONE);

                    }
                }
            }
        });

        // Populate the data into the template view using the data object
        name.setText(programation.getName().trim());
        locutor.setText(programation.getLocutor().trim());

        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        // Formats start and end as "HH:mm" with an "h" suffix, for example "09:00h - 11:00h".
        time.setText(format.format(programation.getStart()) + "h - " + format.format(programation.getEnd()) + "h");
        Glide.with(getContext()).load(imageUrl).into(iv);
        // Return the completed view to render on screen
        return convertView;
    }
}
