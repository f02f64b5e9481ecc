/*
 * Schedules and handles a recurring broadcast that refreshes the app's home-screen widgets.
 * scheduleAlarm sets the first alarm at an interval read from the widget_pref setting. Each
 * delivery to onReceive sets the next alarm, applies the chosen language, holds a partial wake
 * lock, works out whether the app is purchased and redraws the widgets of both providers. The
 * context field and the appIsPurchased flag are written in onReceive and read by updateWidgets, so
 * updateWidgets relies on onReceive having set them first on the same instance.
 */
package com.torlenex.android.altimeter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Date;

public class Alarm extends BroadcastReceiver {
	
	
	

	private Context context;
	/**
	 * Starts false and is set in onReceive from the purchase_pref preference and the purchase
	 * history table; updateWidgets chooses the widget content from it.
	 */
	private boolean appIsPurchased = false;


	
	public Alarm(Context context) {
		super();
		this.context = context;
	}




	public Alarm() {
		super();
	}



	
	// Cancels the pending alarm broadcast
	public void cancelAlarm(Context context){
		Intent i = new Intent("com.torlenex.android.altimeter.START_ALARM_NOW");
		i.setComponent(new ComponentName("com.torlenex.android.altimeter","com.torlenex.android.altimeter.Alarm"));
		// This PendingIntent has the same action, component and request code 0 as the ones built
		// when scheduling, so it matches them and cancel removes the alarm they set.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
	}
	
	public void scheduleAlarm(Context context){
		this.context = context;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		String language = settings.getString("language_pref", "system");
		LocaleHelper localeHelper = new LocaleHelper(context);
		localeHelper.setLocale(language);

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent("com.torlenex.android.altimeter.START_ALARM_NOW");
		intent.setComponent(new ComponentName("com.torlenex.android.altimeter","com.torlenex.android.altimeter.Alarm"));
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,0);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String secondsText = preferences.getString("widget_pref", "1800");
		int seconds;
		// A missing preference gives 1800 seconds, and text that is not an integer also falls back
		// to 1800; for "1800" the alarm fires 1,800,000 ms, or 30 minutes, from now.
		try {
			seconds = Integer.valueOf(secondsText);
		} catch (NumberFormatException nfe){
			seconds = 1800;
		}


		// Before KitKat a repeating alarm is set that starts immediately; from KitKat on, setExact
		// and setAlarmClock fire once, so onReceive has to set each following alarm.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
			am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), seconds*1000, pendingIntent);
		} else if ((Build.VERSION.SDK_INT >=Build.VERSION_CODES.KITKAT) && (Build.VERSION.SDK_INT <Build.VERSION_CODES.M)){
			am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds*1000, pendingIntent);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			AlarmManager.AlarmClockInfo alarmClockInfo =
					new AlarmManager.AlarmClockInfo(new Date().getTime() + seconds*1000, pendingIntent);
			am.setAlarmClock(alarmClockInfo,pendingIntent);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Stored because updateWidgets builds its intents from this field rather than from a
		// parameter.
		this.context = context;

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent("com.torlenex.android.altimeter.START_ALARM_NOW");
		alarmIntent.setComponent(new ComponentName("com.torlenex.android.altimeter","com.torlenex.android.altimeter.Alarm"));
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent,0);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String secondsText = preferences.getString("widget_pref", "1800");
		int seconds;
		try {
			seconds = Integer.valueOf(secondsText);
		} catch (NumberFormatException nfe){
			seconds = 1800;
		}

		// Reschedule the next alarm
		if ((Build.VERSION.SDK_INT >=Build.VERSION_CODES.KITKAT) && (Build.VERSION.SDK_INT <Build.VERSION_CODES.M)){
			am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds*1000, pendingIntent);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			AlarmManager.AlarmClockInfo alarmClockInfo =
					new AlarmManager.AlarmClockInfo(new Date().getTime() + seconds*1000, pendingIntent);
			am.setAlarmClock(alarmClockInfo,pendingIntent);
		}

		String language = settings.getString("language_pref", "system");
		LocaleHelper localeHelper = new LocaleHelper(context);
		localeHelper.setLocale(language);

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running while purchase data is read and the widgets
		// are updated, and it is released at the end of this method.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Altimeter:");
		wl.acquire();

		String productId = "";
		SQLiteDatabase db = context.openOrCreateDatabase("donationDb", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS DONATIONTABLE (Donation Integer);");
		SharedPreferences purchased_pref = context.getSharedPreferences("purchase_pref", Context.MODE_PRIVATE);
		// The stored preference sets the purchase state first; a productId of purchase_ads3 read
		// from the history table below can only switch it to true, never back to false.
		appIsPurchased = purchased_pref.getBoolean("appIsPurchased", false);
		SQLiteDatabase db2 = context.getApplicationContext().openOrCreateDatabase("purchaseDb", Context.MODE_PRIVATE, null);
		db2.execSQL("CREATE TABLE IF NOT EXISTS history(_id TEXT PRIMARY KEY, state INTEGER, productId TEXT, developerPayload TEXT, purchaseTime INTEGER)");


		Cursor c = db2.rawQuery("SELECT * FROM history", null);
				
		// With no rows in history this check fails, and only the preference decides the purchase
		// state.
		if (c.moveToFirst()) {
			productId = "";
			while ((productId == "") || (productId == null)) {
				productId = c.getString(c.getColumnIndex("productId"));

				if(productId.equals("purchase_ads3")){
					break;
				}else{
					c.moveToNext();
				}
			}
		}
		if(productId.equals("purchase_ads3")){
			appIsPurchased = true;
		}

		c.close();
		db2.close();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);	
			

		// Each provider has its own layout, so the two sets of widget ids are updated with
		// separate RemoteViews.
		if(MyAppWidgetProvider.hasProviderWidgets(context)){
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.appwidget_layout);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds( new ComponentName(context, MyAppWidgetProvider.class));
			updateWidgets(appWidgetManager, appWidgetIds, updateViews);
		}
		if(MyAppWidgetProvider.hasProvider2Widgets(context)){
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.appwidget_layout_simple);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds( new ComponentName(context, MyAppWidgetProvider2.class));
			updateWidgets(appWidgetManager, appWidgetIds, updateViews);
		}
		
		// The widget service starts only when appIsPurchased is true and at least one provider
		// check returns true; from Android 8.0 it is started with startForegroundService.
		if (appIsPurchased && (MyAppWidgetProvider.hasProviderWidgets(context) || MyAppWidgetProvider.hasProvider2Widgets(context))){
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
				context.startService(new Intent(context, WidgetProviderService.class));
			}else {
				context.startForegroundService(new Intent(context, WidgetProviderService.class));
			}

		}

		if (wl.isHeld()){
     		wl.release();
			}
		}




	public void updateWidgets(AppWidgetManager appWidgetManager, int[] appWidgetIds, RemoteViews updateViews) {
		// A null or empty id array updates nothing; otherwise the same RemoteViews object is
		// changed and pushed for each id in turn.
		if (appWidgetIds != null && appWidgetIds.length != 0) {
			for (int widgetId : appWidgetIds) {
				Intent intent = new Intent(context, SetupScreen1.class);

				updateViews.setOnClickPendingIntent(R.id.meter_body, PendingIntent.getActivity(context, 0, intent, 0));

				// Unpurchased widgets show the upgrade text at size 15 and hide the source, units
				// and dividers. The purchased branch makes those views visible again, so they
				// reappear on a widget that was once drawn with them hidden.
				if (!appIsPurchased) {
					updateViews.setTextViewText(R.id.altitude_value, context.getString(R.string.upgrade_to_activate));
					updateViews.setFloat(R.id.altitude_value, "setTextSize", 15);

					updateViews.setViewVisibility(R.id.altitude_source, View.GONE);
					updateViews.setViewVisibility(R.id.altitude_units, View.GONE);
					updateViews.setViewVisibility(R.id.divider_bottom, View.GONE);
					updateViews.setViewVisibility(R.id.divider_top, View.GONE);
					// Push update for this widget to the home screen
					appWidgetManager.updateAppWidget(widgetId, updateViews);
				} else {
					updateViews.setViewVisibility(R.id.altitude_source, View.VISIBLE);
					updateViews.setViewVisibility(R.id.altitude_units, View.VISIBLE);
					updateViews.setViewVisibility(R.id.divider_bottom, View.VISIBLE);
					updateViews.setViewVisibility(R.id.divider_top, View.VISIBLE);

					// Push update for this widget to the home screen
					appWidgetManager.updateAppWidget(widgetId, updateViews);
				}
			}
		}




}

}
