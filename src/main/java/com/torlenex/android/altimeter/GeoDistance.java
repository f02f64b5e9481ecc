/*
 * Computes the great-circle distance in meters between two latitude and longitude points with the
 * haversine formula on a sphere of radius 6371 km.
 */
package com.torlenex.android.altimeter;

public class GeoDistance {

	public static double haversineMeters(double lat1, double lon1, double lat2, double lon2) {
		// A point at exactly (0, 0), or any coordinate equal to 999, yields 0 instead of a
		// distance.
		if ((lat1 == 0 && lon1 == 0) || (lat2 == 0 && lon2 == 0) || (lat1 == 999 || lon1 == 999 || lat2 == 999 || lon2 == 999)) {
			return 0;
		}
		// Already halved, since the haversine formula needs the sines of half the differences;
		// points one degree of latitude apart give about 111195 m.
		double dLat= (lat2 - lat1) * Math.PI / 180 / 2;
		double dLon= (lon2 - lon1) * Math.PI / 180 / 2;
		double a = Math.sin(dLat) * Math.sin(dLat) +
		        Math.sin(dLon) * Math.sin(dLon) *
		        Math.cos(lat1 * Math.PI / 180) * Math.cos(lat2 * Math.PI / 180);
		        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
		        double d = 6371 * c; // Distance in km
		        d = d * 1000; //Distance in meters
		        return d;
	}
	
}
