/*
 * Takes one GPS altitude reading in the background and shows it on the app's two kinds of
 * home-screen widget. onStartJob stores the JobParameters and preferences, then
 * startLocationUpdates asks for GPS fixes, starts a two-minute LocationCountdownTimer and
 * registers a local stop receiver. A fix with altitude is stored and sent with its coordinates to
 * AltitudeCorrection, with this service as the AltitudeCallback; onAltitudeChanged then applies
 * the returned value, updates the widgets and finishes the job. If the timer runs out first,
 * onFinish falls back to the last known GPS or network location, and a "ds_stop_countdown_now"
 * broadcast ends the wait early. The inner classes share the outer fields, and -10000 marks an
 * altitude that is not yet known.
 */
package com.torlenex.android.altimeter;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;

import helpers.AltitudeCallback;
import helpers.AltitudeCorrection;

import java.text.NumberFormat;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MyJobService extends JobService implements AltitudeCallback {

    private SharedPreferences preferences;
    private LocationManager locationManager;
    private LocationCountdownTimer countdownTimer;
    private StopCountdownReceiver stopReceiver;
    private JobParameters jobParameters;
    private AltitudeLocationListener locationListener;
    /**
     * Offset from onAltitudeChanged that is subtracted from the raw GPS altitude. It stays 0 until
     * that callback runs, so the fallback in onFinish uses the cached reading unchanged.
     */
    private double baseAltitude = 0d;
    /**
     * Corrected altitude in meters. onFinish checks it against the -10000 marker before touching
     * the widgets.
     */
    private double calibratedAltitude = -10000d;
    /**
     * The value the widgets show. It holds feet when set from onAltitudeChanged or onFinish, and
     * updateWidgets replaces it with the meter value when the unit preference is "meters".
     */
    private double displayAltitude = -10000d;
    /**
     * Raw altitude in meters from the last GPS fix that carried one.
     */
    private double gpsAltitude = -10000d;
    private boolean altitudeKnown = false;
    private boolean sensorReady = false;
    private final int jobId = 4803;


    /**
     * Limits how long the job waits for a fix. Only onFinish does work, so the fallback runs only
     * if neither a fix nor a stop broadcast cancelled the timer first.
     */
    private class LocationCountdownTimer extends CountDownTimer {

        public LocationCountdownTimer(Context context, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            locationManager.removeUpdates(locationListener);
            Location lastKnownGPS = null, lastKnownNet = null;
            // The fallback runs only while displayAltitude still holds the -10000 marker.
            if (displayAltitude == -10000d) {
                // A failing getLastKnownLocation leaves the location null, so the next source is
                // tried.
                try {
                    lastKnownGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                } catch (Exception e) {

                }
                // GPS is preferred; the network location is asked for only when GPS has no cached
                // fix or that fix has no altitude.
                if (lastKnownGPS != null && lastKnownGPS.hasAltitude()) {
                    calibratedAltitude = lastKnownGPS.getAltitude() - baseAltitude;
                    displayAltitude = Math.round(AltimeterUtils.metersToFeet(calibratedAltitude - baseAltitude));
                } else {
                    try {
                        lastKnownNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    } catch (Exception e) {

                    }
                    if (lastKnownNet != null && lastKnownNet.hasAltitude()) {
                        calibratedAltitude = lastKnownNet.getAltitude() - baseAltitude;
                        displayAltitude = Math.round(AltimeterUtils.metersToFeet(calibratedAltitude - baseAltitude));

                    }

                }
                // If neither cached location had an altitude, the widgets are left unchanged and
                // the job simply ends.
                if (calibratedAltitude != -10000) {

                    final String unitPref = preferences.getString("unit_pref", "meters");
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

                    // Each provider has its own layout, so the full and simple widgets are built
                    // from separate RemoteViews and updated separately.
                    if (MyAppWidgetProvider.hasProviderWidgets(getApplicationContext())) {
                        ComponentName thisWidget = new ComponentName(getApplicationContext(), MyAppWidgetProvider.class);
                        RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.appwidget_layout);
                        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                        if (appWidgetIds != null && appWidgetIds.length > 0) {
                            updateWidgets(appWidgetIds, views, unitPref, appWidgetManager);
                        }
                    }

                    if (MyAppWidgetProvider.hasProvider2Widgets(getApplicationContext())) {
                        ComponentName thisWidget = new ComponentName(getApplicationContext(), MyAppWidgetProvider2.class);
                        RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.appwidget_layout_simple);
                        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                        if (appWidgetIds != null && appWidgetIds.length > 0) {
                            updateWidgets(appWidgetIds, views, unitPref, appWidgetManager);
                        }
                    }
                }
            }
            // Ends the job without rescheduling, whether or not an altitude was found.
            jobFinished(jobParameters, false);
        }
    }

    public class AltitudeLocationListener implements LocationListener {

        private AltitudeLocationListener() {
        }

        @Override
        public void onLocationChanged(Location location) {
            // Fixes without altitude are ignored, and listening goes on until the timer fires.
            if (location.hasAltitude()) {
                double altitude = location.getAltitude();
                gpsAltitude = altitude;
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                // The job is not finished here; after a fix, this class finishes it in
                // onAltitudeChanged.
                AltitudeCorrection.request(MyJobService.this, latitude, longitude);
                locationManager.removeUpdates(this);
                // Cancelling the timer keeps onFinish and its last-known fallback from running.
                countdownTimer.cancel();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    /**
     * Lets another component end the wait early through LocalBroadcastManager. It is registered in
     * startLocationUpdates and unregistered in onDestroy.
     */
    private class StopCountdownReceiver extends BroadcastReceiver {

        public StopCountdownReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("ds_stop_countdown_now")) {
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                }
                if (locationManager == null) {
                    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                }
                locationManager.removeUpdates(locationListener);
                // Finishes without rescheduling, so neither the fallback nor the widget update
                // runs.
                jobFinished(jobParameters, false);
            }
        }
    }

    /**
     * Without fine location permission nothing is requested, so the job is finished at once.
     */
    private void startLocationUpdates() {

        boolean hasFineAccess = (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

        if (hasFineAccess) {
            // With GPS off no fix can arrive, so the job ends with reschedule set to true, unlike
            // the permission case.
            if(!isGpsEnabled()) {
                jobFinished(jobParameters, true);
            } else {

                try {
                    // A minimum time and distance of 0 ask for every fix; the listener removes
                    // itself after the first fix that has an altitude.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                    countdownTimer = new LocationCountdownTimer(getApplicationContext(), 120000, 1000); // Time period is hard-coded to 2 minutes
                    countdownTimer.start();
                    stopReceiver = new StopCountdownReceiver();
                    // The matching unregister happens in onDestroy.
                    LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(stopReceiver,
                            new IntentFilter("ds_stop_countdown_now"));

                } catch (IllegalArgumentException e) {
                //if the gps provider doesn't exist
                } catch (SecurityException e) {

                }
            }


        } else {
            jobFinished(jobParameters, false);
        }

    }

    /**
     * Also sets locationManager when it is null. A SecurityException counts as disabled.
     */
    private boolean isGpsEnabled() {
        if (locationManager == null) {
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        }
        boolean isEnabled = false;
        try {
            isEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {

        }
        return isEnabled;
    }

    @Override
    public void onSensorReady(boolean isSensorAvailable) {
        sensorReady = isSensorAvailable;
    }

    @Override
    public void onAltitudeChanged(double altitude) {
        // The callback value is treated as an offset from the stored GPS reading. For example, a
        // gpsAltitude of 350 and a value of 30 give a calibratedAltitude of 320 m; displayAltitude
        // becomes 320 m converted to feet and rounded.
        baseAltitude = altitude;
        displayAltitude = Math.round(AltimeterUtils.metersToFeet(gpsAltitude - altitude));
        calibratedAltitude = gpsAltitude - baseAltitude;

        final String unitPref = preferences.getString("unit_pref", "meters");
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

        if (MyAppWidgetProvider.hasProviderWidgets(getApplicationContext())) {
            ComponentName thisWidget = new ComponentName(getApplicationContext(), MyAppWidgetProvider.class);
            RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.appwidget_layout);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            if (appWidgetIds != null && appWidgetIds.length > 0) {
                updateWidgets(appWidgetIds, views, unitPref, appWidgetManager);
            }
        }

        if (MyAppWidgetProvider.hasProvider2Widgets(getApplicationContext())) {
            ComponentName thisWidget = new ComponentName(getApplicationContext(), MyAppWidgetProvider2.class);
            RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.appwidget_layout_simple);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            if (appWidgetIds != null && appWidgetIds.length > 0) {
                updateWidgets(appWidgetIds, views, unitPref, appWidgetManager);
            }
        }
        // Ends the job without rescheduling once the widgets show the corrected value.
        jobFinished(jobParameters, false);
    }

    /**
     * Removes the listener, timer and stop receiver so no callbacks reach a destroyed service.
     */
    @Override
    public void onDestroy() {
        // locationManager can still be null here if onStartJob never ran, so it is fetched to let
        // removeUpdates run.
        if (locationManager == null) {
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        }
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        if (stopReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(stopReceiver);
        }
        super.onDestroy();
    }


    @Override
    public boolean onStartJob(JobParameters params) {

        Configuration.Builder bp = new Configuration.Builder();
        bp.setJobSchedulerJobIdRange(0, 1000);

        // Kept because the timer, the receiver and onAltitudeChanged all later pass it to
        // jobFinished.
        jobParameters = params;
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Created once for each service instance, so every removeUpdates call refers to the same
        // listener.
        if (locationListener == null) {
            locationListener = new AltitudeLocationListener();
        }

        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        startLocationUpdates();

        // Returning true keeps the job active after this method returns, until jobFinished is
        // called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false; // Do not reschedule the job.
    }

    /**
     * Pushes the same RemoteViews to every id. When the preference is "meters", it first
     * overwrites displayAltitude with calibratedAltitude, so the field holds meters afterwards.
     * NumberFormat drops decimals and groups digits by the default locale, so 10500 shows as
     * "10,500" in English.
     */
    public void updateWidgets(int[] appWidgetIds, RemoteViews views, String unitPref, AppWidgetManager appWidgetManager) {

        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(0);

        for (int widgetId : appWidgetIds) {

            if (unitPref.equals("meters")) {
                displayAltitude = calibratedAltitude;
                views.setTextViewText(R.id.altitude_units, "M");

            } else {
                views.setTextViewText(R.id.altitude_units, "FT");
            }

            views.setTextViewText(R.id.altitude_source, "GPS");
            views.setTextViewText(R.id.altitude_value, nf.format(displayAltitude));

            // Values of 10000 or more get size 18 to fit; lower values use 20.
            if (displayAltitude >= 10000d) {
                views.setFloat(R.id.altitude_value, "setTextSize", 18f);
            } else {
                views.setFloat(R.id.altitude_value, "setTextSize", 20f);
            }

            appWidgetManager.updateAppWidget(widgetId, views);
        }
    }
}
