package com.draridor.abdulkadirsehitoglu;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad is ever shown.
 */
public final class AdHelper
{
    private AdHelper()
    {
    }

    /**
     * Would fill the layout with a content ad; the stand-in leaves it empty.
     */
    public static void loadContentAd(Activity activity, LinearLayout layout)
    {
    }

    /**
     * Would show an interstitial first; the stand-in runs the action at once.
     */
    public static void showInterstitialThen(Activity activity, Runnable action)
    {
        action.run();
    }

    /**
     * Would allow the next interstitial; the stand-in has none.
     */
    public static void resetInterstitial()
    {
    }
}
