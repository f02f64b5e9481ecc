/*
 * Shows a modal list of airports with QNH readings, nearest first from the user's position, and
 * applies a tapped airport's QNH to the Main activity. showAirportList sorts the airports array
 * with DistanceComparator, which ranks by distanceMeters, then builds the list from
 * AirportAdapter, which reads that same sorted array by position. Selecting a row stops Main's
 * current pressure updates and resets its needles. It then switches Main to QNH mode with the
 * airport's pressure in inches of mercury, updates its QNH labels, stores the choice in shared
 * preferences and closes the dialog.
 */
package com.torlenex.android.altimeter;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class AirportListDialog extends Dialog {

	/**
	 * Weak references so the open dialog does not keep the activity alive; each use checks for
	 * null and returns early when it has been collected.
	 */
	public WeakReference<Context> contextRef;
	public WeakReference<Main> mainRef;
	/**
	 * Replaced by a distance-sorted copy in showAirportList; the adapter and the click handler
	 * both index into it by list position, so they must see the same order.
	 */
	public Main.Airport[] airports;
	public SharedPreferences prefs;
	/**
	 * User position in degrees, compared against each airport in distanceMeters.
	 */
	public double latitude;
	public double longitude;
	/**
	 * Parses observation times of the form yyyy-MM-ddTHH:mm:ssZ as UTC; displayDateFormat then
	 * renders the parsed instant in the device time zone.
	 */
	public SimpleDateFormat isoDateFormat;
	public DateFormat displayDateFormat;

	public AirportListDialog(Context context, Main.Airport[] airports, double latitude, double longitude) {
		super(context);
		contextRef = new WeakReference<>(context);
		// The cast requires the context to be a Main activity; any other context throws
		// ClassCastException here.
		mainRef = new WeakReference<>((Main) context);
		this.airports = airports;
		this.latitude = latitude;
		this.longitude = longitude;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Initialize date formatters
		this.isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		this.isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		this.displayDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
		this.displayDateFormat.setTimeZone(TimeZone.getDefault());
		// The back key cannot dismiss the dialog; it closes through the list button or a
		// selection.
		this.setCancelable(false);
	}

	public void showAirportList() {
		Context context = contextRef.get();
		if (context == null) return;
		Main main = mainRef.get();
		if (main == null) return;
		setContentView(R.layout.dialoglist_layout);
		setTitle(context.getString(R.string.airports));
		
		// Arrays.asList is a fixed-size view over the array, so sorting it reorders airports in
		// place; toArray then stores a copy in ascending order of distance.
		List<Main.Airport> listofAirports = Arrays.asList(airports);
		Collections.sort(listofAirports, new DistanceComparator());
		airports = listofAirports.toArray(new Main.Airport[0]);
		((Button) findViewById(R.id.list_button)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		ListView airportList = (ListView) findViewById(R.id.list);
		BitmapDrawable divider = (BitmapDrawable) context.getResources().getDrawable(R.drawable.gutter);
		Bitmap dividerBitmap = divider.getBitmap();
		// Keeps the gutter image's width but scales its height to 4 dp, and the result is used as
		// the row divider.
		dividerBitmap = Bitmap.createScaledBitmap(dividerBitmap, dividerBitmap.getWidth(), AltimeterUtils.dpToPx(4f, context), false);
		divider = new BitmapDrawable(context.getResources(), dividerBitmap);
		airportList.setDivider(divider);
		airportList.setAdapter(new AirportAdapter(context));
		airportList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int index, long id) {
				Main mainActivity = mainRef.get();
				if (mainActivity == null) return;
				// Stops Main's periodic update and its current pressure listener before switching
				// to QNH mode, so the old source no longer drives the needles.
				if (mainActivity.handler != null && mainActivity.updateRunnable != null) {
					mainActivity.handler.removeCallbacks(mainActivity.updateRunnable);
				}
				if (mainActivity.sensorManager != null) {
					mainActivity.sensorManager.unregisterListener(mainActivity, mainActivity.pressureSensor);
				}
				mainActivity.hundredsNeedle.clearAnimation();
				mainActivity.tenThousandsNeedle.clearAnimation();
				mainActivity.thousandsNeedle.clearAnimation();
				// Rotations go back to zero along with the cleared animations, so the needles
				// restart from a known position under the new pressure.
				mainActivity.hundredsRotation = 0;
				mainActivity.thousandsRotation = 0;
				mainActivity.tenThousandsRotation = 0;
				// qnh is held in inches of mercury; the millibar figure shown below is derived
				// from it.
				mainActivity.qnh = airports[index].qnh;
				mainActivity.useStandardPressure = false;
				mainActivity.useQnh = true;
				// Register the sensor listener
				mainActivity.sensorManager.registerListener(mainActivity.qnhPressureListener, mainActivity.pressureSensor, SensorManager.SENSOR_DELAY_UI);
				
				
				
				TextView label = (TextView) mainActivity.findViewById(R.id.qnh_label);
				TextView number = (TextView) mainActivity.findViewById(R.id.qnh_value);
				TextView location = (TextView) mainActivity.findViewById(R.id.qnh_location);
				TextView units = (TextView) mainActivity.findViewById(R.id.qnh_units);
				label.setVisibility(View.VISIBLE);
				label.setText("QNH");
				number.setVisibility(View.VISIBLE);
				location.setVisibility(View.VISIBLE);
				units.setVisibility(View.VISIBLE);

				if (mainActivity.backgroundStyle != 0) {
					number.setBackgroundResource(R.drawable.altimeter_blank);
					location.setBackgroundResource(R.drawable.altimeter_blank);
				}
				String airportStation = airports[index].code;
				location.setText(airportStation);
				mainActivity.qnhStation = airportStation;
				
				// Inches are rounded to three decimals, e.g. 29.9213 gives 29921 and then 29.921.
				// Millibars are inches divided by 0.0295301, rounded to two decimals, e.g. 29.92
				// gives 1013.2035, then 101320 and 1013.2.
				if (mainActivity.barometerUnits.equals("inchesHg")) {
					double inHg = Math.round(airports[index].qnh * 1000);
					number.setText(String.valueOf(inHg / 1000));
					units.setText("in");
				} else {
					double mb = Math.round(airports[index].qnh * 100 * 1.0 / 0.0295301);
					number.setText(String.valueOf(mb / 100));
					units.setText(mainActivity.getString(R.string.mb_abbrev));
				}
				// Save values for user's next session
				prefs.edit().putFloat("stored_qnh_inHg", (float) airports[index].qnh).commit();
				// Along with the inHg value stored just above, the current time, calibration type
				// 1 and airport code are each committed synchronously before the dialog closes.
				Date date = new Date();
				prefs.edit().putLong("stored_qnh_date_in_ms", date.getTime()).commit();
				prefs.edit().putInt("calibration_type", 1).commit();
				prefs.edit().putString("last_airport_code", airports[index].code).commit();
				mainActivity.qnhChanged = true;
				dismiss();
			
			}
			
		});
		
	}

	/**
	 * Great-circle distance in meters by the haversine formula on a sphere of radius 6371 km. It
	 * returns 0 when either point is exactly (0, 0) or any coordinate equals 999, so such airports
	 * sort first. Example: two points one degree of latitude apart on the same meridian give about
	 * 111,195 m.
	 */
	public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
		if ((lat1 == 0 && lon1 == 0) || (lat2 == 0 && lon2 == 0)
				|| lat1 == 999 || lon1 == 999 || lat2 == 999 || lon2 == 999) {
			return 0.0D;
		}
		double R = 6371D;
        double latDistance = (lat2 - lat1) * Math.PI / 180 / 2;
        double lonDistance = (lon2 - lon1) * Math.PI / 180 / 2;
        double a = Math.sin(latDistance) * Math.sin(latDistance)
                        + Math.sin(lonDistance) * Math.sin(lonDistance)
                        * Math.cos(lat1 * Math.PI / 180) * Math.cos(lat2 * Math.PI / 180);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        return R * c * 1000;
	}
	
    /**
     * Orders airports ascending by distance from the dialog's latitude and longitude, recomputing
     * both distances on every comparison.
     */
    public class DistanceComparator implements Comparator<Main.Airport> {
        @Override
        public int compare(Main.Airport entry1, Main.Airport entry2) {
        	Double dist1 = AirportListDialog.distanceMeters(entry1.latitude, entry1.longitude, latitude, longitude);
        	Double dist2 = AirportListDialog.distanceMeters(entry2.latitude, entry2.longitude, latitude, longitude);
            return dist1.compareTo(dist2);
        }
    }
	
	public class AirportAdapter extends ArrayAdapter<Main.Airport> {

		AirportAdapter(Context context) {
			// Backed by the sorted airports array, so row n shows airports[n].
			super(context, R.layout.delete_waypoint_list, R.id.rowlayout, airports);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = contextRef.get();
			if (context == null) return null;
			View row = convertView;
			// Reuses a recycled row when one is given and inflates a new one otherwise.
			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.delete_waypoint_list, null);
			}
			TextView airportName = (TextView) row.findViewById(R.id.airport_name);
			Main.Airport airport = airports[position];

			// Calculate distance using the airport's position and current user location
			double distanceInMeters = distanceMeters(latitude, longitude, airport.latitude, airport.longitude);
			String metersSf = context.getString(R.string.km_abrev);
			// Meters are rounded to hundredths and then divided by 100000, e.g. 12345.678 m gives
			// 1234568 and then 12.34568 km. With feet chosen, miles are shown to two decimals
			// instead, e.g. the same distance gives 767 and then 7.67 mi.
			double meters = Math.round(distanceInMeters * 100);
			String distance = String.valueOf(meters / 100000) + " " + metersSf;
			if (prefs.getString("unit_pref", "meters").equals("feet")) {
				String milesSf = context.getString(R.string.miles_abbrev);
				double miles = Math.round((distanceInMeters * 100 * 0.000621371));
				distance = String.valueOf(miles / 100) + " " + milesSf;
			}

			airportName.setText(airport.name + " " + airport.code);
			TextView airportDistance = (TextView) row.findViewById(R.id.airport_distance);
			airportDistance.setText(distance);

			TextView qnh = (TextView) row.findViewById(R.id.qnh);

			String elevationUnitsAbrev = context.getString(R.string.meter_abrev);
			String elevation = airport.elevation + " " + elevationUnitsAbrev;
			if (prefs.getString("unit_pref", "meters").equals("feet")) {
				elevationUnitsAbrev = context.getString(R.string.feet_abbrev);
				// E.g. an elevation of 100 m becomes 328 ft.
				long feet = Math.round(airport.elevation * 3.2808399);
				elevation = feet + " " + elevationUnitsAbrev;
			}
			String units = "inHg";
			String value = airport.qnh + " " + units;
			if (prefs.getString("barometer_pref", "inchesHg")
					.equals("millibars")) {
				units = context.getString(R.string.mb_abbrev);
				// Millibars are shown to three decimals, e.g. 29.92 inHg gives 1013.203 mb; in
				// inHg mode the stored value is shown unrounded.
				double mb = Math.round(airport.qnh * 1000 * 1.0 / 0.0295301);
				value = mb / 1000 + " " + units;
			}

			qnh.setText("QNH " + value);
			((TextView) row.findViewById(R.id.altitude)).setText(context.getString(R.string.altitude) + " " + elevation);

			// Populate extended data from other variables in airports array
			TextView extended_data = (TextView) row.findViewById(R.id.extended_data);
			Date parsedDate = null;
			// Any exception, including a null time, leaves the formatted date empty, while the raw
			// observation string is still shown below.
			try {
				parsedDate = isoDateFormat.parse(airport.observationTime);
			} catch (Exception e) {
			}
			String nicelyFormattedDate = "";
			if (parsedDate != null) {
				nicelyFormattedDate = displayDateFormat.format(parsedDate);
			}
			
			String latitudeAbrev = context.getString(R.string.lat_abrev);
			String longitudeAbrev = context.getString(R.string.lon_abrev);
			
			extended_data.setText(latitudeAbrev + ": " + airport.latitude + ", " + longitudeAbrev + ": " + airport.longitude + "\n"
					+ context.getString(R.string.observation_time) + ":\n" + nicelyFormattedDate + "\n" + airport.observationTime);
			
			
			return row;
		}
	}
}
