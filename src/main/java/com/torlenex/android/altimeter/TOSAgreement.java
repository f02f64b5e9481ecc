/*
 * A terms acceptance screen: one button opens TermsOfService, and the other records acceptance and
 * moves on. Accepting stores tos_accepted, and only when the app is not marked as purchased it
 * sets the Mobile Ads test devices and initialises the SDK. It then opens Main if fine location is
 * granted, or SetupScreen1 otherwise, and finishes so that back does not return here.
 */
package com.torlenex.android.altimeter;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;

public class TOSAgreement extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tosagreement);

        final Button button1 = (Button) findViewById(R.id.button_1);
        button1.setOnClickListener(v -> openTermsOfService(v));

        final Button button2 = (Button)findViewById(R.id.button_2);
        button2.setOnClickListener(v -> onAcceptClicked(v));
    }

    private void openTermsOfService(View view) {
        final Intent intent = new Intent(this, TermsOfService.class);
        startActivity(intent);
    }



    private void onAcceptClicked(View view) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // commit() stores the flag synchronously, before the next screen starts.
        preferences.edit().putBoolean("tos_accepted", true).commit();

        // purchase_pref is a separate preferences file opened in private mode (0); a missing
        // appIsPurchased counts as not purchased.
        if (!getSharedPreferences("purchase_pref", 0).getBoolean("appIsPurchased", false)) {
            // Register test devices before initializing ads.
            RequestConfiguration.Builder configBuilder = new RequestConfiguration.Builder();
            ArrayList<String> testDeviceIds = new ArrayList<>();
            testDeviceIds.add("DF3573772F69D1D38C2D770D1250964C");
            testDeviceIds.add("FF37D23CA2963DF38B398B99C2436470");
            testDeviceIds.add("9DB60835F75761ACC3997B858379A40A");
            testDeviceIds.add("BC0BF0C8C22A7C9180BADA8DA2650A10");
            testDeviceIds.add("E0ED86781F980BA7226484C486B64F6B");
            testDeviceIds.add("A878B708179DF7E4F4AFF4E40CB45C21");
            configBuilder.setTestDeviceIds(testDeviceIds);
            RequestConfiguration configuration = configBuilder.build();
            MobileAds.setRequestConfiguration(configuration);
            // The completion callback is empty, so the screen moves on without waiting for
            // initialisation.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus status) {

                }
            });
        }

        Intent intent = null;
        // The location permission picks the next screen: granted goes straight to Main, and
        // otherwise SetupScreen1 follows.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            intent = new Intent(this, Main.class);
        } else {
            intent = new Intent(this, SetupScreen1.class);
        }

        startActivity(intent);
        // Replaces the default transition for the launch just started with a slide.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        finish();
    }
}
