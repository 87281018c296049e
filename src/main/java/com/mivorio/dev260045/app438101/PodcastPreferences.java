/*
 * Hosts PodcastPreferencesFragment under a toolbar with an up button. Its static
 * getDefaultPlayMode lets other code read the play mode chosen there from the default shared
 * preferences.
 */
package com.mivorio.dev260045.app438101;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    public static PlayerType getDefaultPlayMode(Context context) {

        PlayerType defaultMode = PlayerType.STREAM;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {

            // The stored string must equal a PlayerType constant name; STREAM is used when the key
            // is absent.
            defaultMode = PlayerType.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
        }

        return defaultMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);
        // Places the preference list in the podcast_pref_content container, so the layout must be
        // set first.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Null when neither the theme nor a toolbar supplies an action bar.
        ActionBar sab = getSupportActionBar();
        if (sab != null) {

            sab.show();
            sab.setDisplayShowCustomEnabled(false);
            sab.setDisplayHomeAsUpEnabled(true);
            sab.setDisplayShowTitleEnabled(true);
            sab.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Reports this activity to ActivityLifecycle after the superclass stop, on every stop.
        ActivityLifecycle.onActivityStopped(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {

            // The up arrow closes the activity, and the item still goes to the superclass.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
