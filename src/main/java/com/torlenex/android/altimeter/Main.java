/*
 * Shows barometric altitude on a three-needle dial and lets the user calibrate it to an airport's
 * QNH. Barometer events go either to the activity itself, which stores the reading and posts one
 * update converting it against the standard 1013.25 hPa, or to qnhPressureListener, which converts
 * against the stored QNH. onResume picks the listener from useQnh, which onCreate sets when a
 * saved calibration exists, and onPause removes both. Both paths end in showAltitude, which
 * animates each needle from its last angle. Tapping the QNH box reads the last known location,
 * fetches a CSV airport list on a worker thread and opens AirportListDialog on the UI thread.
 */
package com.torlenex.android.altimeter;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Main extends AppCompatActivity implements SensorEventListener {

	/**
	 * One row of the airport list as readAirports parses it: elevation in metres, qnh in inHg and
	 * observationTime kept as the raw text.
	 */
	static class Airport {
		String code;
		String name;
		double latitude;
		double longitude;
		int elevation;
		double qnh;
		String observationTime;
	}

	SharedPreferences prefs;
	Handler handler = new Handler();
	SensorManager sensorManager;
	Sensor pressureSensor;
	View hundredsNeedle;
	View thousandsNeedle;
	View tenThousandsNeedle;
	/**
	 * Each needle's last target angle in degrees; rotateNeedle starts the next animation from it,
	 * so a needle turns on from where it stopped instead of jumping back to 0.
	 */
	float hundredsRotation = 0;
	float thousandsRotation = 0;
	float tenThousandsRotation = 0;
	/**
	 * Last barometer reading in hPa, written by onSensorChanged and read by updateRunnable.
	 */
	float pressure;
	/**
	 * QNH in inHg; 29.92 / 0.0295301 is about 1013.2 hPa, the standard atmosphere, until onCreate
	 * loads a saved calibration.
	 */
	double qnh = 29.92;
	boolean useStandardPressure = true;
	/**
	 * Decides in onResume which listener receives barometer events; within Main only onCreate sets
	 * it.
	 */
	boolean useQnh = false;
	boolean qnhChanged = false;
	boolean adFree = false;
	boolean layoutReady = false;
	int backgroundStyle = 0;
	String qnhStation;
	String barometerUnits;

	// Altitude against standard pressure, from the last value onSensorChanged stored
	Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			showAltitude(SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, pressure));
		}
	};

	// Altitude against the airport QNH (inHg to hPa)
	SensorEventListener qnhPressureListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			// Example: a qnh of 30.06 inHg gives 30.06 / 0.0295301, about 1017.94 hPa, as
			// sea-level pressure, so a 900 hPa reading converts to a higher altitude than against
			// 1013.25 hPa.
			showAltitude(SensorManager.getAltitude((float) (qnh / 0.0295301), event.values[0]));
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Registered in onCreate and unregistered in onDestroy, so the close broadcast can only finish
	 * this activity while it exists.
	 */
	BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		LocaleHelper localeHelper = new LocaleHelper(this);
		localeHelper.setLocale(prefs.getString("language_pref", "system"));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		adFree = getSharedPreferences("purchase_pref", 0).getBoolean("appIsPurchased", false);
		barometerUnits = prefs.getString("barometer_pref", "inchesHg");
		hundredsNeedle = findViewById(R.id.hundreds_needle);
		thousandsNeedle = findViewById(R.id.thousands_needle);
		tenThousandsNeedle = findViewById(R.id.ten_thousands_needle);
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);

		// Calibration saved by AirportListDialog
		if (prefs.getInt("calibration_type", 0) == 1) {
			qnh = prefs.getFloat("stored_qnh_inHg", 29.92f);
			qnhStation = prefs.getString("last_airport_code", "");
			useStandardPressure = false;
			useQnh = true;
			showQnh();
		}

		LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver,
				new IntentFilter("com.torlenex.android.altimeter.close_main"));

		final View root = findViewById(R.id.main_root);
		// The root's height is 0 until the first layout pass, so the check waits for it; the
		// listener removes itself so it fires once, then starts the check at progress 0.
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				scheduleLayoutCheck(0);
			}
		});

		if (getIntent().getBooleanExtra("show_background_location_dialog", false)) {
			showBackgroundLocationDialog();
		}
		// On API 33 and up the notification setup screen opens on each launch until show_notif_msg
		// is false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && prefs.getBoolean("show_notif_msg", true)) {
			startActivity(new Intent(this, NotificationSetupScreen.class));
		}
		// On API 29 and up the image migration starts as a foreground service on each launch until
		// legacy_pictures_moved is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !prefs.getBoolean("legacy_pictures_moved", false)) {
			ContextCompat.startForegroundService(this, new Intent(this, MigrateImagesToPictureFolderService.class));
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.getBooleanExtra("show_background_location_dialog", false)) {
			showBackgroundLocationDialog();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only one of the two listeners is registered, at UI rate.
		sensorManager.registerListener(useQnh ? qnhPressureListener : this, pressureSensor, SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onPause() {
		// Both listeners are removed because either may be the registered one, and a pending
		// standard-pressure update is dropped so it can't move the needles after the pause.
		super.onPause();
		handler.removeCallbacks(updateRunnable);
		sensorManager.unregisterListener(this);
		sensorManager.unregisterListener(qnhPressureListener);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
		super.onDestroy();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		pressure = event.values[0];
		handler.removeCallbacks(updateRunnable);
		handler.post(updateRunnable);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	// One turn of the hundreds needle is 1,000 ft, of the thousands 10,000 ft, of the ten-thousands 100,000 ft
	void showAltitude(float meters) {
		double feet = AltimeterUtils.metersToFeet(meters);
		// Example: 900 hPa against standard pressure is about 3,243.6 ft, which turns the hundreds
		// needle 1,167.7°, the thousands 116.8° and the ten-thousands 11.7°; angles over 360 just
		// add whole turns.
		hundredsRotation = rotateNeedle(hundredsNeedle, hundredsRotation, (float) (feet * 0.36));
		thousandsRotation = rotateNeedle(thousandsNeedle, thousandsRotation, (float) (feet * 0.036));
		tenThousandsRotation = rotateNeedle(tenThousandsNeedle, tenThousandsRotation, (float) (feet * 0.0036));
	}

	private float rotateNeedle(View needle, float from, float to) {
		// The needle pivots on its horizontal centre and bottom edge for 400 ms, and fillAfter
		// keeps the end angle; the returned target becomes the caller's next start angle.
		RotateAnimation rotation = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1f);
		rotation.setDuration(400);
		rotation.setFillAfter(true);
		needle.startAnimation(rotation);
		return to;
	}

	// QNH box, filled as AirportListDialog fills it
	private void showQnh() {
		TextView label = (TextView) findViewById(R.id.qnh_label);
		TextView number = (TextView) findViewById(R.id.qnh_value);
		TextView location = (TextView) findViewById(R.id.qnh_location);
		TextView units = (TextView) findViewById(R.id.qnh_units);
		// The value, station and units views are made visible and filled; QNH stays stored in inHg
		// and is converted only for display.
		label.setText("QNH");
		number.setVisibility(View.VISIBLE);
		location.setVisibility(View.VISIBLE);
		units.setVisibility(View.VISIBLE);
		location.setText(qnhStation);
		if (barometerUnits.equals("inchesHg")) {
			// inHg is rounded to 3 decimals, so 30.06 shows "30.06"; millibars divide by 0.0295301
			// and round to 2 decimals, so 30.06 inHg shows "1017.94".
			number.setText(String.valueOf(Math.round(qnh * 1000) / 1000d));
			units.setText("in");
		} else {
			number.setText(String.valueOf(Math.round(qnh * 100 / 0.0295301) / 100d));
			units.setText(getString(R.string.mb_abbrev));
		}
	}

	// Tap on the QNH box: airports around the last known location from the airport weather server
	public void getAirports(View v) {
		Location location = null;
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Providers are tried in the order getAllProviders returns; an exception from one, such as
		// a SecurityException without permission, is skipped, and the first non-null last known
		// location wins.
		for (String provider : locationManager.getAllProviders()) {
			try {
				location = locationManager.getLastKnownLocation(provider);
			} catch (Exception e) {
			}
			if (location != null) {
				break;
			}
		}
		if (location == null) {
			Toast.makeText(this, R.string.main_no_location, Toast.LENGTH_SHORT).show();
			return;
		}
		final double lat = location.getLatitude();
		final double lon = location.getLongitude();
		// The server address can be overridden in preferences; for example, lat 47.4 and lon 8.6
		// append "?lat=47.4&lon=8.6".
		final String address = prefs.getString("airport_server_url", getString(R.string.main_airport_server_url))
				+ "?lat=" + lat + "&lon=" + lon;
		// The blocking network read runs on a new thread and the result is handled back on the UI
		// thread; a null result from a failed read and an empty list both end in the no-airports
		// toast.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Airport[] airports = readAirports(address);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (airports == null || airports.length == 0) {
							Toast.makeText(Main.this, R.string.main_no_airports, Toast.LENGTH_SHORT).show();
							return;
						}
						AirportListDialog dialog = new AirportListDialog(Main.this, airports, lat, lon);
						dialog.showAirportList();
						dialog.show();
					}
				});
			}
		}).start();
	}

	// One airport a line: code,name,latitude,longitude,elevation_m,qnh_inHg,observation_time
	static Airport[] readAirports(String address) {
		// Lines with fewer than 7 comma-separated fields are skipped and fields past the seventh
		// are ignored, but any exception, including one line's number failing to parse, discards
		// the whole list and returns null.
		List<Airport> airports = new ArrayList<>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(address).openStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] fields = line.split(",");
				if (fields.length < 7) {
					continue;
				}
				Airport airport = new Airport();
				airport.code = fields[0];
				airport.name = fields[1];
				airport.latitude = Double.parseDouble(fields[2]);
				airport.longitude = Double.parseDouble(fields[3]);
				airport.elevation = Integer.parseInt(fields[4]);
				airport.qnh = Double.parseDouble(fields[5]);
				airport.observationTime = fields[6];
				airports.add(airport);
			}
			reader.close();
		} catch (Exception e) {
			return null;
		}
		return airports.toArray(new Airport[0]);
	}

	/**
	 * A new check is built on each call from the root's current height and the given progress,
	 * then run 50 ms later on the main handler.
	 */
	void scheduleLayoutCheck(double progress) {
		final View root = findViewById(R.id.main_root);
		final DelayedLayoutRunnable check = new DelayedLayoutRunnable(this, findViewById(R.id.dial), root.getHeight(),
				progress, (ViewGroup) root, root, (ImageView) findViewById(R.id.parchment_image),
				(TextView) findViewById(R.id.parchment_headline), (TextView) findViewById(R.id.parchment_body));
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				check.run();
				// a layout pass runs the ParchmentLayoutListener the check has added
				if (layoutReady) {
					root.requestLayout();
				}
			}
		}, 50);
	}

	public void showBackgroundLocationDialog() {
		final Dialog dialog = new Dialog(this, R.style.Theme_AppCompat_NoActionBar_FullScreen);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.background_location_permission_dialog);
		TextView close = dialog.findViewById(R.id.msg);
		close.setMovementMethod(new ScrollingMovementMethod());
		dialog.findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 326 ties this request to the check in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(Main.this,
						new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 326);
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.disable_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// commit writes synchronously, so the flag is stored before the dialog closes.
				prefs.edit().putBoolean("disable_widget", true).commit();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only a grant for request 326 clears disable_widget; a denial leaves whatever value was
		// stored before.
		if (requestCode == 326 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			prefs.edit().putBoolean("disable_widget", false).commit();
		}
	}

	/**
	 * Services are matched by class name; from API 26 getRunningServices lists only the caller's
	 * own services, which still covers this app's.
	 */
	public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	// A copy whose alpha fades to nothing over the given number of pixels at the left and right
	// edges (top and bottom when vertical)
	public static Bitmap adjustBitmap(Bitmap source, int fade, boolean vertical) {
		// The mutable ARGB_8888 copy leaves source untouched and has an alpha channel to write.
		Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// edge is the distance in pixels to the nearer faded edge. With fade 10 and width
				// 100, x = 0 or 99 gets alpha 0, x = 5 scales alpha 255 to 127, and x from 10 to
				// 89 is unchanged; a fade of 0 or less changes no pixel.
				int edge = vertical ? Math.min(y, height - 1 - y) : Math.min(x, width - 1 - x);
				if (edge < fade) {
					int i = y * width + x;
					// >>> 24 reads alpha as 0 to 255, which is scaled and shifted back while the
					// RGB bits are kept.
					pixels[i] = (((pixels[i] >>> 24) * edge / fade) << 24) | (pixels[i] & 0xFFFFFF);
				}
			}
		}
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	public static RoundedBitmapDrawable roundedDrawable(Context context, Bitmap bitmap, int radius) {
		RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
		drawable.setCornerRadius(radius);
		return drawable;
	}
}
