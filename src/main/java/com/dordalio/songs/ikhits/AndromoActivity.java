/*
 * Gives the app's activities a shared setup order. onCreate first has the subclass set its
 * content. Then, if the subclass enables the toolbar, it makes the layout's toolbar view the
 * action bar and shows the up arrow when the subclass says a parent is reachable. onPostCreate
 * runs after the subclass has built its views, reads the toolbar's solid colour and passes it to
 * the onToolbarSwatchReady hook. NavigationHelper derives reachability from a subclass's parent
 * class names.
 */
package com.dordalio.songs.ikhits;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toolbar;

/**
 * Base of the app's activities: lays out the subclass's content, sets its toolbar as the action
 * bar and hands the toolbar colour on once the subclass has built its views.
 */
public abstract class AndromoActivity extends FragmentActivity
{
    /**
     * Null when the toolbar is disabled or the layout has no R.id.toolbar view; every later
     * toolbar step checks for this.
     */
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before the toolbar lookup, because findViewById only sees the views that the
        // subclass's content adds here.
        setContentView();

        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setActionBar(toolbar);
                ActionBar actionBar = getActionBar();
                if (actionBar != null) {
                    // The up arrow follows the subclass's isParentReachable answer, which may come
                    // from NavigationHelper.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Before this point the subclass may not have inflated its views.
        int bgColor = -1;
        // bgColor stays -1 without a toolbar, and also when its background is not a plain
        // ColorDrawable, such as a gradient or a bitmap.
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable) {
                bgColor = ((ColorDrawable) background).getColor();
            }
        }
        // The title colour is always -1 here, so overrides must not rely on it.
        onToolbarSwatchReady(bgColor, -1);
    }

    protected void setToolbarTitle(int titleResId)
    {
        // Sets both the window title and the toolbar's title, so they stay the same when a toolbar
        // exists.
        setTitle(titleResId);
        if (toolbar != null) {
            toolbar.setTitle(titleResId);
        }
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems)
    {
        return true;
    }

    public void onDelayedAdLoad()
    {
    }

    protected void onToolbarSwatchReady(int bgColor, int titleColor)
    {
    }

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public static class NavigationHelper
    {
        /**
         * True only when the activity's parent class names name an activity other than itself.
         */
        public boolean isParentReachable(Activity activity, String style)
        {
            // Anything that is not an AndromoActivity is never reachable, and the style argument
            // is not read. For example, an activity whose simple name is DetailActivity, with
            // names {"", "DetailActivity", "MainActivity"}, skips the first two and returns true
            // on the third.
            if (activity instanceof AndromoActivity) {
                String own = activity.getClass().getSimpleName();
                String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
                if (names != null) {
                    for (String name : names) {
                        if ((name != null) && (name.length() > 0) && !name.equals(own)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }
}
