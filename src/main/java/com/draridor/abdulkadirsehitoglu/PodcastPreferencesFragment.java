package com.draridor.abdulkadirsehitoglu;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Preference screen for podcast settings. It handles preference changes only while resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference playModePreference;

    @Override
    public final void a()
    {
        // Fails fast if the preference manager was not yet created by super.onCreate.
        if (this.a == null)
        {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen screen = this.a.a(d_3, b());
        // replace the manager's current preference screen
        PreferenceManager manager = this.a;
        boolean changed;
        // Only a different screen counts as a change. Message 1 is posted only then, and not if
        // one is already waiting, so repeated calls queue at most one.
        if (screen != manager.c)
        {
            if (manager.c != null)
            {
                manager.c.l();
            }
            manager.c = screen;
            changed = true;
        } else
        {
            changed = false;
        }
        if (changed && (screen != null))
        {
            this.b = true;
            if (this.c && !this.e.hasMessages(1))
            {
                this.e.obtainMessage(1).sendToTarget();
            }
        }

        // Same key PodcastPreferences reads. onResume relies on this finding a ListPreference.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
        {
            // Unregistered here and registered in onResume, so the pair stays balanced and changes
            // are not handled while paused.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        playModePreference.a(playModePreference.f().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
        {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Keys without a preference on this screen, or that are not list preferences, are ignored,
        // since instanceof is false for null.
        Preference pref = a(key);
        if (pref instanceof ListPreference)
        {
            ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }
    }
}
