/*
 * Provider for the first altimeter widget. onEnabled applies the saved language and creates the
 * donation and purchase tables if they are missing. It then decides purchase status from a
 * preference or a purchase-history row and points every widget's tap at SetupScreen1. After that
 * it either starts the widget and alarm services or shows an upgrade message. onDisabled stops the
 * alarm machinery only when neither this provider nor MyAppWidgetProvider2 still has widgets,
 * using the two static checks defined here, which MyAppWidgetProvider2 also calls.
 */
package com.torlenex.android.altimeter;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

public class MyAppWidgetProvider extends AppWidgetProvider {
	/**
	 * Reassigned at the start of every onEnabled from the preference and purchase history, so only
	 * its value within that call matters.
	 */
	private boolean isPurchased = false;

	/**
	 * Counts the ids AppWidgetManager reports for this provider. The result equals ids.length > 0,
	 * and a null array gives false.
	 */
	public static boolean hasProviderWidgets(Context context) {
		int[] allWidgetIds;
		int numWidgets = 0;
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		ComponentName provider = new ComponentName(context.getApplicationContext(), MyAppWidgetProvider.class);
		allWidgetIds = appWidgetManager.getAppWidgetIds(provider);
		if (allWidgetIds != null && allWidgetIds.length > 0) {
			for (int widgetId : allWidgetIds) {
				++numWidgets;
			}
		}
		if (numWidgets > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same check for MyAppWidgetProvider2, so either provider can tell whether the other still has
	 * widgets.
	 */
	public static boolean hasProvider2Widgets(Context context) {
		int[] allWidgetIds;
		int numWidgets = 0;
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		ComponentName provider = new ComponentName(context.getApplicationContext(), MyAppWidgetProvider2.class);
		allWidgetIds = appWidgetManager.getAppWidgetIds(provider);
		if (allWidgetIds != null && allWidgetIds.length > 0) {
			for (int widgetId : allWidgetIds) {
				++numWidgets;
			}
		}
		if (numWidgets > 0) {
			return true;
		} else {
			return false;
		}
	}
	
    @Override
    public void onDisabled(Context context) {
    	// The cross-check keeps the alarm running while any widget of either provider remains.
    	if (!hasProviderWidgets(context) && !hasProvider2Widgets(context)) {
    		
        	Intent intent = new Intent("com.torlenex.android.altimeter.START_ALARM_NOW");
        	intent.setComponent(new ComponentName("com.torlenex.android.altimeter", "com.torlenex.android.altimeter.Alarm"));
		    // Builds a PendingIntent for the START_ALARM_NOW broadcast to Alarm with request code
		    // 0 and cancels it. Any scheduled alarm holding an equal PendingIntent can then no
		    // longer fire it.
		    PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		    sender.cancel();
		    
        	Intent alarmService = new Intent();
        	alarmService.setClassName("com.torlenex.android.altimeter", "com.torlenex.android.altimeter.ActivateAlarmService");
        	context.stopService(alarmService);
        	
        	Alarm alarm = new Alarm(context);
        	alarm.cancelAlarm(context);
        	
    		Intent i = new Intent("ds_stop_countdown_now");
    		// LocalBroadcastManager delivers "ds_stop_countdown_now" only to receivers registered
    		// with it inside this process.
    		LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(i);
    	}
    }
    
	@Override
    public void onEnabled(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    	String language = prefs.getString("language_pref", "system");
    	LocaleHelper localeHelper = new LocaleHelper(context);
    	// The locale is set before the getString calls below, so the upgrade text appears in the
    	// chosen language.
    	localeHelper.setLocale(language);
    	SQLiteDatabase db = context.openOrCreateDatabase("donationDb", android.content.Context.MODE_PRIVATE, null);
    	db.execSQL("CREATE TABLE IF NOT EXISTS DONATIONTABLE (Donation Integer);");
    	db.close();
    	
		SharedPreferences preference = context.getSharedPreferences("purchase_pref", Context.MODE_PRIVATE);
		isPurchased = preference.getBoolean("appIsPurchased", false);
		

	    SQLiteDatabase db4 = context.getApplicationContext().openOrCreateDatabase("purchaseDb", android.content.Context.MODE_PRIVATE, null);
	    db4.execSQL("CREATE TABLE IF NOT EXISTS history(_id TEXT PRIMARY KEY, state INTEGER, productId TEXT, developerPayload TEXT, purchaseTime INTEGER)");
	    String queryStr = "SELECT * FROM history";
	    Cursor cursor = db4.rawQuery(queryStr, null);
	    String productId = "";
	    if (cursor.moveToFirst()) {
	        
	        // Starts at the first history row and reads productId. A match with purchase_ads3
	        // breaks out; otherwise the cursor advances, and the while condition, a reference
	        // comparison with the "" literal or a null check, decides whether another row is read.
	        while(productId == "" || productId == null){
	            productId = cursor.getString(cursor.getColumnIndex("productId"));

	            if (productId.equals("purchase_ads3")) {
	            	break;
	            } else {   	
	            	cursor.moveToNext();
	            }
	       }
	    }
	    
	    // The history can only turn isPurchased on; a true preference value is never cleared here.
	    if (productId.equals("purchase_ads3")) {
	    	isPurchased = true;
	    }
	    
	    cursor.close();
	    db4.close();

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		RemoteViews updateViews;

			// One RemoteViews object is shared by every widget, and the click wiring is added to
			// it before any purchase-dependent changes.
			updateViews = new RemoteViews(context.getPackageName(), R.layout.appwidget_layout);

		ComponentName thisWidget = new ComponentName(context, MyAppWidgetProvider.class);
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		for (int widgetId : allWidgetIds) {
			Intent intent = new Intent(context, SetupScreen1.class);
			// The same intent and request code 0 give one shared PendingIntent, so a tap on any
			// widget opens SetupScreen1.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
			updateViews.setOnClickPendingIntent(R.id.meter_body, pendingIntent);

			appWidgetManager.updateAppWidget(widgetId, updateViews);
		}

    	// From API 26 on, startForegroundService is used, since plain background service starts
    	// are restricted there and the started service must call startForeground itself.
    	if (isPurchased) {
    		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			    context.startService(new Intent(context, WidgetProviderService.class));
			} else {
    		    context.startForegroundService(new Intent(context, WidgetProviderService.class));
			}

        	Intent intent = new Intent();
        	intent.setClassName("com.torlenex.android.altimeter", "com.torlenex.android.altimeter.ActivateAlarmService");
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				context.startService(intent);
			} else {
                context.startForegroundService(intent);
			}
    	} else {

			// The altitude text is replaced by the upgrade message at 15 (setTextSize(float) uses
			// sp), and the source, units and dividers are hidden. The views keep the click intent
			// set above.
			for (int widgetId : allWidgetIds) {
				updateViews.setTextViewText(R.id.altitude_value, context.getString(R.string.upgrade_to_activate));
				updateViews.setFloat(R.id.altitude_value, "setTextSize", 15f);
				updateViews.setViewVisibility(R.id.altitude_source, View.GONE);
				updateViews.setViewVisibility(R.id.altitude_units, View.GONE);
				updateViews.setViewVisibility(R.id.divider_bottom, View.GONE);
				updateViews.setViewVisibility(R.id.divider_top, View.GONE);
				appWidgetManager.updateAppWidget(widgetId, updateViews);
			}
    	}

		// On API 29+, a purchased install without background location permission opens Main with a
		// flag asking it to show the permission dialog. FLAG_ACTIVITY_NEW_TASK is needed because
		// the context here is not an Activity.
		if (isPurchased && Build.VERSION.SDK_INT >= 29 && ContextCompat.checkSelfPermission(context,
				Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			Intent i = new Intent(context.getApplicationContext(), Main.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("show_background_location_dialog", true);
			context.startActivity(i);
		}
    }
}
