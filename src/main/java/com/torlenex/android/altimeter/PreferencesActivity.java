/*
 * Hosts the settings screen by placing PreferencesFragment in its holder view, and applies the
 * stored language choice each time the activity resumes.
 */
package com.torlenex.android.altimeter;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import helpers.PreferencesFragment;

public class PreferencesActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences_layout);

        // After recreation the fragment manager restores the existing fragment, so adding it only
        // when there is no saved state avoids a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.preferences_holder, new PreferencesFragment()).commit();

        }

    }

    @Override
    public void onResume() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Falls back to "system" when no language was ever chosen.
        String localeChoice = preferences.getString("language_pref", "system");
        LocaleHelper localeHelper = new LocaleHelper(this);
        localeHelper.setLocale(localeChoice);
        super.onResume();
    }
}
