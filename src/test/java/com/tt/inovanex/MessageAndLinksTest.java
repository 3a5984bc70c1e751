/*
 * Checks the message form and the drawer's links: the form is reached from the drawer and the send
 * button, refuses an empty message, and reports sent or failed sends, which the server records;
 * each social and web item opens a MyWebView with its stored address, and share sends the share
 * text as plain text.
 */
package com.tt.inovanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.tt.inovanex.message.MessageActivity;
import com.tt.inovanex.social.MyWebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MessageAndLinksTest extends AppTest {

    private boolean toasted(int text) {
        // Compares the latest toast with a string resource.
        return host.app.getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendButtonAndDrawerOpenTheFormWhichRefusesEmptyAndTellsSentOrFailed() {
        launch();
        // The drawer item is checked only for its target; the form itself is opened from the send
        // button's intent.
        assertEquals(MessageActivity.class.getName(), select(R.id.nav_message).getComponent().getClassName());
        home.findViewById(R.id.actionSendMessage).performClick();
        MessageActivity form = open(MessageActivity.class, shadowOf(home).getNextStartedActivity());
        EditText message = form.findViewById(R.id.et_message);

        form.findViewById(R.id.btn_send).performClick();
        // An empty form is refused before any request.
        assertTrue(toasted(R.string.message_empty));
        ((EditText) form.findViewById(R.id.et_name)).setText("Ana");
        message.setText("Hola radio");
        form.findViewById(R.id.btn_send).performClick();
        assertTrue(waitFor(() -> toasted(R.string.message_sent)));
        // The server's record list holds exactly this one message.
        assertEquals("[radio 1001: name=Ana, message=Hola radio]", server.messages().toString());

        // Pointing the message URL at port 1, where nothing listens, makes the next send fail.
        System.setProperty("inovanex.message.url", "http://127.0.0.1:1/api/message/");
        message.setText("Hola otra vez");
        form.findViewById(R.id.btn_send).performClick();
        assertTrue(waitFor(() -> toasted(R.string.message_error)));
    }

    @Test
    public void drawerLinksOpenTheirStoredAddressWithASchemeAndShareSendsTheText() {
        launch();
        // The links have addresses only once the config has been stored, which the web key shows.
        assertTrue(waitFor(() -> stored(R.string.web) != null));
        // Pairs of drawer item and the preference key holding its address; each started intent's
        // url extra must equal the stored value.
        int[][] links = {{R.id.nav_twitter, R.string.twitter}, {R.id.nav_facebook, R.string.face},
                {R.id.nav_google_plus, R.string.google}, {R.id.nav_instagram, R.string.instagram}, {R.id.nav_web, R.string.web}};
        for (int[] link : links) {
            assertEquals(stored(link[1]), select(link[0]).getStringExtra("url"));
        }
        MyWebView web = open(MyWebView.class, select(R.id.nav_twitter));
        // The loaded URL carries an http scheme.
        assertEquals("http://twitter.com/radiodemofm", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());

        Intent share = select(R.id.nav_share);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(host.app.getString(R.string.shareUrl), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
