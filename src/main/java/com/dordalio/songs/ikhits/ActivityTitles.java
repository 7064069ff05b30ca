package com.dordalio.songs.ikhits;

import android.content.Context;

/**
 * Titles of the activities named in activity_000_classes, by the same index.
 */
final class ActivityTitles
{
    private ActivityTitles()
    {
    }

    static String getTitle(Context context, int index)
    {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return ((index >= 0) && (index < titles.length)) ? titles[index] : "";
    }
}
