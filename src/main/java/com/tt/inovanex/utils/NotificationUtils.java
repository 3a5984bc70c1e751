/*
 * Posts and cancels a single ongoing media-control notification. Its collapsed and expanded custom
 * layouts show a title, text, cover art, a play/pause button and a close button. Button taps go as
 * broadcasts to MyBroadcast, carrying the action strings the caller supplies, and tapping the body
 * opens HomeActivity. On Android O and later it first creates the low-importance channel the
 * builder names and deletes older channels. Both public methods use one fixed id, so each post
 * replaces the previous notification and cancel removes it.
 */
package com.tt.inovanex.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.tt.inovanex.HomeActivity;
import com.tt.inovanex.MyBroadcast;
import com.tt.inovanex.R;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationUtils {
    /**
     * Evaluates once, at class load, to 1. The counter is then discarded, so the id is the same on
     * every call.
     */
    private final static int NOTIFICATION_ID = new AtomicInteger(0).incrementAndGet();
    public static void showControlsNotification(Context context,Bitmap coverArt,String title,String text,boolean isPlaying,String actionClickPlay,String action_close){
        NotificationManager notMgr =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //Creación de intent para la notificación.
        Intent btnIntent = new Intent(context,MyBroadcast.class).setAction(actionClickPlay);
        Intent closeIntent = new Intent(context,MyBroadcast.class).setAction(action_close);
        // The distinct request codes 100 and 200 keep the play and close PendingIntents apart even
        // if both action strings are equal.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 100, btnIntent, 0);
        PendingIntent pendingIntentClose = PendingIntent.getBroadcast(context, 200, closeIntent, 0);
        Intent openActivityIntent = new Intent(context, HomeActivity.class);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, openActivityIntent, 0);


        /** fina intent para la notificaion **/

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created before the notification is built, because on O and later a
            // notification posted to a channel id that does not exist is not shown. Low importance
            // with no lights, vibration, badge or sound suits a control bar that is reposted
            // often.
            NotificationChannel androidChannel = new NotificationChannel("channel-inovanex.pushradio-ok",
                    "Notificaciones Barra", NotificationManager.IMPORTANCE_LOW);
            // Sets whether notifications posted to this channel should display notification lights
            androidChannel.enableLights(false);
            // Sets whether notification posted to this channel should vibrate.
            androidChannel.enableVibration(false);
            // Sets whether notifications posted to this channel show a badge on the launcher icon
            androidChannel.setShowBadge(false);
            androidChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
            androidChannel.setSound(null, null);

            notMgr.createNotificationChannel(androidChannel);
            // Each old channel is deleted in its own try block, so a failure on one does not skip
            // the others. Those errors are only logged.
            try {
                notMgr.deleteNotificationChannel("channel-inovanex.pushradio");

            }catch(Exception e){
                Log.e("notifdev","error borrando canal",e);
            }
            try{
                notMgr.deleteNotificationChannel("channel-inovanex.pushradio-new");
            }catch(Exception e){
                Log.e("notifdev","error borrando canal 2",e);
            }
            try{
                notMgr.deleteNotificationChannel("channel-inovanex.pushradio-final");
            }catch(Exception e){
                Log.e("notifdev","error borrando canal 3",e);
            }

        }
        /** inicio construye la notificación **/
        Notification  notification = new NotificationCompat.Builder(context, "channel-inovanex.pushradio-ok")
                .setSmallIcon(R.mipmap.ic_logo)
                .setContentIntent(contentIntent)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setContent(buildRemoteView(context, coverArt, title, text, isPlaying, pendingIntent,pendingIntentClose))
                .setCustomBigContentView(buildExpandedRemoteView(context, coverArt, title, text, isPlaying, pendingIntent,pendingIntentClose))
                .setOngoing(true)
                .build();

        // Assigning the field overwrites whatever flags the builder set, leaving only
        // FLAG_ONGOING_EVENT when the notification is posted.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        // Posting with the fixed id updates the existing notification in place, which is how a
        // change in play/pause state shows up.
        notMgr.notify(NOTIFICATION_ID, notification);

    }
    /**
     * Builds the large layout. isPlaying chooses the icon, so a playing stream shows the pause
     * image and a paused one shows the play image, while the button fires the caller's play action
     * in both cases.
     */
    private static RemoteViews buildExpandedRemoteView(Context context, Bitmap coverArt, String title, String text, boolean isPlaying, PendingIntent playIntent, PendingIntent closeIntent) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_expanded);
        remoteViews.setTextViewText(R.id.notification_line_one, title);
        remoteViews.setTextViewText(R.id.notification_line_two, text);

        remoteViews.setImageViewResource(R.id.notification_expanded_play,
                isPlaying
                        ? R.drawable.iconopausa
                        : R.drawable.botonplay);
        remoteViews.setImageViewBitmap(R.id.notification_image, coverArt);

        remoteViews.setOnClickPendingIntent(R.id.notification_expanded_play, playIntent);
        remoteViews.setOnClickPendingIntent(R.id.notification_expanded_close, closeIntent);

        return remoteViews;
    }

    /**
     * Binds the collapsed layout the same way as the expanded one, except that the play action
     * goes on the notification_play button id.
     */
    private static RemoteViews buildRemoteView(Context context, Bitmap coverArt, String title, String text, boolean isPlaying, PendingIntent playIntent, PendingIntent closeIntent) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification);

        remoteViews.setTextViewText(R.id.notification_line_one, title);
        remoteViews.setTextViewText(R.id.notification_line_two, text);

        remoteViews.setImageViewResource(R.id.notification_play,
                isPlaying
                        ? R.drawable.iconopausa
                        : R.drawable.botonplay);

        remoteViews.setImageViewBitmap(R.id.notification_image, coverArt);
        remoteViews.setOnClickPendingIntent(R.id.notification_play, playIntent);
        remoteViews.setOnClickPendingIntent(R.id.notification_expanded_close,closeIntent);
        return remoteViews;
    }


    /**
     * Cancels by the same fixed id used when posting and leaves the channel in place.
     */
    public static void cancelControlNotification(Context context){
        NotificationManager notMgr =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notMgr.cancel(NOTIFICATION_ID);



    }
}
