/*
 * Collects stateless static helpers used across the app: converting between dp and pixels with the
 * display density, converting meters to feet, miles and nautical miles, formatting and parsing
 * hours:minutes:seconds strings, and turning web map tile indices into the longitude and latitude
 * of tile edges. Being abstract with only static members, it works as a namespace and cannot be
 * instantiated directly.
 */
package com.torlenex.android.altimeter;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public abstract class AltimeterUtils {
	
	//Convert dp to pixels
	public static int dpToPx(float dp, Context context){
		Resources r=context.getResources();
		// Scales by densityDpi over the 160 dpi baseline, then adds 0.5 before Math.round; at 240
		// dpi, 35 dp gives 35 * 1.5 + 0.5 = 53.0, returned as 53.
		float px=dp*(((float)r.getDisplayMetrics().densityDpi)/DisplayMetrics.DENSITY_DEFAULT)+0.5f;
		return Math.round(px);
	}
	
	//Convert pixels to dp
	public static float pxToDp(float px, Context context) {
		Resources r=context.getResources();
		// Applies the same density ratio in reverse with no rounding, so 53 px at 240 dpi returns
		// about 35.33 dp.
		float dp=px/(((float)r.getDisplayMetrics().densityDpi)/DisplayMetrics.DENSITY_DEFAULT);
		return dp;
	}
	
	/*
	  Return the value rounded to a whole number and divided by 1000.
	  Example:
	  19435.873
	  Returns 
	  19.436
	 */
	public static double roundToThousandths(double value) {

		   // The division and multiplication by 1000 cancel, so this step just rounds to the
		   // nearest whole number before the final division.
		   value = Math.round(value/1000 * 1000);
		   value = value/1000;
		   return value;
	 }
	
	/*
	  Return the value in meters as miles.
	  
	 */
	public static double metersToMiles(double value) {

		   // Rounds to three decimal places by scaling by 1000 before Math.round and dividing
		   // afterwards; 1609.344 m gives 1.0.
		   value = Math.round((value * .000621371) * 1000);
		   value = value/1000;
		   return value;
	 }
	

	
	/*
	  Return the value in meters as nautical miles.
	 */
	public static double metersToNauticalMiles(double value) {

		   // Uses the same three-decimal rounding; 1852 m gives 1.0.
		   value = Math.round((value * .000539957) * 1000);
		   value = value/1000;
		   return value;
	 }
	
	
	public static double feetToMeters(double value) {
		return value *  0.3048;
	}
	
	public static double metersToFeet(double value) {
		return value * 3.28084;
	}
	
	/**
	 * Pads each part to at least two digits using its absolute value, so signs are dropped and
	 * hours of 100 or more print in full; (1, 5, 9) gives "01:05:09".
	 */
	public static String formatHms(int hours, int minutes, int seconds) {
		String minString, secString, hrString;
		secString = String.valueOf(Math.abs(seconds));
		minString = String.valueOf(Math.abs(minutes));
		hrString = String.valueOf(Math.abs(hours));
		
		if (Math.abs(seconds) < 10) {
			secString = "0" + secString;
		}
		if (Math.abs(minutes) < 10) {
			minString = "0" + minString;

		}
		if (Math.abs(hours) < 10) {
			hrString = "0" + hrString;

		}
		return hrString + ":"  + minString + ":" + secString;
	}
	
	//Convert seconds to formatted time
	public static String formatSeconds(int sec) {
		 // Splits the count by integer division; 3725 gives 1 hour, 2 minutes and 5 seconds, shown
		 // as "01:02:05".
		 int hours = sec / 3600;
		 int minutes = (sec % 3600) / 60;
		 int seconds = sec % 60;
		 return formatHms(hours, minutes, seconds);
		 
	}
	
	/**
	 * Accepts exactly three colon-separated parts, each parsed as a double; "01:02:05" gives
	 * 3725.0, while any other part count or an unparsable part returns 0.
	 */
	public static double parseHms(String hms) {
		String[] tokens = hms.split(":");
		double seconds = 0;
		
		if (tokens.length == 3) {
			   String hrString = tokens[0];
			   String minString = tokens[1];
			   String secString = tokens[2];
			 try {
			    seconds = Double.valueOf(hrString) * 60 * 60 + Double.valueOf(minString) * 60 + Double.valueOf(secString);				 
			 }	catch(Exception e) {
			    	   
			       }
		}   
		   return seconds;
	}
	
	/**
	 * Gives the west edge of tile column x in the standard web map tiling of 2^zoom columns; at
	 * zoom 1, x = 1 gives 0 and x = 2 gives 180.
	 */
	public static double tileToLongitude(int x, int zoom) {
	       return ((double) x / Math.pow(2.0, zoom) * 360.0 - 180);
	}
	
	public static double tileToLatitude(int y, int zoom) {
	       // Uses the inverse Mercator projection to find the north edge of tile row y, with rows
	       // counting southward; y = 0 gives about 85.05 degrees.
	       double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, zoom);
	       return Math.toDegrees(Math.atan(Math.sinh(n)));
	}


}
