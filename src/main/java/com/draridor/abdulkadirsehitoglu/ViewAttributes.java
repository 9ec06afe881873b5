package com.draridor.abdulkadirsehitoglu;

/**
 * Attribute sets that the app's custom views read.
 */
public final class ViewAttributes
{
    private ViewAttributes()
    {
    }

    public static final class Styleable
    {
        /**
         * Index 0 is insetForeground, the drawable painted over the inset bands.
         */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private Styleable()
        {
        }
    }
}
