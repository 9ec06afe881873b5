package com.draridor.abdulkadirsehitoglu;

import android.app.Activity;
import android.content.Intent;

/**
 * An action that starts an intent from an activity when run.
 */
public class StartActivityAction implements Runnable
{
    private final Activity activity;
    private final Intent intent;

    public StartActivityAction(Activity activity, Intent intent)
    {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run()
    {
        activity.startActivity(intent);
    }
}
