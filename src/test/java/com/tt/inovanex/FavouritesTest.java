/*
 * Checks the heart button on the home screen: a tap saves the current song as a Favourite and
 * fills the heart, the saved song appears in the favourites list, a second tap removes it, and a
 * blank song is not saved.
 */
package com.tt.inovanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.support.v4.content.ContextCompat;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tt.inovanex.favourite.Favourite;
import com.tt.inovanex.favourite.FavouriteList;

import org.junit.Test;

public class FavouritesTest extends AppTest {

    private void assertHeart(int mipmap) {
        ImageView heart = home.findViewById(R.id.actionAddFavourite);
        // Drawables from the same resource share one ConstantState, so this tells which mipmap the
        // heart shows without comparing pixels.
        assertSame(ContextCompat.getDrawable(home, mipmap).getConstantState(), heart.getDrawable().getConstantState());
    }

    private long count() {
        // Counts every stored Favourite record.
        return Favourite.count(Favourite.class);
    }

    @Test
    public void heartSavesTheSongWhichStaysFilledAndIsListedInFavourites() {
        launch();
        waitForSong();
        // Captured before the tap to compare with the list entry.
        String song = text(R.id.tv_song), artist = text(R.id.tv_artist);
        home.findViewById(R.id.actionAddFavourite).performClick();
        assertHeart(R.mipmap.ic_heart_fill);

        ListView list = open(FavouriteList.class, select(R.id.nav_favourites)).findViewById(R.id.lv_favourites);
        // Pausing and resuming the home screen checks the heart is still filled when it comes
        // back.
        controller.pause().resume();
        assertHeart(R.mipmap.ic_heart_fill);
        // One row means exactly one favourite was saved.
        assertEquals(1, list.getChildCount());
        assertEquals(song, ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals(artist, ((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void heartTappedAgainRemovesTheSongAndAnEmptySongIsIgnored() {
        launch();
        waitForSong();
        home.findViewById(R.id.actionAddFavourite).performClick();
        home.findViewById(R.id.actionAddFavourite).performClick();
        assertEquals(0, count());
        assertHeart(R.mipmap.ic_heart);

        ((TextView) home.findViewById(R.id.tv_song)).setText(" ");
        home.findViewById(R.id.actionAddFavourite).performClick();
        assertEquals(0, count());
    }
}
