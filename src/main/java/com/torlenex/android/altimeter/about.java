/*
 * Shows the app's about screen: it applies the saved language choice, fills in the installed
 * version, adjusts text sizes for one screen shape and for some languages, and handles taps for
 * sharing the app, opening the pedometer screen and showing sponsored apps through the AppBrain
 * SDK. The language preference is applied in onCreate and again in onResume, and onResume relies
 * on prefs having been set in onCreate.
 */
package com.torlenex.android.altimeter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.HashSet;

public class about extends Activity {


	private Vibrator vibrator;
	private SharedPreferences prefs;

	  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The locale is applied before super.onCreate and setContentView so the layout inflates
		// with strings from the chosen language.
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    String lang = prefs.getString("language_pref", "system");
	    LocaleHelper helper = new LocaleHelper(this);
	    helper.setLocale(lang);

		
		super.onCreate(savedInstanceState);
		Intent intent = new Intent();
		// Result code 3 goes back to the activity that started this one, along with an empty
		// intent.
		setResult(3, intent);
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		setContentView(R.layout.about);
		
    	//Pass this activity to the AppBrain SDK
		com.appbrain.f_2.a(this);
		

		ImageView imageView = (ImageView)findViewById(R.id.aboutImage);
		android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams)imageView.getLayoutParams();
        
    	///////////////////////////////////////////////////////////////////////////
    	//Modify text size for 320 dpi screens with a 0.6 width to height ratio
    	DisplayMetrics metrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	
    	RelativeLayout layout;
	    int childCount;
	    View v;
    	
	    layout=(RelativeLayout)findViewById(R.id.aboutLayout);
	    
	    // The comparison is exact, so only displays at exactly 320 dpi whose width is exactly 0.6
	    // of their height, such as 768 by 1280, qualify.
	    if (metrics.densityDpi == 320 && ((double)metrics.widthPixels / (double)metrics.heightPixels) == 0.6 ) {
		    
		    childCount = layout.getChildCount();

		    for (int i=0; i < childCount; i++) {
		       
		    	v = layout.getChildAt(i);
		    	// Only direct children whose class is exactly TextView change, so subclasses such
		    	// as Button keep their size; the single-argument setTextSize uses sp units.
		    	if (v.getClass() == TextView.class) {
		    	((TextView) v).setTextSize(14.0f);
		    	}
		    }
	    }
	    
	    TextView tv = (TextView)findViewById(R.id.version_number);
		try {
			// If the package lookup fails, the label keeps whatever text the layout gave it.
			String version = "V." + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			tv.setText(version);
		} catch (PackageManager.NameNotFoundException e1) {
		}
	    
	    
	    //Set the size of the links
	    ViewGroup linkHolder;
    	linkHolder = (ViewGroup) findViewById(R.id.links_holder);
    	String locale = getResources().getConfiguration().locale.getLanguage();
    	// Portuguese and Turkish get 15 dp link text, applied only to direct children of the
    	// holder whose class is exactly TextView.
    	if (locale.equals("pt") || locale.equals("tr")) {
    		 for (int i=0; i < linkHolder.getChildCount(); i++) {
    		       
			 	v = linkHolder.getChildAt(i);
			 	if (v.getClass() == TextView.class) {
			 	((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
			 	}
			 }
    				
    	}
	}
	
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onResume() {

		//Set the locale
		String lang = prefs.getString("language_pref", "system");
	    // Re-applies the saved language each time the screen returns, so a language changed while
	    // it was in the background takes effect.
	    LocaleHelper helper = new LocaleHelper(this);
	    helper.setLocale(lang);
		super.onResume();
	}
	

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	
	public void shareApp(View v) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		// This flag marks the share target to be cleared from the task when the task is reset.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.check_out_this_altimeter));
		i.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_message) );
		// A chooser lets the user pick the sharing app each time.
		startActivity(Intent.createChooser(i, getString(R.string.share_app)));
	}
	
	
	 public void showDsApps(View v) {	
		 // 30 ms of vibration gives tap feedback before Pedometer_Screen opens.
		 vibrator.vibrate(30);
		 Intent i = new Intent(this, Pedometer_Screen.class);
		 this.startActivity(i);	
	 }
	 
	
	 public void showSponsors(View v) {
		 vibrator.vibrate(30);
		 // Values read from targeting here are passed back to it through targeting.a below,
		 // together with the keyword set.
		 com.appbrain.h targeting = com.appbrain.h.e();
		 com.appbrain.h.a_2 state = targeting.b();
		 Date date = targeting.a();
		 Location location = targeting.d();
		 // Subject keywords for the app; because this is a HashSet, repeated entries are stored
		 // only once.
		 HashSet<String> history = new HashSet<String>();
		 
		 //set various terms related to the app's subject
		 history.add("satellite");
		 history.add("GPS");
		 history.add("satellites");
		 history.add("location");
		 history.add("space");
		 history.add("altitude");
		 history.add("navigation");	
		 history.add("gadgets");
		 history.add("altimeter");
		 history.add("meters");
		 history.add("climbing");
		 history.add("mountain");
		 history.add("hiking");
		 history.add("camping");
		 history.add("adventure");
		 history.add("hunting");
		 history.add("hunter");
		 history.add("terrain");
		 history.add("wilderness");
		 history.add("driving");
		 history.add("height");
		 history.add("skiing");
		 history.add("snowmobile");
		 history.add("ski");
		 history.add("climbing");
		 history.add("trail");
		 history.add("travel");
		 history.add("vacation");
		 history.add("motor vehicle");
		 history.add("automobile");
		 history.add("car");
		 history.add("running");
		 history.add("runner");
		 history.add("snowmobile");
		 history.add("recreation");
		 history.add("scientific");
		 history.add("science");
		 history.add("outdoors");
		 history.add("outdoor");
		 
		 com.appbrain.d_2 adService = com.appbrain.f_2.a();
		
		 
		 
		 targeting.a(state);
		 targeting.a(date);
		 targeting.a(location);
		 targeting.a(history);
		 
		 // targeting goes to adService only after all four values have been passed to it, and this
		 // activity is handed over last.
		 adService.a(targeting);
		 adService.a(this);
			
	 }


}
