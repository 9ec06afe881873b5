package com.draridor.abdulkadirsehitoglu;

import android.app.Activity;

/**
 * Stand-in for the analytics service: screens report start and stop here and nothing is sent.
 */
public final class ActivityTracker
{
    private ActivityTracker()
    {
    }

    public static void onActivityStarted(Activity activity, String title, String type)
    {
    }

    public static void onActivityStopped(Activity activity)
    {
    }
}
