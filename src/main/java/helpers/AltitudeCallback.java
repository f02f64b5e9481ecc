package helpers;

/**
 * Receives the result of AltitudeCorrection.
 */
public interface AltitudeCallback {

    void onSensorReady(boolean isSensorAvailable);

    void onAltitudeChanged(double altitude);
}
