package utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.location.altitude.AltitudeConverter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Finds the geoid height at a point: the GPS (WGS84 ellipsoid) altitude minus the altitude above
 * sea level. The platform model is used on API 34+; below that the offset is 0.
 */
public class AltitudeOffsetLookup {

    public static <T extends Context & AltitudeOffsetListener> void request(T listener, double latitude, double longitude) {
        request(listener, listener, latitude, longitude);
    }

    /**
     * Computes off the main thread, then sets the offset and switches the listener to GPS
     * altitude on the main looper.
     */
    public static void request(final Context context, final AltitudeOffsetListener listener,
                               final double latitude, final double longitude) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final double offset = geoidHeight(context, latitude, longitude);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.setAltitudeOffset(offset);
                        listener.setUseGpsAltitude(true);
                    }
                });
            }
        }).start();
    }

    private static double geoidHeight(Context context, double latitude, double longitude) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return 0d;
        }
        // With an ellipsoid altitude of 0 the sea-level altitude is minus the geoid height.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(0d);
        try {
            new AltitudeConverter().addMslAltitudeToLocation(context, location);
        } catch (IOException e) {
            return 0d;
        }
        return location.getAltitude() - location.getMslAltitudeMeters();
    }
}
