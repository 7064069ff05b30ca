package com.dordalio.songs.ikhits;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    /** The player type stored under "player_type", STREAM when none or an unknown one is stored. */
    static PlayerType getPlayerType(Context context)
    {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
