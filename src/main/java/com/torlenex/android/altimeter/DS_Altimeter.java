/*
 * Application class that installs MultiDex when the base context is attached, then runs one extra
 * initialization call and preloads AsyncTask in onCreate, ignoring failures from both.
 */
package com.torlenex.android.altimeter;

import android.content.Context;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

public class DS_Altimeter extends MultiDexApplication {

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

    @Override
    public void onCreate() {
       super.onCreate();
       try {
            // Any exception from this call is caught and dropped, so application startup continues
            // without it.
            d.c.b.c.g.a_2.a(getApplicationContext());
        } catch (Exception e) {}
       try {
    	   // Load AsyncTask early
    	   Class.forName("android.os.AsyncTask");
       } catch (Throwable ignore) {}
    }
    
}
