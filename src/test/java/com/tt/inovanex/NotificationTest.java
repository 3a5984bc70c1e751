/*
 * Checks the player's notification: once the song plays it posts one notification whose expanded
 * controls show the title, and firing its PendingIntents pauses the player or closes the app and
 * removes the notification.
 */
package com.tt.inovanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;

public class NotificationTest extends AppTest {

    private NotificationManager notifications() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void press(String action) throws Exception {
        // Request codes 200 for close and 100 otherwise must match those the app registered;
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so send() then fails
        // with a NullPointerException.
        PendingIntent.getBroadcast(host.app, action.equals(HomeActivity.NOTIFICATION_INTENT_CLOSE) ? 200 : 100,
                new Intent(host.app, MyBroadcast.class).setAction(action), PendingIntent.FLAG_NO_CREATE).send();
    }

    private String controls(int line) {
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        // The expanded RemoteViews are inflated into real views to read their text.
        View controls = notification.bigContentView.apply(host.app, new FrameLayout(host.app));
        return ((TextView) controls.findViewById(line)).getText().toString();
    }

    @Test
    public void theControlsShowTheSongAndTheirButtonsToggleAndClose() throws Exception {
        launch();
        // Waits for playback, the song line and exactly one notification together.
        assertTrue(waitFor(() -> host.player.get().isPlayerPlaying() && text(R.id.tv_song).equals("Queen")
                && shadowOf(notifications()).size() == 1));

        press(HomeActivity.NOTIFICATION_INTENT_PLAY_PAUSE);
        // The pause shows in both the player and the state line.
        assertTrue(waitFor(() -> !host.player.get().isPlayerPlaying() && text(R.id.state).equals(home.getString(R.string.pause))));
        // The home screen's tv_song shows Queen, while the notification's first line shows
        // Bohemian Rhapsody.
        assertEquals("Bohemian Rhapsody", controls(R.id.notification_line_one));
        assertEquals("Queen", controls(R.id.notification_line_two));

        press(HomeActivity.NOTIFICATION_INTENT_CLOSE);
        // Close both finishes the home screen and clears the notification.
        assertTrue(waitFor(() -> home.isFinishing() && shadowOf(notifications()).size() == 0));
    }
}
