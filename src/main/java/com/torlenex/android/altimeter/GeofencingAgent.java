/*
 * Keeps one exit-triggered geofence registered and uses its broadcasts to start
 * WidgetProviderService while home-screen widgets exist. addFences registers the fence with a
 * pending broadcast carrying a delay and an immediate-start flag; the receiver checks whether that
 * delay has passed since the last widget update and whether the screen is on, then registers the
 * fence again, or removes it once no widgets remain. removeFences can chain into addFences after
 * removal succeeds.
 */
package com.torlenex.android.altimeter;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Display;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

public class GeofencingAgent  {

	public static String fenceId = "altm_fence_key";
	private GeofencingClient geofencingClient;
	private Context context;


	/**
	 * From API 20 the screen counts as on if any display is in a state other than off, and no
	 * displays at all count as off; older versions ask PowerManager.
	 */
	public static boolean isScreenOn(Context context) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
	        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
	        for (Display display : dm.getDisplays()) {
	            if (display.getState() != Display.STATE_OFF) {
	                return true;
	            }
	        }
	        return false;
	    } else {
	        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

	        if (pm.isScreenOn()) {
	        	return true;
	        } else {
	        	return false;
	        }
	    }
	}
	

	





	/**
	 * From Android O the foreground start obliges the service to call startForeground soon after;
	 * any exception from either start is swallowed.
	 */
	private static void startWidgetService(Context context) {

		try {



			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

				context.startService(new Intent(context, WidgetProviderService.class));
			} else {
				context.startForegroundService(new Intent(context, WidgetProviderService.class));
			}

		} catch (Exception ignored) {

		}
	}

	
	public static class GeofenceBroadcastReceiver extends BroadcastReceiver {


		@Override
		public void onReceive(Context context, Intent intent) {



			if (MyAppWidgetProvider.hasProviderWidgets(context) || MyAppWidgetProvider.hasProvider2Widgets(context)) {

				// Every early exit still re-adds the fence, so a missing intent, a missing or
				// error event, or an already running service never leaves the widgets without a
				// fence.
				if (intent == null) {

					GeofencingAgent agent = new GeofencingAgent(context);
					agent.addFences(false);
					return;
				}

				GeofencingEvent event = GeofencingEvent.fromIntent(intent);

				if (event == null) {

					GeofencingAgent agent = new GeofencingAgent(context);
					agent.addFences(false);
					return;
				}

				if (event.hasError()) {

					GeofencingAgent agent = new GeofencingAgent(context);
					agent.addFences(false);
					return;
				}

				if (Main.isServiceRunning(WidgetProviderService.class, context)) {

					GeofencingAgent agent = new GeofencingAgent(context);
					agent.addFences(false);
					return;

				}


				// Only exit events can start the widget service; other events just
				// re-add the fence.
				if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT) {

					if (event.getTriggeringGeofences() == null) {

						GeofencingAgent agent = new GeofencingAgent(context);
						agent.addFences(false);
						return;
					}

					// Defaults of 1800000 ms, 30 minutes, and false apply when the extras are
					// missing; the values come from the pending intent built in addFences.
					int delay = intent.getIntExtra("delay", 1800000);
					boolean immediateStart = intent.getBooleanExtra("startImmediately", false);

					SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
					long lastUpdateTime = preferences.getLong("last_widget_update", 0);
					long currentTime = System.currentTimeMillis();

					// A stored time later than now, as after the clock was set back, is reset to 0
					// so the elapsed check passes instead of blocking until the clock catches up.
					if (lastUpdateTime > currentTime) {

						preferences.edit().putLong("last_widget_update", 0).commit();
						lastUpdateTime = 0;
					}

					try {

						// With a 30 minute delay and the last update 40 minutes ago, 2400000 >=
						// 1800000, so the service starts if the screen is on.
						if (immediateStart || (currentTime - lastUpdateTime) >= delay) {

							if (isScreenOn(context)) {

								startWidgetService(context);

							}
						}

					} catch (Exception ignored) {

					}
				}


				// Re-added after each event; with an initial exit trigger, a device already
				// outside the region gets another exit event after registration.
				GeofencingAgent agent = new GeofencingAgent(context);
				agent.addFences(false);
			} else {

				GeofencingAgent agent = new GeofencingAgent(context);
				agent.removeFences(false, false);


			}
		}
	}

	public GeofencingAgent(Context context) {


		this.context = context;
		geofencingClient = LocationServices.getGeofencingClient(context);
	}


	/**
	 * Removes the fence by id and, when reAdd is set, adds it again only after that removal
	 * succeeds, passing startNow on. It also removes by pending intent and cancels it; the intent
	 * matches the one from addFences by action and class, since extras play no part in matching.
	 */
	public void removeFences(final boolean reAdd, final boolean startNow) {


		GeofencingClient client = LocationServices.getGeofencingClient(context);




		ArrayList<String> fenceIds = new ArrayList<String>();
		fenceIds.add(fenceId);
		Task<Void> task = client.removeGeofences(fenceIds);



		task.addOnSuccessListener(new OnSuccessListener<Void>() {
			@Override
			public void onSuccess(Void unused) {

				if (reAdd) {
					final GeofencingAgent agent = new GeofencingAgent(context);

					if (startNow) {
						agent.addFences(true);
					} else {

						agent.addFences(false);
					}

				}
			}
		});





		Intent geofenceIntent = new Intent();
		geofenceIntent.setAction("com.torlenex.android.altimeter.receivefencealert");
		geofenceIntent.setClass(context.getApplicationContext(),
				GeofenceBroadcastReceiver.class);
		PendingIntent locationIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			locationIntent = PendingIntent.getBroadcast(context, 0, geofenceIntent,
					PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			locationIntent = PendingIntent.getBroadcast(context, 0, geofenceIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}


		client.removeGeofences(locationIntent);
		locationIntent.cancel();

	}

	public void addFences(final boolean startNow) {

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String secondsText = preferences.getString("widget_pref", "1800");

		int seconds = 1800;

		try {
			seconds = Integer.valueOf(secondsText);
		} catch (NumberFormatException ignored) {
		}

		// startNow gives a 0 ms delay; otherwise seconds become milliseconds, so "900" gives
		// 900000.
		int delayMillis = (startNow) ? 0 : seconds * 1000;


		final Intent geofenceIntent = new Intent();
		geofenceIntent.putExtra("startImmediately", startNow);
		geofenceIntent.putExtra("delay", delayMillis);
		geofenceIntent.setAction("com.torlenex.android.altimeter.receivefencealert");
		geofenceIntent.setClass(context.getApplicationContext(),
				GeofenceBroadcastReceiver.class);
		PendingIntent locationIntent;
		// The mutable flag lets location services add the event data to the broadcast, and from
		// Android S a mutability flag must be given; FLAG_UPDATE_CURRENT puts the new extras into
		// an existing pending intent with request code 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			locationIntent = PendingIntent.getBroadcast(context, 0, geofenceIntent,
					PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			locationIntent = PendingIntent.getBroadcast(context, 0, geofenceIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}

		// Fence of 300 m around 0,0 that never expires, triggered on exit
		 Geofence geofence = new Geofence.Builder()
		        .setRequestId(fenceId)
		        .setCircularRegion(0.0, 0.0, 300f)
		        .setExpirationDuration(Geofence.NEVER_EXPIRE)
		        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).build();


		GeofencingRequest geofenceRequest = new GeofencingRequest.Builder().setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT).addGeofence(geofence).build();

		// Without location permission addGeofences throws SecurityException, and no fence is
		// registered.
		try {

			Task<Void> task = geofencingClient.addGeofences(geofenceRequest,locationIntent);
			task.addOnSuccessListener(new OnSuccessListener<Void>() {
			   @Override
			   public void onSuccess(Void unused) {

				   // With startNow the service starts once the fence is registered, without
				   // waiting for an event, but still only when the screen is on.
				   if (startNow) {
					   if (isScreenOn(context)) {
						   startWidgetService(context);
					   }
				   }
			   }
			});
		} catch (SecurityException ignored) {


		}

	}


}
