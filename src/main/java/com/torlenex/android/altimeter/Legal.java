/*
 * Shows the legal text in the user's chosen language and sets result code 3 for the caller.
 */
package com.torlenex.android.altimeter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class Legal extends Activity {


    private SharedPreferences preferences;

    @Override
    public void onCreate(Bundle bundle) {
    	// The language is applied before super.onCreate and setContentView, so the layout is
    	// inflated with the stored locale; "system" is used when no language_pref is saved.
    	preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		String lang = preferences.getString("language_pref", "system");
		LocaleHelper localeHelper = new LocaleHelper(this);
		localeHelper.setLocale(lang);
    	
        super.onCreate(bundle);
        Intent intent = new Intent();
        // The result is set at once, so the caller gets code 3 however the activity is closed.
        this.setResult(3, intent);
        this.setContentView(R.layout.legal);
    }
    
    @Override
	public void onResume() {
		// Reads the preference again on each resume, so a language changed elsewhere is applied
		// when the screen returns.
		String lang = preferences.getString("language_pref", "system");
		LocaleHelper localeHelper = new LocaleHelper(this);
		localeHelper.setLocale(lang);
		super.onResume();
	}

}
