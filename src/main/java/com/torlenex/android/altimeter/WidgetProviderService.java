/*
 * Runs as a short-lived foreground service that takes one GPS altitude reading and pushes it to
 * both home screen widget types. onStartCommand quits unless fine location is granted, a display
 * is on and GPS is enabled. It then registers the API-specific NMEA listener, keeps a GPS request
 * active and starts a two-minute timer. The listener reads altitude from a GGA sentence, updates
 * the widgets and stops the service. If none yields an altitude in time, the timer falls back to
 * last known GPS or network altitude; a local ds_stop_countdown_now broadcast ends the run early.
 */
package com.torlenex.android.altimeter;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Display;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Method;
import java.text.NumberFormat;

public class WidgetProviderService extends Service {

    private NmeaMessageHandler nmeaListener;
    private LegacyNmeaListener legacyNmeaListener;

    /**
     * Counts GGA sentences received in this run, including those with no altitude; a reading is
     * taken only once the count reaches 6.
     */
    private int fixCount;
    /**
     * -10000 marks that no altitude has been obtained yet, and AltitudeCountdownTimer.onFinish
     * tests for it. rawAltitude is in meters; displayAltitude holds whole feet until
     * updateWidgets, in meters mode, overwrites it with rawAltitude.
     */
    private double rawAltitude = -10000;
    private double displayAltitude = -10000;
    private StopCountdownReceiver stopReceiver;
    private LocationManager locationManager;
    private SharedPreferences prefs;
    private AltitudeCountdownTimer countDownTimer;
    /**
     * Receives GPS updates and ignores them; the request keeps GPS active, while altitude comes
     * from the NMEA listeners.
     */
    private NoOpLocationListener locationListener;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; calling this throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        // On Android O and later the channel must exist before a notification that names it is
        // posted, so these two calls stay in this order, and the service goes foreground as soon
        // as it is created.
        createNotificationChannel();
        showForegroundNotification();

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String sysLang = prefs.getString("language_pref", "system");
        LocaleHelper lm = new LocaleHelper(this);
        lm.setLocale(sysLang);
        fixCount = 0;
        locationListener = new NoOpLocationListener(this);

        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // Only one of the two listener fields is set, chosen by API level; every stop path tests
        // each for null to pick the matching removal call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            legacyNmeaListener = new LegacyNmeaListener(this);
        } else {
            nmeaListener = new NmeaMessageHandler(this);
        }
    }

    @Override
    public void onDestroy() {
        // Stop the location listener and NMEA messages if they exist
        if (locationManager != null && locationListener != null && legacyNmeaListener != null) {
            try {
                Method m = LocationManager.class.getMethod("removeNmeaListener", GpsStatus.NmeaListener.class);
                m.invoke(locationManager, legacyNmeaListener);
            } catch (Exception ignore) {}
        }
        if (locationManager != null && locationListener != null) {
            try {
                locationManager.removeUpdates(locationListener);
            } catch(SecurityException ignored) {}
        }
        if (locationManager != null && nmeaListener != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                locationManager.removeNmeaListener(nmeaListener);
            } catch(SecurityException ignored) {}
        }
        // Cancelling the timer keeps onFinish from running after the service is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (stopReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every return below is START_NOT_STICKY, so the system does not recreate the service
        // after killing it; each run needs a new start command.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // If location permission not granted, stop service immediately
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // If display off or GPS off, stop service immediately
        if (!isAnyDisplayOn() || !isGpsEnabled()) {
            // With no display on or GPS disabled, the service stops before registering any
            // listener.
            stopSelf();
            return START_NOT_STICKY;
        }

        // Otherwise, proceed with location and NMEA listeners
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // If registration fails on API 24 and later, the method returns before requesting GPS
            // updates or starting the timer.
            try {
                locationManager.addNmeaListener(nmeaListener);
            } catch (SecurityException | IllegalArgumentException ignored) {
                return START_NOT_STICKY;
            }
        } else { // Older Android versions -> use Reflection to apply method "addNmeaListener"
            try {
                // Below API 24 the listener is added through a reflective lookup, and any failure
                // is ignored, so the run continues on the timer alone.
                Method m = LocationManager.class.getMethod("addNmeaListener", GpsStatus.NmeaListener.class);
                m.invoke(locationManager, legacyNmeaListener);
            } catch (Exception ignore) {}
        }

        try {
            // A minimum time and distance of 0 ask for GPS updates as often as the provider
            // delivers them.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            // Cancelling any earlier timer and receiver before making new ones stops repeated
            // start commands from leaving several timers or duplicate receiver registrations
            // alive.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            // 120000 ms in total with a 1000 ms tick: onFinish runs after two minutes unless
            // cancelled first, and onTick does nothing.
            countDownTimer = new AltitudeCountdownTimer(this, 120000, 1000);
            countDownTimer.start();

            if (stopReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
            }
            stopReceiver = new StopCountdownReceiver(this);
            LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver, new IntentFilter("ds_stop_countdown_now"));

        } catch (SecurityException | IllegalArgumentException ignored) {}

        return START_NOT_STICKY;
    }

    /**
     * Obtains the location manager if it is not set yet before asking whether the GPS provider is
     * enabled.
     */
    private boolean isGpsEnabled() {
        if (locationManager == null) {
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void showForegroundNotification() {
        String title = this.getString(R.string.widget_title);
        Intent notificationIntent = new Intent(this, SetupScreen1.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        NotificationCompat.Builder notification;
        // The channel id must match the one created in createNotificationChannel.
        notification = new NotificationCompat.Builder(this, "ds_altWidgt63")
                .setSmallIcon(R.drawable.status_bar_icon)
                .setTicker(title)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.app_name))
                .setContentText(title)
                .setContentIntent(pendingIntent);
        notification.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        Notification notice = notification.build();
        startForeground(4803, notice);
    }

    private void createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = this.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel("ds_altWidgt63", name, importance);
            // The channel has its sound set to null, so its notifications play no sound.
            long[] mVibratePattern = {0};
            channel.setVibrationPattern(mVibratePattern);
            channel.enableVibration(true);
            channel.setSound(null, null);

            NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public boolean isAnyDisplayOn() {
        // On API 20 and later the device counts as awake if any display is in a state other than
        // STATE_OFF, which includes doze states; earlier versions ask PowerManager whether the
        // screen is on.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            DisplayManager dm = (DisplayManager) this.getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    return true;
                }
            }
            return false;
        } else {
            // Older style
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            if (pm.isScreenOn()) {
                return true;
            }
            return false;
        }
    }

    /**
     * Writes the current altitude into the given RemoteViews and pushes it to each widget id. In
     * meters mode it first copies rawAltitude into displayAltitude, so afterwards that shared
     * field holds meters; otherwise it keeps the feet value. NumberFormat rounds to a whole number
     * with locale grouping, e.g. 1234.6 m shows as 1,235 in an English locale. Values of 10000 or
     * more get text size 18 instead of 20.
     */
    public static void updateWidgets(WidgetProviderService service, int[] ids,
                                        RemoteViews remoteViews, String units, AppWidgetManager manager) {
            NumberFormat numberFormat = NumberFormat.getInstance();
            numberFormat.setMaximumFractionDigits(0);
            for (int widgetId : ids) {

                // Use the altitude in meters if Meters chosen by user
                if (units.equals("meters")) {
                    service.displayAltitude = service.rawAltitude;
                    remoteViews.setTextViewText(R.id.altitude_units, "M");
                } else {
                    // Otherwise the altitude is shown in feet
                    remoteViews.setTextViewText(R.id.altitude_units, "FT");
                }

                remoteViews.setTextViewText(R.id.altitude_source, "GPS");
                remoteViews.setTextViewText(R.id.altitude_value, numberFormat.format(service.displayAltitude));

                // Adjust text size based on number of digits
                if (service.displayAltitude >= 10000) {
                    remoteViews.setFloat(R.id.altitude_value, "setTextSize", 18f);
                } else {
                    remoteViews.setFloat(R.id.altitude_value, "setTextSize", 20f);
                }

                // Push update for this widget instance
                manager.updateAppWidget(widgetId, remoteViews);
            }

    }

    /**
     * Ignores every callback; it is only the object passed to requestLocationUpdates and
     * removeUpdates.
     */
    public static class NoOpLocationListener implements LocationListener {
        private NoOpLocationListener(WidgetProviderService service) {}

        @Override
        public void onLocationChanged(Location location) {}

        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    }

    /**
     * Ends a run on demand: it cancels the timer, removes whichever NMEA listener exists and the
     * GPS request, then stops the service.
     */
    private static class StopCountdownReceiver extends BroadcastReceiver {
        WidgetProviderService service;
        public StopCountdownReceiver(WidgetProviderService service){
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ds_stop_countdown_now")) {
                if (service.countDownTimer != null) {
                    service.countDownTimer.cancel();
                }
                if (service.locationManager == null) {
                    service.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                }
                if (service.legacyNmeaListener != null) {
                    try {
                        Method m = LocationManager.class.getMethod("removeNmeaListener", GpsStatus.NmeaListener.class);
                        m.invoke(service.locationManager, service.legacyNmeaListener);
                    } catch (Exception ignore) {}
                }
                if (service.nmeaListener != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    service.locationManager.removeNmeaListener(service.nmeaListener);
                }
                service.locationManager.removeUpdates(service.locationListener);
                service.stopSelf();
            }
        }
    }

    /**
     * Registered on versions below API 24, where the listener is added and removed by reflection.
     */
    public static class LegacyNmeaListener implements GpsStatus.NmeaListener {
        public WidgetProviderService service;
        public LegacyNmeaListener(WidgetProviderService service) {
            this.service = service;
        }
        @Override
        public void onNmeaReceived(long timestamp, String nmeaMessage) {
            // Matches GGA sentences with the GP or GN talker prefix; in a GGA sentence the
            // comma-separated field at index 9 is the altitude above mean sea level in meters.
            if (nmeaMessage.contains("$GPGGA") || nmeaMessage.contains("$GNGGA")) {
                double altitude;
                String[] tokens = nmeaMessage.split(",");
                if (tokens != null && tokens.length > 9) {
                    String altString = tokens[9];
                    // The count is incremented before the check, so sentences 1 to 5 are skipped
                    // and the 6th is the first parsed. An empty altitude field throws
                    // NumberFormatException, which is swallowed, so listening continues to the
                    // next sentence.
                    service.fixCount++;
                    try {
                        if (service.fixCount < 6) return;

                        altitude = Double.parseDouble(altString);
                        // E.g. an altitude field of 152.3 sets rawAltitude to 152.3 and
                        // displayAltitude to that height in feet, rounded to a whole number.
                        service.displayAltitude = Math.round(AltimeterUtils.metersToFeet(altitude));
                        service.rawAltitude = altitude;

                        String units = service.prefs.getString("unit_pref", "meters");
                        AppWidgetManager widgetManager = AppWidgetManager.getInstance(service);

                        // If there are Launcher widgets, then update them
                        if (MyAppWidgetProvider.hasProviderWidgets(service)) {
                            // The two widget providers use different layouts, and each gets its
                            // own RemoteViews built from its own layout.
                            ComponentName thisWidget = new ComponentName(service, MyAppWidgetProvider.class);
                            RemoteViews remoteViews = new RemoteViews(service.getPackageName(), R.layout.appwidget_layout);
                            int[] ids = widgetManager.getAppWidgetIds(thisWidget);
                            if (ids != null && ids.length > 0) {
                                updateWidgets(service, ids, remoteViews, units, widgetManager);
                            }
                        }

                        // If there are Minimal widgets, then update them
                        if (MyAppWidgetProvider.hasProvider2Widgets(service)) {
                            ComponentName thisWidget = new ComponentName(service, MyAppWidgetProvider2.class);
                            RemoteViews remoteViews = new RemoteViews(service.getPackageName(), R.layout.appwidget_layout_simple);
                            int[] ids = widgetManager.getAppWidgetIds(thisWidget);
                            if (ids != null && ids.length > 0) {
                                updateWidgets(service, ids, remoteViews, units, widgetManager);
                            }
                        }

                        // Stop listening
                        try {
                            // After one successful reading everything is torn down, so GPS
                            // requests end and the timer fallback never runs.
                            Method m = LocationManager.class.getMethod("removeNmeaListener", GpsStatus.NmeaListener.class);
                            m.invoke(service.locationManager, service.legacyNmeaListener);
                        } catch (Exception ignore) {}

                        try {
                            service.locationManager.removeUpdates(service.locationListener);
                        } catch(SecurityException ignored) {}

                        if (service.countDownTimer != null) {
                            service.countDownTimer.cancel();
                        }
                        service.stopSelf();
                    } catch (NumberFormatException nfe) { }
                }
            }
        }
    }

    /**
     * Same parsing and teardown as LegacyNmeaListener, for API 24 and later, where the NMEA
     * listener is removed directly without reflection.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private static class NmeaMessageHandler implements OnNmeaMessageListener {
        public WidgetProviderService service;
        public NmeaMessageHandler(WidgetProviderService service) {
            this.service = service;
        }
        @Override
        public void onNmeaMessage(String nmeaMessage, long timestamp) {
            if (nmeaMessage.contains("$GPGGA") || nmeaMessage.contains("$GNGGA")) {
                double altitude;
                String[] tokens = nmeaMessage.split(",");
                if (tokens != null && tokens.length > 9) {
                    String altString = tokens[9];
                    service.fixCount++;
                    try {
                        if (service.fixCount < 6) return;

                        altitude = Double.parseDouble(altString);
                        service.displayAltitude = Math.round(AltimeterUtils.metersToFeet(altitude));
                        service.rawAltitude = altitude;

                        String units = service.prefs.getString("unit_pref", "meters");
                        AppWidgetManager widgetManager = AppWidgetManager.getInstance(service);

                        // If there are Launcher widgets, then update them
                        if (MyAppWidgetProvider.hasProviderWidgets(service)) {
                            ComponentName thisWidget = new ComponentName(service, MyAppWidgetProvider.class);
                            RemoteViews remoteViews = new RemoteViews(service.getPackageName(), R.layout.appwidget_layout);
                            int[] ids = widgetManager.getAppWidgetIds(thisWidget);
                            if (ids != null && ids.length > 0) {
                                updateWidgets(service, ids, remoteViews, units, widgetManager);
                            }
                        }

                        // If there are Minimal widgets, then update them
                        if (MyAppWidgetProvider.hasProvider2Widgets(service)) {
                            ComponentName thisWidget = new ComponentName(service, MyAppWidgetProvider2.class);
                            RemoteViews remoteViews = new RemoteViews(service.getPackageName(), R.layout.appwidget_layout_simple);
                            int[] ids = widgetManager.getAppWidgetIds(thisWidget);
                            if (ids != null && ids.length > 0) {
                                updateWidgets(service, ids, remoteViews, units, widgetManager);
                            }
                        }

                        // Stop listening
                        try {
                            service.locationManager.removeNmeaListener(service.nmeaListener);
                            service.locationManager.removeUpdates(service.locationListener);
                        } catch(SecurityException ignored) {}
                        if (service.countDownTimer != null) {
                            service.countDownTimer.cancel();
                        }
                        service.stopSelf();
                    } catch (NumberFormatException nfe) { }
                }
            }
        }
    }

    /**
     * Two-minute fallback: when it finishes, it removes the listeners and, if no NMEA reading
     * arrived, tries last known locations before stopping the service.
     */
    private static class AltitudeCountdownTimer extends CountDownTimer {

        private WidgetProviderService service;

        public AltitudeCountdownTimer(WidgetProviderService service, long startTime, long interval) {
            super(startTime, interval);
            this.service = service;
        }

        @Override
        public void onFinish() {

            // Stop listening
            if (service.legacyNmeaListener != null) {
                try {
                    Method m = LocationManager.class.getMethod("removeNmeaListener", GpsStatus.NmeaListener.class);
                    m.invoke(service.locationManager, service.legacyNmeaListener);
                } catch (Exception ignore) {}
            }
            if (service.nmeaListener != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                service.locationManager.removeNmeaListener(service.nmeaListener);
            }
            service.locationManager.removeUpdates(service.locationListener);

            // If no valid altitude received from GPS, check if there is any decent
            // data in location manager
            if (service.displayAltitude == -10000) {
                // A displayAltitude still at -10000 means no sentence gave an altitude in time.
                // The last known GPS fix is tried first, then the network fix, and each is used
                // only if it carries an altitude.
                Location gpsLocation = null;
                Location networkLocation = null;
                try {
                    gpsLocation = service.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                } catch (Exception ignore) {}
                if (gpsLocation != null && gpsLocation.hasAltitude()) {
                    service.rawAltitude = gpsLocation.getAltitude();
                    service.displayAltitude = Math.round(AltimeterUtils.metersToFeet(service.rawAltitude));

                } else { // No good GPS data available, so see if Location Manager has a decent network altitude
                    try {
                        networkLocation = service.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    } catch (Exception ignore) { }
                    if (networkLocation != null && networkLocation.hasAltitude()) {
                        service.rawAltitude = networkLocation.getAltitude();
                        service.displayAltitude = Math.round(AltimeterUtils.metersToFeet(service.rawAltitude));
                    }
                }

                // Widgets are updated only when one of the fallbacks produced a value; in every
                // case the service stops afterwards.
                if (service.rawAltitude != -10000) {
                    // Widgets will be updated without knowing for sure that we have updated elevation info
                    String units = service.prefs.getString("unit_pref", "meters");

                    AppWidgetManager widgetManager = AppWidgetManager.getInstance(service);

                    // If there are regular widgets, then update them here
                    if (MyAppWidgetProvider.hasProviderWidgets(service)) {
                        ComponentName thisWidget = new ComponentName(service, MyAppWidgetProvider.class);
                        RemoteViews remoteViews = new RemoteViews(service.getPackageName(), R.layout.appwidget_layout);
                        int[] ids = widgetManager.getAppWidgetIds(thisWidget);
                        if (ids != null && ids.length > 0) {
                            updateWidgets(service, ids, remoteViews, units, widgetManager);
                        }
                    }

                    // If there are Minimal widgets, then update them
                    if (MyAppWidgetProvider.hasProvider2Widgets(service)) {
                        ComponentName thisWidget = new ComponentName(service, MyAppWidgetProvider2.class);
                        RemoteViews remoteViews = new RemoteViews(service.getPackageName(), R.layout.appwidget_layout_simple);
                        int[] ids = widgetManager.getAppWidgetIds(thisWidget);
                        if (ids != null && ids.length > 0) {
                            updateWidgets(service, ids, remoteViews, units, widgetManager);
                        }
                    }
                }
            }

            // Stop the service
            service.stopSelf();
        }

        @Override
        public void onTick(long millisUntilFinished) {}
    }
}
