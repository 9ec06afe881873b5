package com.draridor.abdulkadirsehitoglu;

import android.content.Context;
import android.util.TypedValue;

/**
 * Reads values of the app's theme and manifest.
 */
public final class ThemeHelper
{
    private ThemeHelper()
    {
    }

    /**
     * The colorPrimary of the context's theme, or -1 when the theme has none.
     */
    public static int getPrimaryColor(Context context)
    {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true))
        {
            return value.data;
        }
        return -1;
    }

    /**
     * The application's label. The theme colour is not used for the label.
     */
    public static String getAppName(Context context, int themeColor)
    {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
