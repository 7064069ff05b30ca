// Stand-in for the ad service, which is not rebuilt here: it shows no ad and leaves the ad
// layout empty.
package com.dordalio.songs.ikhits;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager
{
    private AdManager()
    {
    }

    static void loadContentAd(Activity activity, LinearLayout layout)
    {
        if (layout != null) {
            layout.removeAllViews();
        }
    }

    static void reset()
    {
    }
}
