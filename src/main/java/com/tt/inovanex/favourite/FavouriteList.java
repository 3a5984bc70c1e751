/*
 * Reads every Favourite row from Sugar's database once, in onCreate, and shows each one in the
 * platform's two-line list row. The list doesn't refresh while this screen stays open.
 */
package com.tt.inovanex.favourite;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tt.inovanex.R;

/**
 * Lists the saved favourites, each song with its artist.
 */
public class FavouriteList extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourite_list);

        ListView list = findViewById(R.id.lv_favourites);
        // The adapter is given text1, so its default toString text goes there first and getView
        // overwrites it. listAll reads the whole table on the main thread.
        list.setAdapter(new ArrayAdapter<Favourite>(this, android.R.layout.simple_list_item_2,
                android.R.id.text1, Favourite.listAll(Favourite.class)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                Favourite favourite = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(favourite.getSong());
                ((TextView) row.findViewById(android.R.id.text2)).setText(favourite.getArtist());
                return row;
            }
        });
    }
}
