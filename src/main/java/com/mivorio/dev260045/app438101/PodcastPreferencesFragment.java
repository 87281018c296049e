package com.mivorio.dev260045.app438101;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Preference list for podcast options; keeps the play mode summary in step with its value while
 * visible.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {

        // The preference manager is created in super.onCreate; without it nothing can be inflated.
        if (this.a_4 == null) {

            throw new RuntimeException("This should be called after super.onCreate.");
        }

        PreferenceScreen screen = this.a_4.a(d_3, this.a_4.b);

        // Replace the manager's screen, detaching the previous one.
        PreferenceManager manager = this.a_4;
        boolean changed;
        // Only a different screen replaces the old one, so the same screen is not detached and
        // rebound.
        if (screen != manager.b) {

            if (manager.b != null) {

                // The previous screen is detached before the reference is overwritten.
                manager.b.l();
            }
            manager.b = screen;
            changed = true;
        }
        else {

            changed = false;
        }

        if (changed && screen != null) {

            this.b = true;
            // Message 1 is posted only once the fragment is ready and none is queued, so repeated
            // calls do not stack binds.
            if (this.c_3 && !this.e.hasMessages(1)) {

                this.e.obtainMessage(1).sendToTarget();
            }
        }

        // Looked up after the screen is set; onResume dereferences it, so the key must exist in
        // the screen.
        playModePreference = (ListPreference) this.a_4.b.b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {

        super.onPause();

        SharedPreferences prefs = PreferenceManager.a(getActivity());
        if (prefs != null) {

            // Paired with the registration in onResume so no callback arrives while paused.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Set init state to current ListPreference selection
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences prefs = PreferenceManager.a(getActivity());
        if (prefs != null) {

            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Keys not in this screen give null and are ignored by the instanceof check.
        Preference connectionPref = a(key);

        // Set summary to be the user-description for the selected value
        if (connectionPref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) connectionPref;
            connectionPref.a(listPref.f());
        }
    }
}
