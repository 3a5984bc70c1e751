/*
 * Takes a Programation passed as a Serializable extra and fills the detail views with its name,
 * host and time span. Glide loads the image only when the program's showImage flag is set.
 */
package com.tt.inovanex.programation;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tt.inovanex.R;

import java.text.SimpleDateFormat;

/**
 * Shows the program handed in the extra "data".
 */
public class ProgramationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_programation);

        Programation programation = (Programation) getIntent().getSerializableExtra("data");
        // Formatting with the same "HH:mm" pattern in the default zone reverses Programation's
        // parse, so a start parsed from "09:30" shows as "09:30h".
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        ((TextView) findViewById(R.id.name)).setText(programation.getName().trim());
        ((TextView) findViewById(R.id.locutor)).setText(programation.getLocutor().trim());
        ((TextView) findViewById(R.id.time)).setText(format.format(programation.getStart()) + "h - "
                + format.format(programation.getEnd()) + "h");
        if (programation.showImage()) {
            // The image address is a base (setting inovanex.image.url) followed by the stored
            // image name.
            Glide.with(this)
                    .load(System.getProperty("inovanex.image.url", "https://app.instream.audio/image/") + programation.getImage())
                    .into((ImageView) findViewById(R.id.iv));
        }
    }
}
