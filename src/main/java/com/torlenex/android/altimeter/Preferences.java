package com.torlenex.android.altimeter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

@SuppressWarnings("deprecation")
public class Preferences extends PreferenceActivity {
	
	private SharedPreferences sharedPreferences;
	private boolean purchased = false;
	  
    @Override
	protected void onCreate(final Bundle savedInstanceState) {

    	// Force app to use the selected language option (even if the default language is different).
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String language = sharedPreferences.getString("language_pref", "system");
       	LocaleHelper localeHelper = new LocaleHelper(this);
       	localeHelper.setLocale(language);
    	
    	
		super.onCreate(savedInstanceState);
		
		Intent intent = new Intent();
		setResult(3, intent);
		
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Holo);
		}
		
	    setContentView(R.layout.options_background);
	
	    // Inflate the preferences from the Preferences XML file.
		addPreferencesFromResource(R.xml.units_preference);
			
			
		/*
		 * Monitor for changes in the language preference.  If it changes, ask the user to restart the app.  On OK, 
		 * tell the main activity to close and finish the settings activity as well.
		 */
		ListPreference languagePref = (ListPreference) findPreference("language_pref");
		languagePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object o) {
				
				AlertDialog.Builder alert = new AlertDialog.Builder(Preferences.this);
				alert.setTitle(R.string.app_name);
				alert.setMessage(R.string.restart_app);
				alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent stop = new Intent("com.torlenex.android.altimeter.close_main");
						LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(stop);
						dialog.dismiss();
						finish();
					}});
				alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}});
				alert.show();
				
				return true;
			}
		});
				
		// Find out if there is a barometer present.  If there is, enable the barometer preference.  If not, remove 
	    // the first altitude mode option from the user preferences.
				
	    boolean isBarometerPresent = getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER);
	    PreferenceManager prefManager = getPreferenceManager();
			
		if (isBarometerPresent) {
			Preference barometerPreference = prefManager.findPreference("barometer_pref");
			barometerPreference.setEnabled(true);
		} else {
			ListPreference modePrefs = (ListPreference) prefManager.findPreference("altitude_control_pref");
			CharSequence[] entries = modePrefs.getEntries();
			CharSequence[] newEntries = {entries[1], entries[2], entries[3]};
			CharSequence[] entryValues = modePrefs.getEntryValues();
			CharSequence[] newValues = {entryValues[1], entryValues[2], entryValues[3]};
			modePrefs.setEntries(newEntries);
			modePrefs.setEntryValues(newValues);
			
		}

	    SQLiteDatabase myDatabase = this.openOrCreateDatabase("donationDb", MODE_PRIVATE, null);  
	    
		// create the donation table if it doesn't already exist.
		myDatabase.execSQL("CREATE TABLE IF NOT EXISTS DONATIONTABLE (Donation Integer);");
	    
		// Read the purchase status from the shared preferences.
		SharedPreferences prefs = getSharedPreferences("purchase_pref", 0);
		purchased = prefs.getBoolean("appIsPurchased", false);
			
			
		// Also treat the app as purchased if the local purchase history holds "purchase_ads3".
		SQLiteDatabase myDb = getApplicationContext().openOrCreateDatabase("purchaseDb", MODE_PRIVATE, null);
		myDb.execSQL("CREATE TABLE IF NOT EXISTS history(_id TEXT PRIMARY KEY, state INTEGER, productId TEXT, developerPayload TEXT, purchaseTime INTEGER)");	
		Cursor c = myDb.rawQuery("SELECT * FROM history", null);
		String purchasedItemName = "";
		if (c.moveToFirst()) {
			while (purchasedItemName == "" || purchasedItemName == null) {
				 
				purchasedItemName = c.getString(c.getColumnIndex("productId"));
				if (purchasedItemName.equals("purchase_ads3")) {
					break;
				} else {
					c.moveToNext();
				}
			}
		} 
		if (purchasedItemName.equals("purchase_ads3")) {
			purchased = true;
		}
		c.close();
		myDb.close();
		
		
		if (purchased) {
			
			Preference widgetPreference = prefManager.findPreference("widget_pref");
			widgetPreference.setEnabled(true);
			 	
			/*
			 * If a widget exists, monitor for changes in the widget preference.  If it changes, stop the alarm service, 
			 * cancel the alarm, and then start the alarm service and the widget provider service again.
			 */
			boolean hasWidget = false;
			if (MyAppWidgetProvider.hasProviderWidgets(Preferences.this) || MyAppWidgetProvider.hasProvider2Widgets(Preferences.this)) {
				hasWidget = true;
			}
			
			if (hasWidget) {
				widgetPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object o) {
						Intent alarmServiceIntent = new Intent();
						alarmServiceIntent.setClassName("com.torlenex.android.altimeter", "com.torlenex.android.altimeter.ActivateAlarmService");
						stopService(alarmServiceIntent);
						new Alarm(getApplicationContext()).cancelAlarm(getApplicationContext());
						alarmServiceIntent = new Intent();
						alarmServiceIntent.setClassName("com.torlenex.android.altimeter", "com.torlenex.android.altimeter.ActivateAlarmService");
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
							startService(alarmServiceIntent);
							startService(new Intent(getApplicationContext(), com.torlenex.android.altimeter.WidgetProviderService.class));
						} else {
							startForegroundService(alarmServiceIntent);
							startForegroundService(new Intent(getApplicationContext(), com.torlenex.android.altimeter.WidgetProviderService.class));
						}
						return true;
					}
				});
			}
				
			
			/*
			 * Monitor for changes in the units of measure preference.  If it changes while a widget exists, stop the 
			 * alarm service, cancel the alarm, and then start the alarm service and the widget provider service again.
			 */
			Preference unitsPreference = prefManager.findPreference("unit_pref");
			unitsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object o) {
					
					boolean hasWidget = false;
					if (MyAppWidgetProvider.hasProviderWidgets(getApplicationContext()) || MyAppWidgetProvider.hasProvider2Widgets(getApplicationContext())) {
						hasWidget = true;
					}
					if (hasWidget) {
						Intent alarmServiceIntent = new Intent();
						alarmServiceIntent.setClassName("com.torlenex.android.altimeter", "com.torlenex.android.altimeter.ActivateAlarmService");
						stopService(alarmServiceIntent);
						new Alarm(getApplicationContext()).cancelAlarm(getApplicationContext());
						alarmServiceIntent = new Intent();
						alarmServiceIntent.setClassName("com.torlenex.android.altimeter", "com.torlenex.android.altimeter.ActivateAlarmService");
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
							startService(alarmServiceIntent);
							startService(new Intent(getApplicationContext(), com.torlenex.android.altimeter.WidgetProviderService.class));
						} else {
							startForegroundService(alarmServiceIntent);
							startForegroundService(new Intent(getApplicationContext(), com.torlenex.android.altimeter.WidgetProviderService.class));
						}
					}
					return true;
				}
			});
		}

		
		// Set up AppBrain for this activity.
		com.appbrain.f_2.a(this);
		
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.options, menu);
		return true;
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	
	    	case R.id.sponsors:
	    		com.appbrain.f_2.a().b(this);
	    		break;
    	}
	    	return true;
    }
	
	@Override
	public void onResume() {

		// Force app to use the selected language option (even if the default language is different).
		String language = sharedPreferences.getString("language_pref", "system");
       	LocaleHelper localeHelper = new LocaleHelper(this);
       	localeHelper.setLocale(language);
		
		
		super.onResume();
	
	}

}
