package com.dordalio.songs.ikhits;

final class ViewAttrs
{
    private ViewAttrs()
    {
    }

    static final class Styleable
    {
        /** 0 fit flags, 1 height ratio, 2 ancestor id, 3 width ratio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable()
        {
        }
    }
}
