/*
 * The message is checked on the main thread, posted through HttpHelper on an io thread, and the
 * outcome is shown back on the main thread. Every send joins one CompositeDisposable that
 * onDestroy clears, so a reply that arrives after the screen closes shows no toast.
 */
package com.tt.inovanex.message;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.Toast;

import com.tt.inovanex.R;
import com.tt.inovanex.data.networking.HttpHelper;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.net.URLEncoder;

/**
 * A form to write to the radio. The message is posted to the radio's message address (setting
 * inovanex.message.url, followed by the radio id) and the result is told with a toast.
 */
public class MessageActivity extends AppCompatActivity {

    private final CompositeDisposable subscriptions = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        EditText name = findViewById(R.id.et_name);
        EditText message = findViewById(R.id.et_message);
        findViewById(R.id.btn_send).setOnClickListener(view -> {
            String text = message.getText().toString().trim();
            // A blank or spaces-only message stops here with a toast. An empty name is still sent.
            if (text.isEmpty()) {
                Toast.makeText(this, getString(R.string.message_empty), Toast.LENGTH_SHORT).show();
                return;
            }
            // The radio id from resources is appended directly, e.g. a base ending in "/" and id
            // 42 give ".../message/42".
            String url = System.getProperty("inovanex.message.url", "https://app.radio-config.example/api/message/")
                    + getString(R.string.radio_id);
            // Both fields are URL-encoded as UTF-8, so a space or & in the text can't break the
            // form body. Another tap while a send is pending starts a second request.
            subscriptions.add(Observable.fromCallable(() -> HttpHelper.post(url,
                    "name=" + URLEncoder.encode(name.getText().toString().trim(), "UTF-8")
                            + "&message=" + URLEncoder.encode(text, "UTF-8")))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                        Toast.makeText(this, getString(R.string.message_sent), Toast.LENGTH_SHORT).show();
                        // Only the message box is cleared, so the name stays for the next send.
                        message.setText("");
                    }, e -> Toast.makeText(this, getString(R.string.message_error), Toast.LENGTH_LONG).show()));
        });
    }

    @Override
    protected void onDestroy() {
        subscriptions.clear();
        super.onDestroy();
    }
}
