/*
 * Handles the daily broadcast scheduled from AdapterProgramation. It loads the Programation whose
 * m_id column equals the intent's action and rebuilds today's start time from it. The broadcast is
 * dropped when the current time is past that start or the program is not flagged for today's
 * weekday. Otherwise the program image is loaded as a bitmap, and once it is ready a notification
 * naming the program is posted that opens HomeActivity.
 */
package com.tt.inovanex.programation;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.tt.inovanex.HomeActivity;
import com.tt.inovanex.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AlarmProgramStartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {

        Log.e("asd","Alarma suena!");
        // The program is looked up by the action string set when scheduling. The "data" extra put
        // on the intent is not read here.
        Programation programation = Select.from(Programation.class).where(Condition.prop("m_id").eq(intent.getAction())).first();

        SimpleDateFormat format = new SimpleDateFormat("HH:mm");

        // The current hour and minute are compared below against the program's start, so a
        // broadcast delivered late can be dropped.
        int hour_act =  Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int minute_act =  Calendar.getInstance().get(Calendar.MINUTE);

        Log.e("hora","hora actual "+hour_act+":"+minute_act);

        Calendar calendar = Calendar.getInstance();
        // Same derivation as in the adapter: a start that formats as "21:30" makes hour 21 and
        // minute 30 for the check below.
        String[] hourAndMinute = format.format(new Date(programation.getStart())).split(":");
        if(hourAndMinute.length < 1) return;
        calendar.set(Calendar.HOUR_OF_DAY,Integer.valueOf(hourAndMinute[0]));
        calendar.set(Calendar.MINUTE,Integer.valueOf(hourAndMinute[1]));
        calendar.set(Calendar.SECOND,1);

        int hour =  calendar.get(Calendar.HOUR_OF_DAY);
        int minute =  calendar.get(Calendar.MINUTE);

        Log.e("hora","hora alarma "+hour+":"+minute);

        // The alarm is dropped when the current time is past the start hour, or past the start
        // minute within that hour. For example, at 10:05 with a 09:10 start, the hour test
        // returns here.
        if(hour_act > hour || (hour_act == hour && minute_act > minute)) return;


        // isValidDay gates on today's weekday flag of the program, so a daily repeating alarm only
        // notifies on the days the program airs.
        if(!isValidDay(programation)) return;
        final String name = programation.getName();
        final NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String imageUrl = System.getProperty("inovanex.image.url", "https://app.instream.audio/image/") + programation.getImage();

        // The notification is built only inside onResourceReady, so posting it depends on the
        // image bitmap finishing loading.
        Glide.with(context)
                .asBitmap()
                .load(imageUrl)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        NotificationCompat.Builder mBuilder =
                                new NotificationCompat.Builder(context,"")
                                        .setSmallIcon(R.mipmap.ic_logo)
                                        .setLargeIcon(resource)
                                        .setContentTitle("Tu programa favorito esta por comenzar")
                                        .setContentText(name)
                                        .setOngoing(false)
                                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                        .setAutoCancel(true);

                        // Creates an Intent for the Activity
                        Intent notifyIntent = new Intent(context, HomeActivity.class);
                        // CLEAR_TOP with SINGLE_TOP brings an existing HomeActivity to the top
                        // instead of stacking a new instance.
                        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);
// Creates the PendingIntent
                        PendingIntent notifyPendingIntent =
                                PendingIntent.getActivity(
                                        context,
                                        0,
                                        notifyIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT
                                );


                        mBuilder.setContentIntent(notifyPendingIntent);
                        // The notification id is fixed, so each new program notification replaces
                        // any earlier one still shown.
                        mNotifyMgr.notify(112312345, mBuilder.build());
                    }
                });
    }


    /**
     * Maps Calendar.DAY_OF_WEEK for now to the program's matching day flag, for example WEDNESDAY
     * returns isMiercoles(). Any value outside the seven days returns false.
     */
    public boolean isValidDay(Programation programation){
        Calendar calendar=Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        if(Calendar.MONDAY == day){
            return programation.isLunes();
        }
        if(Calendar.TUESDAY == day){
            return programation.isMartes();
        }
        if(Calendar.WEDNESDAY == day){
            return programation.isMiercoles();
        }
        if(Calendar.THURSDAY == day){
            return programation.isJueves();
        }
        if(Calendar.FRIDAY == day){
            return programation.isViernes();
        }
        if(Calendar.SATURDAY == day){
            return programation.isSabado();
        }
        if(Calendar.SUNDAY == day){
            return programation.isDomingo();
        }
        return false;
    }
}
