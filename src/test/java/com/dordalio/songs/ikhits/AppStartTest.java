/*
 * Launches the main activity and checks two things: that the list shows one row per entry of the
 * track arrays, in order, with a playlist entry replaced by its two remote tracks, and that the
 * action bar carries the app title.
 */
package com.dordalio.songs.ikhits;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The tall screen lets every row be laid out, since only laid-out rows are children of the
 * RecyclerView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class AppStartTest
{
    @Test
    public void opensWithOneRowPerTrackOfTheArrays()
    {
        Audio535940 activity = new Host().launch();
        Resources resources = activity.getResources();
        String[] titles = resources.getStringArray(R.array.Audio535940_track_titles);
        String[] types = resources.getStringArray(R.array.Audio535940_track_types);
        List<String> expected = new ArrayList<>();
        // The titles and types arrays are read as parallel, index by index.
        for (int i = 0; i < titles.length; i++) {
            // The remote playlist's entries stand in its place.
            expected.addAll("playlist".equals(types[i]) ? Arrays.asList("Tone C", "Tone D")
                                                         : Arrays.asList(titles[i]));
        }

        RecyclerView recycler = activity.findViewById(R.id.recycler);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            shown.add(((TextView) recycler.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
        assertEquals(expected, shown);
        assertEquals("IK Hits", activity.getActionBar().getTitle().toString());
    }
}
