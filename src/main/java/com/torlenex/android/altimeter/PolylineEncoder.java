/*
 * Encodes a list of coordinates in the encoded polyline format: each point is scaled to an
 * integer, stored as its difference from the previous point, zigzag-mapped so that signs fit in
 * unsigned values, and written as 5-bit chunks of printable characters.
 */
package com.torlenex.android.altimeter;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class PolylineEncoder {
	
	  private static StringBuffer encodeValue(int v) {

		    StringBuffer enc = new StringBuffer();
		    while (v >= 32) {
		       // Each chunk sets bit 32 to mark that more chunks follow, then adds 63 to land in
		       // printable ASCII; 0 encodes as "?".
		       enc.append((char)((32 | (v & 31)) + 63));
		       v >>= 5;
		    }
		    v += 63;
		    enc.append((char)v);
		    
		    return enc;
		  }
	  
	  
	  private static StringBuffer encodeSigned(int v) {
		  
		  int enc = v;
		  if (v < 0) {
		     // Negatives map to odd numbers and non-negatives to even ones: -1 becomes 1 and 1
		     // becomes 2.
		     enc = ~(enc << 1);
		  }
		  else {
		     enc = enc << 1;
		  }
		  return encodeValue( enc);
		  
		}
	  
	  public static String encodePolyline(ArrayList<LatLng> vertices, int sampling) {
		  
		  int plat = 0;
		  int plng = 0;
		  StringBuffer enc = new StringBuffer();
		  
		  for (LatLng point : vertices) {
		     // Scales by 1e6 / sampling and truncates toward zero; sampling 10 gives the usual
		     // five decimal places.
		     int late5 = (int)(point.latitude * 1E6 / sampling);
		     int lnge5 = (int)(point.longitude * 1E6 / sampling);
		    
		     enc.append(encodeSigned(late5 - plat));
		     enc.append(encodeSigned(lnge5 - plng));
		    
		     plat = late5;
		     plng = lnge5;
		  }
		  
		  return enc.toString();
		  
		}

}
