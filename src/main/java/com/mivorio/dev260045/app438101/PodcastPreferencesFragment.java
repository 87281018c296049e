/*
 * Shows the preferences from R.xml.podcast_preferences and keeps each list preference's summary
 * set to its chosen entry label. The play mode summary is set on resume. A shared-preference
 * listener, registered in onResume and removed in onPause, refreshes a changed list preference's
 * summary only while the fragment is in the foreground.
 */
package com.mivorio.dev260045.app438101;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // PreferenceFragmentCompat calls this from its onCreate once the manager exists; without
        // one, inflation cannot proceed.
        if (getPreferenceManager() == null) {

            throw new RuntimeException("This should be called after super.onCreate.");
        }

        // Passing the current screen as root adds to it when one exists; otherwise a new screen is
        // built.
        PreferenceScreen screen = getPreferenceManager().inflateFromResource(getActivity(), R.xml.podcast_preferences, getPreferenceScreen());

        // Replace the manager's screen; the fragment binds it to its list once it is ready.
        setPreferenceScreen(screen);

        // Kept so onResume can show the current selection; its key is the same one
        // PodcastPreferences.getDefaultPlayMode reads.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {

        super.onPause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {

            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Set init state to current ListPreference selection
        playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {

            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // The key may belong to no preference on this screen, giving null, which the instanceof
        // test skips.
        Preference connectionPref = findPreference(key);

        // Set summary to be the user-description for the selected value
        if (connectionPref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) connectionPref;
            connectionPref.setSummary(listPref.getEntry());
        }
    }
}
