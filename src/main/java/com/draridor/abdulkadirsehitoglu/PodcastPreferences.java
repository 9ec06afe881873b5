/*
 * Preferences screen activity that hosts PodcastPreferencesFragment under a toolbar whose Up
 * button closes it. It also offers a static lookup of the stored default play mode from the
 * default shared preferences, under the same key the fragment edits.
 */
package com.draridor.abdulkadirsehitoglu;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
    protected Toolbar toolbar;

    /**
     * Gives STREAM when no value is stored. Enum valueOf throws IllegalArgumentException if the
     * stored text is not a PlayMode name.
     */
    public static PlayMode getDefaultPlayMode(Context context)
    {
        PlayMode mode = PlayMode.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null)
        {
            mode = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }
        return mode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // replace, not add, so recreating the activity swaps in a new fragment instead of stacking
        // a second one in the container.
        getSupportFragmentManager().
                beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
        toolbar = findViewById( R.id.toolbar );
        if (toolbar != null)
        {
            // The toolbar must be installed first so that getSupportActionBar below returns it and
            // the title and Up settings apply to it.
            setSupportActionBar(toolbar);
        }
        ActionBar bar = getSupportActionBar();
        if (bar != null)
        {
            bar.setDisplayShowTitleEnabled(true);
            bar.setHomeButtonEnabled(true);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The Up arrow closes the screen.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // ActivityTracker is told after the framework's stop work has run.
        ActivityTracker.onActivityStopped(this);
    }
}
