/*
 * Hosts WidgetPreferenceFragment in its holder view, adding it only on first creation because
 * after recreation the fragment manager restores it.
 */
package com.torlenex.android.altimeter;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import helpers.WidgetPreferenceFragment;

public class WidgetPreferenceActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_preference_activity_layout);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.widget_preference_holder, new WidgetPreferenceFragment()).commit();

        }

    }
}
