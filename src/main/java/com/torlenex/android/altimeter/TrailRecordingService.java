/*
 * Runs as a foreground Android service that records a GPS trail into a local SQLite database.
 * onStartCommand reads the trail's table name and an optional first position from the start
 * intent, then restores distance and start time from preferences and a totals table. After that it
 * registers for GPS fixes and NMEA sentences. Each fix updates the current position, and every N
 * fixes, where N shrinks as speed rises, it takes a sample, adds the haversine distance to the
 * totals and writes a point row plus a stats row. The nested listeners and the stop receiver all
 * read and write the service's public fields, and a local "stop_recording" broadcast ends
 * recording and saves the totals and last coordinates.
 */
package com.torlenex.android.altimeter;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The nested static classes hold a reference to this instance and work on its fields directly, so
 * every field here is shared state between the fix handler, the NMEA listeners and the stop
 * receiver.
 */
public class TrailRecordingService extends Service {
	
	/**
	 * Table that holds this trail's points. It stays empty until onStartCommand receives an
	 * intent, and it is pasted directly into SQL text.
	 */
	public String tableName = "";
	public String trailName = "";
	
	public SharedPreferences defaultPrefs;
	public SharedPreferences trailPrefs;
	public SQLiteDatabase database;
	public LocationManager locationManager;
	public LocationTracker locationListener;
	public LegacyNmeaListener legacyNmeaListener;
	private NmeaMessageListener nmeaListener;



	/**
	 * 999 lies outside any valid latitude or longitude, so it marks "no fix yet". saveTotals
	 * stores current values as they are, so 999 can reach the database before the first fix.
	 */
	public double currentLatitude = 999.0;
	public double currentLongitude = 999.0;
	/**
	 * Counts every fix since the service was created and is never reset. Sampling and saving are
	 * triggered when it is an exact multiple of a period.
	 */
	public int fixCount = 0;
	/**
	 * totalDistance carries over between trails (restored from TOTALDISTANCETABLE), while
	 * trailDistance covers only this trail (restored from preferences as whole meters); both are
	 * in meters.
	 */
	public double totalDistance = 0;
	public double trailDistance = 0;
	public double segmentDistance = 0;
	/**
	 * Minimum time between GPS updates, and also the divisor for the sampling periods: at 1000 ms
	 * a 25 second period becomes ceil(25 / 1.0) = 25 fixes.
	 */
	public int intervalMillis = 1000;
	/**
	 * A previous/current sample pair; one segment is the distance between them, and 999 in the
	 * previous pair means only one sample exists so far.
	 */
	public double previousSampleLatitude = 999;
	public double previousSampleLongitude = 999;
	public double sampleLatitude = 999;
	public double sampleLongitude = 999;
	public double lastKnownLatitude = 999.0;
	public double lastKnownLongitude = 999.0;
	/**
	 * Once a GGA sentence yields an altitude this stays true, and from then on GPS fix altitudes
	 * no longer overwrite nmeaAltitude.
	 */
	public boolean hasNmeaAltitude = false;
	public double nmeaAltitude = -9999;
	
	/**
	 * Subtracted from rounded SystemClock.elapsedRealtime seconds in persistProgress to get the
	 * elapsed trail time.
	 */
	public long startSeconds;
	/**
	 * Extreme sentinels so that the first altitude folded in replaces both bounds.
	 */
	public int maxAltitude = Integer.MIN_VALUE;
	public int minAltitude = Integer.MAX_VALUE;
	
	/**
	 * Formatted once in onCreate, so every stats write for this service instance carries the same
	 * date.
	 */
	private String trailDate = "";
	
	@Override
	public IBinder onBind(Intent intent) {
		// Not bindable; the service is only started.
		return null;
	}

	public void onCreate() {

		// On Android O and later the channel must exist before startForeground posts a
		// notification on it, so these two calls must stay in this order.
		createNotificationChannel();
		startTrailNotification();

		// Setting language
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String lang = defaultPrefs.getString("language_pref", "system");
		LocaleHelper localeHelper = new LocaleHelper(this);
		localeHelper.setLocale(lang);

		// The same open-if-closed guard is repeated before each database use, because any of these
		// paths may run first.
		if (database == null || !database.isOpen()) {
			database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
		}
		// One row per trail name, inserted or updated by persistProgress.
		database.execSQL("CREATE TABLE IF NOT EXISTS TrailStats (TrailName TEXT, TrailDate TEXT, TrailTime TEXT, TrailDistance REAL, MaxAltitude INTEGER, MinAltitude INTEGER);");
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationListener = new LocationTracker(this);
		// Only one of the two NMEA listeners is ever created, and onDestroy and the stop receiver
		// pick which one to remove by checking for null.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			legacyNmeaListener = new LegacyNmeaListener(this);
		} else {
			nmeaListener = new NmeaMessageListener(this);
		}
		intervalMillis = 1000;

		// A date is needed for the database.
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, getResources().getConfiguration().locale);
		long nowTime = new Date().getTime();
		// The date uses the device default time zone and the short style of the current locale.
		df.setTimeZone(TimeZone.getDefault());
		trailDate = df.format(nowTime);
		IntentFilter intentFilter = new IntentFilter("stop_recording");
		stopReceiver = new StopRecordingReceiver(this);
		// Registered with the process-local broadcast manager only; the receiver unregisters
		// itself on stop, and onDestroy unregisters it as well.
		LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver, intentFilter);
	}

	// Data may be passed into this service in order to continue
	// a trail which was previously in progress. The data comes via Intent bundle.
	public int onStartCommand(Intent intent, int flags, int startId) {
		// We need to restore data if this is a restart service.
		if (intent != null) {
			// Missing keys read as null for strings, 0.0 for doubles and the given defaults for
			// ints.
			Bundle extras = intent.getExtras();
			tableName = extras.getString("tableName");
			trailName = extras.getString("trailName");
			double firstLat = extras.getDouble("firstLat");
			double firstLng = extras.getDouble("firstLng");
			// The starting altitude is rounded to whole units, e.g. 1234.6 becomes 1235.
			int firstAlt = (int) Math.round(extras.getDouble("firstAlt"));
			// Extremes carried over from an earlier session, with sentinel defaults when absent.
			maxAltitude = extras.getInt("previousMaxAlt", Integer.MIN_VALUE);
			minAltitude = extras.getInt("previousMinAlt", Integer.MAX_VALUE);

			// A latitude of 100 or more means no first position was passed.
			if (firstLat < 100) {
				// Cut off lat and long at One in a million precision.
				sampleLatitude = previousSampleLatitude = (Math.round(firstLat * 1000000))
						/ 1000000.0;
				// Both samples start equal, so the first sample taken in onLocationChanged
				// measures its segment from this position. Rounding to six places: 47.12345678 *
				// 1e6 rounds to 47123457, giving 47.123457.
				sampleLongitude = previousSampleLongitude = (Math.round(firstLng * 1000000))
						/ 1000000.0;
				// Folds the starting altitude into the restored range: with min 1200, max 1300 and
				// firstAlt 1350, max becomes 1350.
				if (firstAlt < minAltitude) {
					minAltitude = firstAlt;
				}
				if (firstAlt > maxAltitude) {
					maxAltitude = firstAlt;
				}	
			}
			if (database == null || !database.isOpen()) {
				database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
			}

			// Point table with columns Name, Lat, Lng and Altitude, which persistProgress appends
			// one row to per sample.
			database.execSQL("CREATE TABLE IF NOT EXISTS "
					+ tableName
					+ " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");

			// trailPrefs is assigned only here, and saveTotals and persistProgress dereference it,
			// so both rely on this branch having run.
			trailPrefs = getApplicationContext().getSharedPreferences("TrailTimeKeeper", MODE_PRIVATE);
			// Restore values which were saved in the trailPrefs
			trailDistance = trailPrefs.getInt("trailDistance", 0);

			// Defaults to 0 when nothing was stored.
			startSeconds = trailPrefs.getLong("startSeconds", 0);

			// Holds a single row of running totals; updates use an empty where clause, so every
			// row in it is rewritten.
			database.execSQL("CREATE TABLE IF NOT EXISTS TOTALDISTANCETABLE (TotalDistance REAL, Lat Real, Lng Real);");
			// Pick up where we left off. Get the total walking distance from the database.
			Cursor distanceCursor = database.rawQuery("SELECT TotalDistance, Lat, Lng FROM TOTALDISTANCETABLE", null);
			// Only the first row is read; an empty table leaves totalDistance at its current
			// value.
			if (distanceCursor.moveToFirst() == true) {
				// There is an entry.
				totalDistance = distanceCursor.getDouble(distanceCursor.getColumnIndex("TotalDistance"));
			} 
			distanceCursor.close();
			try {
				// Minimum distance 0 means updates are limited by time only. Without location
				// permission a SecurityException is thrown and swallowed, and the service then
				// runs with no fixes.
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, intervalMillis, 0, locationListener);

				// API 24 and later use the OnNmeaMessageListener overload; older releases reach
				// the GpsStatus.NmeaListener overload through reflection, and any failure there is
				// ignored.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					locationManager.addNmeaListener(nmeaListener);
				} else {
					try {
						Method m = LocationManager.class.getMethod("addNmeaListener", GpsStatus.NmeaListener.class);
						m.invoke(locationManager, legacyNmeaListener);
					} catch (Exception ignored) {
						// Fails silently if not supported/blocked
					}
				}
			} catch (SecurityException ignored) {
			}
		}
		// If the process is killed, the system restarts the service and delivers the last intent
		// again, so the restore steps above run again from the same extras.
		return Service.START_REDELIVER_INTENT;
	}

	public void onDestroy() {
		try {
			// Listeners are removed before the database is closed, so no sample tries to write to
			// a closed database.
			locationManager.removeUpdates(locationListener);
		} catch (SecurityException ignored) {
		}
		if (legacyNmeaListener != null) {
			try {
				Method m = LocationManager.class.getMethod("removeNmeaListener", GpsStatus.NmeaListener.class);
				m.invoke(locationManager, legacyNmeaListener);

			} catch (Exception ignored) {
				// Fails silently if not supported/blocked
			}
		}
		// nmeaListener is only non-null on API 24 and later, so the version check mirrors how it
		// was created.
		if (nmeaListener != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			locationManager.removeNmeaListener(nmeaListener);
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
		if (database != null && database.isOpen()) {
			database.close();
		}
	}

	/**
	 *
	 * This method determines if the database already has a listing
	 * for the given trail name.
	 * @param trailName
	 * @return True if the trail already exists. False if this would be a new name.
	 */
	public boolean hasTrail(String trailName) {

		if (database == null || !database.isOpen()) {
			database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
		}

		// Scans every stored name instead of filtering in SQL; the cursor is closed on both the
		// match and no-match exits. persistProgress calls this on each sample.
		Cursor trailCursor = database.rawQuery("SELECT TrailName FROM TrailStats", null);

		if (trailCursor.moveToFirst() == true) {
			// There is at least one saved trail
			String savedName;
			do {
				savedName = trailCursor.getString(trailCursor.getColumnIndex("TrailName"));
				if (trailName.equals(savedName)) {
					trailCursor.close();
					return true;
				}
			} while (trailCursor.moveToNext());
		}
		trailCursor.close();
		return false;
	}

	private void startTrailNotification() {
		CharSequence text = getString(R.string.gps_recording_trail);
		Intent intent = new Intent(this, SetupScreen1.class);
		// Tapping the notification opens SetupScreen1.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
		BitmapDrawable d = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_launcher);
		// The channel id must match the one created in createNotificationChannel.
		NotificationCompat.Builder notice = new NotificationCompat.Builder(this, "ds_altrcdr63");
		notice.setSmallIcon(R.drawable.status_bar_icon);
		notice.setLargeIcon(d.getBitmap());
		notice.setTicker(text);
		notice.setWhen(System.currentTimeMillis());

		notice.setContentTitle(getString(R.string.app_name));
		notice.setContentText(text);

		notice.setContentIntent(contentIntent);
		notice.setPriority(NotificationCompat.PRIORITY_HIGH);
		// Notification id 2502 keeps the service in the foreground for as long as it runs.
		startForeground(2502, notice.build());
	}

	/**
	 * Upserts the single totals row, then stores trailDistance rounded to whole meters, e.g.
	 * 1234.5 becomes 1235.
	 */
	protected void saveTotals() {
		// Save total distance to the database
		if (database == null || !database.isOpen()) {
			database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
		}

		database.execSQL("CREATE TABLE IF NOT EXISTS TOTALDISTANCETABLE (TotalDistance REAL, Lat REAL, Lng REAL);");
		Cursor distanceCursor = database.rawQuery("SELECT TotalDistance, Lat, Lng FROM TOTALDISTANCETABLE", null);
		// Counts existing rows to choose between insert and update; an update with an empty where
		// clause rewrites all rows.
		if (distanceCursor.getCount() == 0) {
			//There is currently no entry in the database
			database.execSQL("INSERT INTO TOTALDISTANCETABLE Values(" + 
					totalDistance + "," + currentLatitude + "," + currentLongitude + ")");
		} else if (distanceCursor.getCount() != 0) {
			//There is already an entry in the database
			ContentValues cv = new ContentValues();
			cv.put("TotalDistance", totalDistance);
			cv.put("Lat", currentLatitude);
			cv.put("Lng", currentLongitude);
			database.update("TOTALDISTANCETABLE", cv, "", null);
		}
		distanceCursor.close();
		// Save the distance of this single trail
		SharedPreferences.Editor editor = trailPrefs.edit();
		editor.putInt("trailDistance", (int) Math.round(trailDistance));
		// commit writes synchronously on the calling thread.
		editor.commit();
	}

	private static class LocationTracker implements LocationListener {
		
		public TrailRecordingService service;

		public LocationTracker(TrailRecordingService service) {
			this.service = service;
		}

		/**
		 * Each fix updates the current position and altitude, picks a speed band, samples distance
		 * on that band's period and saves totals every 15 seconds' worth of fixes.
		 */
		public void onLocationChanged(Location location) {
			service.fixCount++;
			// The distance is sampled every few fixes; the faster the movement,
			// the fewer fixes between two samples.

			double uncorrectedLatitude = location.getLatitude();
			// Round to six decimal places.
			uncorrectedLatitude = Math.round(uncorrectedLatitude * 1000000);
			// Rounding to micro-degrees means jitter below one millionth of a degree adds no
			// distance.
			uncorrectedLatitude = uncorrectedLatitude / 1000000.0;
			// Same for the longitude
			double uncorrectedLongitude = location.getLongitude();
			uncorrectedLongitude = Math.round(uncorrectedLongitude * 1000000);
			uncorrectedLongitude = uncorrectedLongitude / 1000000.0;
			service.lastKnownLatitude = uncorrectedLatitude;
			service.currentLatitude = uncorrectedLatitude;
			service.lastKnownLongitude = uncorrectedLongitude;
			service.currentLongitude = uncorrectedLongitude;
			
			double gpsAltitude = location.getAltitude();
			// The fix altitude is used only until an NMEA altitude has been seen.
			if (!service.hasNmeaAltitude) {
				service.nmeaAltitude = gpsAltitude;
			}

			double speedMetersPerSecond = location.getSpeed();
			// Fix it to a single decimal place. Convert m/s to mi/hr
			double speedMilesPerHour = Math.round(speedMetersPerSecond * 360000 / (160934.4) * 10);
			speedMilesPerHour = speedMilesPerHour / 10.0;

			// Speeds up to 0.6 mph, including 0 when the fix has no speed, fall to this default.
			SpeedCategory speedCategory = SpeedCategory.crawling; // bottom of range
			if (speedMilesPerHour > .6 && speedMilesPerHour < 1.1) {
				speedCategory = SpeedCategory.crawling;
			} else if (speedMilesPerHour >= 1.1 && speedMilesPerHour < 2.5) {
				speedCategory = SpeedCategory.slowWalk;
			} else if (speedMilesPerHour >= 2.5 && speedMilesPerHour < 15) {
				speedCategory = SpeedCategory.pedestrian;
			} else if (speedMilesPerHour >= 15 && speedMilesPerHour < 45) {
				speedCategory = SpeedCategory.cityVehicle;
			} else if (speedMilesPerHour >= 45) {
				speedCategory = SpeedCategory.fast;
			}

			// Sample the distance at an interval that depends on the speed range
			switch (speedCategory) {
			case crawling:
				// Up to 1.1 mph
				if (service.fixCount
						% Math.ceil(25.0 / (service.intervalMillis / 1000.0)) == 0) {
					// Save the previous sample
					service.previousSampleLatitude = service.sampleLatitude;
					// And take a new sample
					service.sampleLatitude = service.currentLatitude;
					service.previousSampleLongitude = service.sampleLongitude;
					service.sampleLongitude = service.currentLongitude;

					// If this is the first sample, previousSample will still be 999
					if (service.previousSampleLatitude != 999 && service.previousSampleLongitude != 999) {
						service.segmentDistance = GeoDistance.haversineMeters(
								service.previousSampleLatitude, service.previousSampleLongitude,
								service.sampleLatitude, service.sampleLongitude);

						service.totalDistance += service.segmentDistance;
						service.trailDistance += service.segmentDistance;
					}
					// Runs on every sample, including the first, so a point row is written even
					// when no distance is added.
					persistProgress();
				}
				break;
			case slowWalk:
				// Between 1.1 mph and 2.5 mph
				if (service.fixCount
						% Math.ceil(18.0 / (service.intervalMillis / 1000.0)) == 0) {
					// Save the previous sample
					service.previousSampleLatitude = service.sampleLatitude;
					// And take a new sample
					service.sampleLatitude = service.currentLatitude;
					service.previousSampleLongitude = service.sampleLongitude;
					service.sampleLongitude = service.currentLongitude;

					// If this is the first sample, previousSample will still be 999
					if (service.previousSampleLatitude != 999 && service.previousSampleLongitude != 999) {
						service.segmentDistance = GeoDistance.haversineMeters(
								service.previousSampleLatitude, service.previousSampleLongitude,
								service.sampleLatitude, service.sampleLongitude);

						service.totalDistance += service.segmentDistance;
						service.trailDistance += service.segmentDistance;
					}
					persistProgress();
				}
				break;
			case pedestrian:
				// Between 2.5 mph and 15 mph
				if (service.fixCount
						% Math.ceil(12.0 / (service.intervalMillis / 1000.0)) == 0) {
					// Save the previous sample
					service.previousSampleLatitude = service.sampleLatitude;
					// And take a new sample
					service.sampleLatitude = service.currentLatitude;
					service.previousSampleLongitude = service.sampleLongitude;
					service.sampleLongitude = service.currentLongitude;

					// If this is the first sample, previousSample will still be 999
					if (service.previousSampleLatitude != 999 && service.previousSampleLongitude != 999) {
						service.segmentDistance = GeoDistance.haversineMeters(
								service.previousSampleLatitude, service.previousSampleLongitude,
								service.sampleLatitude, service.sampleLongitude);

						service.totalDistance += service.segmentDistance;
						service.trailDistance += service.segmentDistance;
					}
					persistProgress();
				}
				break;
			case cityVehicle:
				// Between 15 mph and 45 mph
				if (service.fixCount
						% Math.ceil(5.0 / (service.intervalMillis / 1000.0)) == 0) {
					// Save the previous sample
					service.previousSampleLatitude = service.sampleLatitude;
					// And take a new sample
					service.sampleLatitude = service.currentLatitude;
					service.previousSampleLongitude = service.sampleLongitude;
					service.sampleLongitude = service.currentLongitude;

					// If this is the first sample, previousSample will still be 999
					if (service.previousSampleLatitude != 999 && service.previousSampleLongitude != 999) {
						service.segmentDistance = GeoDistance.haversineMeters(
								service.previousSampleLatitude, service.previousSampleLongitude,
								service.sampleLatitude, service.sampleLongitude);

						service.totalDistance += service.segmentDistance;
						service.trailDistance += service.segmentDistance;
					}
					persistProgress();
				}
				break;
			case fast:
				// 45 mph and more
				if (service.fixCount
						% Math.ceil(2.0 / (service.intervalMillis / 1000.0)) == 0) {
					// Save the previous sample
					service.previousSampleLatitude = service.sampleLatitude;
					// And take a new sample
					service.sampleLatitude = service.currentLatitude;
					service.previousSampleLongitude = service.sampleLongitude;
					service.sampleLongitude = service.currentLongitude;

					// If this is the first sample, previousSample will still be 999
					if (service.previousSampleLatitude != 999 && service.previousSampleLongitude != 999) {
						service.segmentDistance = GeoDistance.haversineMeters(
								service.previousSampleLatitude, service.previousSampleLongitude,
								service.sampleLatitude, service.sampleLongitude);

						service.totalDistance += service.segmentDistance;
						service.trailDistance += service.segmentDistance;
					}
					persistProgress();
				}
				break;
			}
			
			// Totals are saved on a fixed period, ceil(15 / 1.0) = 15 fixes at 1000 ms, regardless
			// of speed.
			if (service.fixCount % Math.ceil(15.0 / (service.intervalMillis / 1000.0)) == 0) {
				service.saveTotals();
			}
		}
		
		/**
		 * Updates the altitude range, writes distance and range to preferences, then appends a
		 * point row and inserts or updates this trail's stats row.
		 */
		public void persistProgress() {
			// update max and min altitude values if warranted
			if (service.nmeaAltitude >= service.maxAltitude) {
				// The int cast truncates toward zero, e.g. 1234.9 becomes 1234; because the tests
				// use >= and <=, an equal altitude rewrites the same value.
				service.maxAltitude = (int) service.nmeaAltitude;
			} if (service.nmeaAltitude <= service.minAltitude) {
				service.minAltitude = (int) service.nmeaAltitude;
			}
			SharedPreferences.Editor editor = service.trailPrefs.edit();
			editor.putInt("trailDistance", (int) Math.round(service.trailDistance));
			editor.putInt("minAltitude", service.minAltitude);
			editor.putInt("maxAltitude", service.maxAltitude);
			editor.commit();
			try {
				if (service.database != null && service.database.isOpen()) {
					// The name is bound as a parameter. Lat and Lng are written as whole
					// micro-degrees (47.123457 becomes 47123457), and altitude is kept to one
					// decimal place.
					service.database.execSQL("INSERT INTO "
							+ service.tableName
							+ " Values(?,"
							+ Math.round(service.currentLatitude * 1000000)
							+ ","
							+ Math.round(service.currentLongitude * 1000000)
							+ ","
							+ (Math.round(service.nmeaAltitude * 10.0) / 10.0)
							+ ")", new Object[] {service.trailName});
					long seconds = SystemClock.elapsedRealtime();
					double dSeconds = seconds / 1000.0;
	
					// Elapsed time: 5,000,400 ms rounds to 5000 s; minus startSeconds 4000 gives
					// 1000; plus a stored trailTimeFinalized of 600 gives 1600 s.
					seconds = Math.round(dSeconds);
					seconds = (int) (seconds - service.startSeconds);
					seconds = seconds + service.trailPrefs.getLong("trailTimeFinalized", 0);
					String timeFormatted = AltimeterUtils.formatSeconds((int) seconds);
	
					// One stats row per trail name: the first sample inserts it and later samples
					// overwrite it.
					if (!service.hasTrail(service.trailName)) {
						service.database.execSQL("INSERT INTO TrailStats Values(?,?,?,?,?,?)",
								new Object[] {service.trailName, service.trailDate, timeFormatted,
										service.trailDistance, service.maxAltitude, service.minAltitude});
					} else {
						ContentValues args = new ContentValues();
						args.put("TrailName", service.trailName);
						args.put("TrailDate", service.trailDate);
						args.put("TrailTime", timeFormatted);
						args.put("TrailDistance", service.trailDistance);
						args.put("MaxAltitude", service.maxAltitude);
						args.put("MinAltitude", service.minAltitude);
						service.database.update("TrailStats", args, "TrailName = ?", new String[] {service.trailName});
					}
				}
			} catch (Exception ignored) {
			}
		}

		/**
		 * Provider state changes are not acted on.
		 */
		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	/**
	 * Handles "stop_recording": removes all location and NMEA listeners, saves totals and the last
	 * coordinates, zeroes the distances and unregisters itself; the service itself keeps running.
	 */
	private static class StopRecordingReceiver extends BroadcastReceiver {

		TrailRecordingService service;

		public StopRecordingReceiver(TrailRecordingService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context c, Intent i) {

			// Each removal checks for null, because this can arrive before onStartCommand or on a
			// device where one of the NMEA listeners was never made.
			if (service.locationManager != null && service.locationListener != null) {
				try {
					service.locationManager.removeUpdates(service.locationListener);
				} catch (SecurityException ignored) {
				}
			}
			if (service.locationManager != null && service.legacyNmeaListener != null) {
				try {
					Method m = LocationManager.class.getMethod("removeNmeaListener", GpsStatus.NmeaListener.class);
					m.invoke(service.locationManager, service.legacyNmeaListener);

				} catch (Exception ignored) {
					// Fails silently if not supported/blocked
				}
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				if (service.locationManager != null && service.nmeaListener != null) {
					service.locationManager.removeNmeaListener(service.nmeaListener);
				}
			}

			if (service.database == null || !service.database.isOpen()) {
				service.database = service.openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
			}

			// Same upsert as saveTotals, but without writing trailDistance to preferences.
			service.database.execSQL("CREATE TABLE IF NOT EXISTS TOTALDISTANCETABLE (TotalDistance REAL, Lat REAL, Lng REAL);");
			// Save the total distance to the database.
			Cursor distanceCursor = service.database.rawQuery("SELECT TotalDistance, Lat, Lng FROM TOTALDISTANCETABLE", null);
			if (distanceCursor.getCount() == 0) {
				// There is currently no entry in the database
				service.database.execSQL("INSERT INTO TOTALDISTANCETABLE Values(" + 
						service.totalDistance + "," + service.currentLatitude + "," + service.currentLongitude + ")");
			} else if (distanceCursor.getCount() != 0) {
				// There is already an entry in the database
				ContentValues cv = new ContentValues();
				cv.put("TotalDistance", service.totalDistance);
				cv.put("Lat", service.currentLatitude);
				cv.put("Lng", service.currentLongitude);
				service.database.update("TOTALDISTANCETABLE", cv, "", null);
			}
			distanceCursor.close();
			
			// Single-row table with the last fix position, which stays at 999 if no fix ever
			// arrived.
			service.database.execSQL("CREATE TABLE IF NOT EXISTS LASTKNOWNCOORDINATES (Lat REAL, Lng REAL);");
			// Save the last known coordinates to the database.
			Cursor coordinateCursor = service.database.rawQuery("SELECT Lat,Lng FROM LASTKNOWNCOORDINATES", null);
			if (coordinateCursor.getCount() == 0) {
				// There is currently no entry in the database
				service.database.execSQL("INSERT INTO LASTKNOWNCOORDINATES Values(" + 
						service.lastKnownLatitude + "," + service.lastKnownLongitude + ")");
			} else if (coordinateCursor.getCount() != 0) {
				// There is already an entry in the database
				ContentValues cv = new ContentValues();
				cv.put("Lat", service.lastKnownLatitude);
				cv.put("Lng", service.lastKnownLongitude);
				service.database.update("LASTKNOWNCOORDINATES", cv, "", null);
			}
			coordinateCursor.close();
			// Zeroing happens after saving, so the stored totals keep the final values.
			service.totalDistance = 0;
			service.trailDistance = 0;

			LocalBroadcastManager.getInstance(service)
					.unregisterReceiver(this);
		}
	}

	/**
	 * Takes altitude from GGA sentences of either talker, GP or GN, on API 24 and later.
	 */
	@TargetApi(Build.VERSION_CODES.N)
	private static class NmeaMessageListener implements OnNmeaMessageListener
	{
		private TrailRecordingService service;

		public NmeaMessageListener(TrailRecordingService service) {
			this.service = service;
		}

		@Override
		public void onNmeaMessage(String message, long timestamp) {
			if (message.contains("$GPGGA") || message.contains("$GNGGA")) {
				// The altitude is the tenth field of a GGA sentence
				String[] items = message.split(",");
				// Index 9 is the altitude field after splitting on commas; shorter sentences are
				// skipped.
				if (items.length < 10) return;
				String altitudeString = items[9];

				double altitudeValue;
				try {
					// An empty altitude field, as sent when there is no fix, fails to parse and
					// leaves the previous altitude in place.
					altitudeValue = Double.parseDouble(altitudeString);
				} catch (NumberFormatException ignored) {
					return;
				}
				service.nmeaAltitude = altitudeValue;
				service.hasNmeaAltitude = true;
			}
		}
	}

	/**
	 * Same GGA parsing as NmeaMessageListener, for releases before API 24, registered through
	 * reflection.
	 */
	private static class LegacyNmeaListener implements GpsStatus.NmeaListener {
		public TrailRecordingService service;

		public LegacyNmeaListener(TrailRecordingService service) {
			this.service = service;
		}

		@Override
		public void onNmeaReceived(long timestamp, String message) {
			if (message.contains("$GPGGA") || message.contains("$GNGGA")) {
				// The altitude is the tenth field of a GGA sentence
				String[] items = message.split(",");
				if (items.length < 10) return;
				String altitudeString = items[9];

				double altitudeValue;
				try {
					altitudeValue = Double.parseDouble(altitudeString);
				} catch (NumberFormatException ignored) {
					return;
				}
				service.nmeaAltitude = altitudeValue;
				service.hasNmeaAltitude = true;
			}
		}
	}

	/**
	 * Bands in order of rising speed; onLocationChanged maps each to a sampling period.
	 */
	public enum SpeedCategory {
		crawling, slowWalk, pedestrian, cityVehicle, fast
	}
	
	public StopRecordingReceiver stopReceiver;
	
	/**
	 * Channels exist only on Android O and later; IMPORTANCE_MAX with a zero-length vibration
	 * pattern and no sound.
	 */
	private void createNotificationChannel() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String name = getString(R.string.app_name);
			String description = getString(R.string.gps_recording_trail);
			int importance = NotificationManager.IMPORTANCE_MAX;
			NotificationChannel channel = new NotificationChannel("ds_altrcdr63", name, importance);
			channel.setDescription(description);
			channel.setVibrationPattern(new long[]{ 0 });
			channel.enableVibration(true);
			channel.setSound(null, null);
			// Register the channel with the system.
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}
}
