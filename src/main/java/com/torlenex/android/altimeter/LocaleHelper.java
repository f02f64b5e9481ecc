/*
 * Switches the app's displayed language to one named by a preference string, by mapping that
 * string to a Locale and writing it into the resources of the context passed at construction. The
 * about screen applies it before inflating its layout and again on resume, so text resources come
 * from the chosen language. Any unrecognised string, and "system", keep Locale.getDefault().
 */
package com.torlenex.android.altimeter;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

public class LocaleHelper {
	
	/**
	 * The activity whose resources are updated; set once in the constructor.
	 */
	private Context context;
	
	public LocaleHelper(Context activeActivity) {
		context = activeActivity;
	}
	
	/**
	 * lang must be non-null, because equals is called on it directly.
	 */
	public void setLocale(String lang) {
		Locale locale = Locale.getDefault();
		java.util.Locale chinesePreferredLocale;
		// True on API 17 and above; only there are Arabic, Hebrew and Farsi selected, while older
		// devices keep the default locale for those choices.
		boolean rightToLeft = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
		
		if (lang.equals("system")) {
			locale = Locale.getDefault();
		} 
	
		else if (lang.equals("spanish")) {
			locale = new Locale("es");
		}
		else if (lang.equals("italian")) {
			locale = new Locale("it");
		}
		
		else if (lang.equals("german")) {
			locale = new Locale("de");
		}
		
		else if (lang.equals("french")) {
			locale = new Locale("fr");
		}
		
		else if (lang.equals("portuguese")) {
			locale = new Locale("pt");
		}
		
		else if (lang.equals("russian")) {
			locale = new Locale("ru");
		}
		
		else if (lang.equals("chinese_simplified")) {
			
			 // The country comes from the predefined Simplified Chinese locale, giving zh with
			 // country CN.
			 chinesePreferredLocale = java.util.Locale.SIMPLIFIED_CHINESE;
			 String country = chinesePreferredLocale.getCountry();
			 locale = new Locale("zh", country);
			 
		}
		
		
		else if (lang.equals("chinese_traditional")) {
			// The country comes from the predefined Traditional Chinese locale, giving zh with
			// country TW.
			chinesePreferredLocale = java.util.Locale.TRADITIONAL_CHINESE;
			String country = chinesePreferredLocale.getCountry();
			locale = new Locale("zh", country);
			
		}
		
		else if (lang.equals("english")) {
			locale = new Locale("en");
		}
		
		else if (lang.equals("japanese")) {
			locale = new Locale("ja");
		}
		
		else if (lang.equals("hindi")) {
			locale = new Locale("hi");
		}
		
		else if (lang.equals("bengali")) {
			locale = new Locale("bn");
		}
		
		else if (lang.equals("polish")) {
			locale = new Locale("pl");
		}
		
		else if (lang.equals("vietnamese")) {
			locale = new Locale("vi");
		}
		
		else if (lang.equals("korean")) {
			locale = new Locale("ko");
		}
		
		else if (lang.equals("telugu")) {
			locale = new Locale("te");
		}
		
		else if (lang.equals("urdu")) {
			locale = new Locale("ur");
		}
		
		else if (lang.equals("turkish")) {
			locale = new Locale("tr");
		}
		
		else if (lang.equals("arabic")) {
			locale = rightToLeft ? new Locale("ar") : java.util.Locale.getDefault();
		}
		
		else if (lang.equals("hebrew")) {
			// Hebrew uses the legacy code iw, which Java Locale has long used internally for he.
			locale = rightToLeft ? new Locale("iw") : java.util.Locale.getDefault();
		}
		
		else if (lang.equals("marathi")) {
			locale = new Locale("mr");
		}
		
		else if (lang.equals("tamil")) {
			locale = new Locale("ta");
		}
		
		else if (lang.equals("farsi_persian")) {
			locale = rightToLeft ? new Locale("fa") : java.util.Locale.getDefault();
		}
		
		else if (lang.equals("thai")) {
			locale = new Locale("th");
		}
		
		else if (lang.equals("malay")) {
			locale = new Locale("ms");
		}
		
		else if (lang.equals("czech")) {
			locale = new Locale("cs");
		}
		
		else if (lang.equals("swedish")) {
			locale = new Locale("sv");
		}
		
		else if (lang.equals("dutch")) {
			locale = new Locale("nl");
		}
		
		else if (lang.equals("romanian")) {
			locale = new Locale("ro");
		}
		
		else if (lang.equals("hungarian")) {
			locale = new Locale("hu");
		}
		
		else if (lang.equals("ukrainian")) {
			locale = new Locale("uk");
		}
		
		else if (lang.equals("greek")) {
			locale = new Locale("el");
		}

		// A fresh Configuration carries only the locale; updateConfiguration then applies it with
		// the current display metrics, so the context's resources return strings for that
		// language.
		Configuration config = new Configuration();
		config.locale = locale;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			this.context.createConfigurationContext(config);
		}
		context.getResources().updateConfiguration(config, this.context.getResources().getDisplayMetrics());

	}

	
}
