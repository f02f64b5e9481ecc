package helpers;

import android.content.Context;
import android.os.Build;

import utils.AltitudeOffsetListener;
import utils.AltitudeOffsetLookup;

/**
 * Hands the offset AltitudeOffsetLookup finds to an AltitudeCallback: onSensorReady tells whether
 * the platform geoid model exists (API 34+), then onAltitudeChanged gives the correction in metres.
 */
public class AltitudeCorrection {

    public static <T extends Context & AltitudeCallback> void request(final T callback, double latitude, double longitude) {
        AltitudeOffsetLookup.request(callback, new AltitudeOffsetListener() {
            @Override
            public void setUseGpsAltitude(boolean useGpsAltitude) {
            }

            @Override
            public void setAltitudeOffset(double altitudeOffset) {
                callback.onSensorReady(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE);
                callback.onAltitudeChanged(altitudeOffset);
            }
        }, latitude, longitude);
    }
}
