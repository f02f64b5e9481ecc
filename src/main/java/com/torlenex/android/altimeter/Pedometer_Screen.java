/*
 * Full-screen activity showing pedometer_screen_layout, whose getDSPedometer handler opens the
 * pedometer app's store page in a viewer and closes this screen. The saved language is applied
 * before super.onCreate, so the layout is inflated in that locale. The back key builds a fixed
 * keyword set, passes it along with values read from the targeting object into adService, hands
 * this activity to adService, and finishes.
 */
package com.torlenex.android.altimeter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.Date;
import java.util.HashSet;

public class Pedometer_Screen extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The locale has to be set before super.onCreate and setContentView for the inflated
		// layout to use it.
		SharedPreferences sharedPref_languages = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String language = sharedPref_languages.getString("language_pref", "system");
		LocaleHelper localeHelper = new LocaleHelper(this);
		localeHelper.setLocale(language);
		
		super.onCreate(savedInstanceState);
		
        // requestWindowFeature only works before setContentView; calling it afterwards throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.pedometer_screen_layout);
		com.appbrain.f_2.a(this);
	}
	
	// Opens the pedometer app's store page
	public void getDSPedometer(View view) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.android.pedometer"));
		startActivity(browserIntent);
		// The activity is finished, so returning from the store does not land back on this screen.
		finish();
	}
	
    //keyboard listener
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Only the back key is handled. The three values read from targeting are passed back into
    	// its a overloads together with a fixed set of 17 keywords, and the activity finishes. The
    	// event still goes to super.onKeyDown afterwards.
    	if(keyCode == KeyEvent.KEYCODE_BACK) {
			com.appbrain.h targeting = com.appbrain.h.e();
			com.appbrain.h.a_2 targetingOption = targeting.b();
			Date date = targeting.a();
			Location location = targeting.d();

			HashSet<String> set = new HashSet<String>();
			set.add("car");
			set.add("automobile");
			set.add("auto");
			set.add("speedometer");
			set.add("meters");
			set.add("odometer");
			set.add("distance");
			set.add("gadgets");
			set.add("speed");
			set.add("tools");
			set.add("racing");
			set.add("race");
			set.add("walking");
			set.add("exercise");
			set.add("vehicle");
			set.add("instrument");
			set.add("instruments");

			com.appbrain.d_2 adService = com.appbrain.f_2.a();
			targeting.a(targetingOption);
			targeting.a(date);
			targeting.a(location);
			targeting.a(set);
			adService.a(targeting);
			adService.a(this);
	        finish();
    	}

		return super.onKeyDown(keyCode, event);
	}
}
