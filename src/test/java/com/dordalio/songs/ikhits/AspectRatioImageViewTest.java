/*
 * Robolectric tests of how AspectRatioImageView measures itself. Each view is built from an
 * attribute set with fit flags, optional width and height ratios and an ancestor id, then given a
 * drawable of known intrinsic size. It is measured under chosen specs, and its measured width and
 * height are compared with the expected values.
 */
package com.dordalio.songs.ikhits;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * A null ratio or ancestor leaves that attribute unset, so the view's own default applies.
     */
    private AspectRatioImageView view(String fit, String widthRatio, String heightRatio, String ancestor,
                                      int imageWidth, int imageHeight)
    {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFit, fit);
        if (widthRatio != null) attrs.addAttribute(R.attr.aspectWidthRatio, widthRatio);
        if (heightRatio != null) attrs.addAttribute(R.attr.aspectHeightRatio, heightRatio);
        if (ancestor != null) attrs.addAttribute(R.attr.aspectParent, ancestor);
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, set);
        // The intrinsic size sets the aspect ratio that the view keeps.
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(imageWidth);
        image.setIntrinsicHeight(imageHeight);
        view.setImageDrawable(image);
        return view;
    }

    private static int[] measure(AspectRatioImageView view, int width, int widthMode, int height, int heightMode)
    {
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void measuresByItsFitFlags()
    {
        AspectRatioImageView both = view("width|height", null, null, null, 100, 100);
        // A square image bounded by at most 300 by 200 becomes the largest square that fits both,
        // 200 by 200.
        assertArrayEquals(new int[]{200, 200}, measure(both, 300, MeasureSpec.AT_MOST, 200, MeasureSpec.AT_MOST));
        both.setPadding(5, 5, 5, 5);
        // Padding of 5 on each side leaves the measured size at 200 by 200.
        assertArrayEquals(new int[]{200, 200}, measure(both, 300, MeasureSpec.AT_MOST, 200, MeasureSpec.AT_MOST));
        // A scrolling container's unspecified height of zero leaves the width to decide.
        assertArrayEquals(new int[]{300, 300}, measure(both, 300, MeasureSpec.EXACTLY, 0, MeasureSpec.UNSPECIFIED));

        AspectRatioImageView byWidth = view("width", null, null, null, 100, 50);
        // Fitting by width with an exact 300 and a 2:1 image gives a height of 150, under the 500
        // bound.
        assertArrayEquals(new int[]{300, 150}, measure(byWidth, 300, MeasureSpec.EXACTLY, 500, MeasureSpec.AT_MOST));

        AspectRatioImageView byHeight = view("height", null, null, null, 100, 50);
        // Fitting by height with an exact 200 gives a width of 400, beyond the 300 that the width
        // spec allows.
        assertArrayEquals(new int[]{400, 200}, measure(byHeight, 300, MeasureSpec.AT_MOST, 200, MeasureSpec.EXACTLY));
    }

    @Test
    public void theNamedAncestorCapsTheSpace()
    {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(200, 100));
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        // Read against the ancestor's 200 by 100 layout size, the ratios give half of 200 and all
        // of 100, capping the space at 100 by 100, so the square image measures 100 by 100.
        AspectRatioImageView view = view("width|height", "0.5", "1.0", "@com.dordalio.songs.ikhits:id/recycler", 100, 100);
        parent.addView(view);
        assertArrayEquals(new int[]{100, 100}, measure(view, 300, MeasureSpec.AT_MOST, 200, MeasureSpec.AT_MOST));

        // Without that ancestor the walk ends at the window root and the space stays uncapped.
        AspectRatioImageView elsewhere = view("width|height", "0.5", "1.0", "@com.dordalio.songs.ikhits:id/recycler", 100, 100);
        activity.setContentView(elsewhere);
        // Uncapped, it measures as in the first case, 200 by 200.
        assertArrayEquals(new int[]{200, 200}, measure(elsewhere, 300, MeasureSpec.AT_MOST, 200, MeasureSpec.AT_MOST));
    }

    @Test
    public void aDrawableWithoutIntrinsicSizeTakesTheDefaultMeasure()
    {
        AspectRatioImageView view = view("width|height", null, null, null, 1, 1);
        // A ColorDrawable has no intrinsic size, so the view is expected to measure exactly as a
        // plain ImageView with the same drawable and specs.
        view.setImageDrawable(new ColorDrawable(0xFF000000));
        ImageView plain = new ImageView(activity);
        plain.setImageDrawable(new ColorDrawable(0xFF000000));
        plain.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST));
        assertArrayEquals(new int[]{plain.getMeasuredWidth(), plain.getMeasuredHeight()},
                          measure(view, 300, MeasureSpec.AT_MOST, 200, MeasureSpec.AT_MOST));
    }
}
