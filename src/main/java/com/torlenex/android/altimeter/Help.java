package com.torlenex.android.altimeter;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened by the "more help" button of AltitudeSourceInfo: one scrolling text about the altitude
 * sources.
 */
public class Help extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
    }
}
