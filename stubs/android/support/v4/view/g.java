// Stand-in for an obfuscated support-library class that the app names: it shows and hides the
// progress action view of a menu item (a ProgressBar action view with collapseActionView).
package android.support.v4.view;

import android.view.MenuItem;

public class g
{
    /** Hides the item's progress. */
    public static boolean a(MenuItem item)
    {
        return item.collapseActionView();
    }

    /** Shows the item's progress. */
    public static boolean b(MenuItem item)
    {
        return item.expandActionView();
    }
}
