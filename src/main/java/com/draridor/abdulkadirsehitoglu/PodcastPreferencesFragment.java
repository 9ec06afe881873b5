/*
 * Preference screen built from an XML resource that keeps each list preference's summary equal to
 * its selected entry. The play-mode summary is set on resume, and a shared-preferences listener
 * registered only between onResume and onPause updates the summary of any list preference that
 * changes.
 */
package com.draridor.abdulkadirsehitoglu;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        // The XML's defaultValue is stored when the preference is added, so the entry is set.
        addPreferencesFromResource(R.xml.podcast_preferences);

        // Kept so onResume can show the current play mode as the summary.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
        {
            // Unregistered here, matching the registration in onResume, so no changes are
            // delivered while the screen is paused.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Sets the summary on resume because changes made while the listener was unregistered
        // would not have updated it.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
        {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        Preference pref = findPreference(key);
        // Keys that are not list preferences on this screen give null or another preference type
        // and are ignored.
        if (pref instanceof ListPreference)
        {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }
}
