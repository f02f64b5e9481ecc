package utils;

/**
 * Receives the offset AltitudeOffsetLookup finds, and is then switched to GPS altitude.
 */
public interface AltitudeOffsetListener {

    void setUseGpsAltitude(boolean useGpsAltitude);

    void setAltitudeOffset(double altitudeOffset);
}
