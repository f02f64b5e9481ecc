/*
 * Keeps an overlay window showing altitude from a foreground service. onCreate sets up the
 * notification channel, the foreground notification, preferences and the platform location
 * listener; every start command creates the overlay once, shows any altitude passed in the intent
 * and registers for location updates. Each fix either asks for an offset lookup, with the service
 * as listener, or, once GPS altitude is enabled, is shown corrected by the stored offset.
 * onDestroy unregisters both sources and removes the overlay.
 */
package com.torlenex.android.altimeter;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;
import java.util.List;

import utils.AltitudeOffsetListener;
import utils.AltitudeOffsetLookup;
import utils.OverlayWindow;

/**
 * Foreground service that keeps an overlay window showing altitude. Fixes come from the fused
 * client when Play services report SUCCESS and the check succeeds, and otherwise from the
 * platform GPS provider.
 */
public class AltitudeOverlayService extends Service implements AltitudeOffsetListener {


    private FusedLocationProviderClient fusedLocationClient;
    private LocationResultCallback locationCallback;

    /**
     * updateInterval is in milliseconds and serves as the fused interval and as the GPS minimum
     * time; updateCount counts only fused fixes.
     */
    public int updateCount = 0, updateInterval = 1000;
    /**
     * Last shown corrected altitude; stays -9999 until the first fix that is shown.
     */
    public double currentAltitude = -9999d;
    public SharedPreferences preferences;
    public Context appContext;
    private OverlayWindow altitudeNotifier;

    private final int notificationId = 3837;


    // location manager variables
    public LocationManager locationManager;
    public ServiceLocationListener locationListener;
    /**
     * Static so it can run before any notification is posted; does nothing below Android O, where
     * channels do not exist. The channel id must match the one given to the builder in
     * startForegroundNotification.
     */
    public static void createNotificationChannel(Context context) {


        if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.O) {

            CharSequence name = context.getString(R.string.app_name);
            String description = context.getString(R.string.overlay_running);

            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel("ovrly_alt99", name, importance);
            channel.setDescription(description);

            channel.setVibrationPattern(new long[]{0});
            channel.enableVibration(true);
            channel.setSound(null, null);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

        }

    }
    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding is not supported.
        return null;
    }

    private void startForegroundNotification() {



        String content = getString(R.string.overlay_running);


        // FLAG_IMMUTABLE exists from API 23, so older versions pass no flags.
        int flag;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = PendingIntent.FLAG_IMMUTABLE;
        } else {

            flag = 0;
        }

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, SetupScreen1.class),
        flag);

        // The cast requires ic_launcher to resolve to a bitmap drawable; any other drawable type
        // throws ClassCastException here.
        BitmapDrawable launcherIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_launcher);

        startForeground(notificationId, new NotificationCompat.Builder(this, "ovrly_alt99")
                .setSmallIcon(R.drawable.status_bar_icon)
                .setLargeIcon(launcherIcon.getBitmap())
                .setTicker(content)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.app_name))
                .setContentText(content)
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build());


    }


    private double altitudeOffset = 0d;
    private boolean useGpsAltitude = false;


    @Override
    public void onCreate() {

        appContext = this;


        // The channel is created before startForeground so the notification has a channel on
        // Android O and later.
        createNotificationChannel(this);
        startForegroundNotification();

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // The listener holds the service only weakly, so its registration with the platform does
        // not keep a destroyed service reachable.
        locationListener = new AltitudeOverlayService.ServiceLocationListener(this);




        updateInterval = 1000;

    }

    @Override
    public void onDestroy() {


        // A SecurityException from unregistering is swallowed; the fused client and callback exist
        // only after a successful availability check, hence the null test.
        try {


            locationManager.removeUpdates(locationListener);
            if (fusedLocationClient != null && locationCallback != null) {
                fusedLocationClient.removeLocationUpdates(locationCallback);
            }

        } catch (SecurityException ignored) {
        }

        if (altitudeNotifier != null) {
            altitudeNotifier.remove();
        }
    }

    private boolean fusedReady = false;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent == null) {
            return START_REDELIVER_INTENT;
        }

        // -1000 is the sentinel for no altitude in the intent; any other value is shown right
        // away.
        double altitude = intent.getDoubleExtra("altitude", -1000);

        if (altitudeNotifier == null) {

            final int requestCode = 0;
            PendingIntent pendingIntent;

            pendingIntent = PendingIntent.getActivity(this, requestCode,
                    new Intent(this, Main.class),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                            PendingIntent.FLAG_IMMUTABLE
                            : 0);
            altitudeNotifier = new OverlayWindow(this, pendingIntent);
        }

        if (altitude != -1000) {
            altitudeNotifier.showAltitude(altitude);
        }

        // Runs on every start command; the fused client and callback are created only once, so the
        // same callback and listener objects are registered again.
        requestLocationUpdates();
        // Asks the system to restart the service and redeliver the last intent if its process is
        // killed.
        return START_REDELIVER_INTENT;
    }


    /**
     * The weak reference lets the service be collected; fixes that arrive after that are dropped.
     */
    private static class LocationResultCallback extends LocationCallback {

        private WeakReference<AltitudeOverlayService> serviceRef;

        public LocationResultCallback(AltitudeOverlayService overlayService) {
            serviceRef = new WeakReference<>(overlayService);
        }



        @Override
        public void onLocationResult(LocationResult locationResult) {

            AltitudeOverlayService service = serviceRef.get();
            if (service == null) return;

            if(!service.hasOverlayPermission()) {

                service.stopSelf();
            }


            List<Location> locations = locationResult.getLocations();

            if (locations != null && locations.size() != 0) {
                // Only the first location of a batch is used.
                Location location = locations.get(0);
                service.updateCount++;
                // Until the lookup switches the service to GPS altitude, each fix only requests a
                // lookup for its coordinates, passing the service as the listener whose setters
                // store the mode and offset.
                if (!service.useGpsAltitude) {
                    AltitudeOffsetLookup.request(service, location.getLatitude(), location.getLongitude());
                } else if (location.hasAltitude()) {
                    // Shown altitude is GPS altitude minus the offset: 350 m with an offset of 30
                    // gives 320.
                    service.currentAltitude = location.getAltitude() - service.altitudeOffset;
                    service.altitudeNotifier.showAltitude(service.currentAltitude);
                }
            }
        }

    }



    /**
     * Listener setter; both location callbacks read the flag on their next fix.
     */
    @Override
    public void setUseGpsAltitude(boolean useGpsAltitude) {
        this.useGpsAltitude = useGpsAltitude;
    }

    @Override
    public void setAltitudeOffset(double altitudeOffset) {
        this.altitudeOffset = altitudeOffset;
    }



    /**
     * Play services availability is followed by an asynchronous API check on the fused client, and
     * the location source is picked in that check's callbacks.
     */
    private void requestLocationUpdates() {


        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode= googleApiAvailability.isGooglePlayServicesAvailable(this);
        // Any status other than SUCCESS uses the platform GPS provider alone.
        if (resultCode == ConnectionResult.SUCCESS) {



            final FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(this);


            Task<Void> task = googleApiAvailability.checkApiAvailability(client);

            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {

                    // Set before registering, so the GPS listener, also registered below, drops
                    // its fixes from now on and the fused callback is the only source that updates
                    // the overlay.
                    fusedReady = true;

                    if (fusedLocationClient == null) {
                        fusedLocationClient = client;

                    }
                    if (locationCallback == null) {
                        locationCallback = new LocationResultCallback(AltitudeOverlayService.this);
                    }




                    // High accuracy with equal interval and fastest interval asks for a fix about
                    // every updateInterval ms, delivered on the main thread.
                    LocationRequest locationRequest = new LocationRequest();
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    locationRequest.setInterval(updateInterval);
                    locationRequest.setFastestInterval(updateInterval);

                    try {

                        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
                        // If location permission is missing, a SecurityException skips both
                        // registrations without notice.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateInterval, 0, locationListener);

                    } catch (SecurityException ignored) {

                    }
                }
            });


            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {

                    try {

                        // The check failed, so only the platform GPS provider is used, with no
                        // minimum distance.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateInterval, 0, locationListener);
                    } catch (SecurityException ignored) {

                    }
                }
            });

        } else {

            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateInterval, 0, locationListener);
            } catch (SecurityException ignored) {

            }
        }
    }



    /**
     * Same weak-reference, permission and altitude handling as the fused callback, except that it
     * yields entirely once the fused path is ready.
     */
    private static class ServiceLocationListener implements LocationListener {

        public WeakReference<AltitudeOverlayService> serviceRef;

        public ServiceLocationListener(AltitudeOverlayService overlayService) {
            serviceRef = new WeakReference<>(overlayService);
        }


        @Override
        public void onLocationChanged(Location location) {
            AltitudeOverlayService service = serviceRef.get();
            if (service == null) return;

            if(!service.hasOverlayPermission()) {

                service.stopSelf();
            }


            if (service.fusedReady) return;

            if (!service.useGpsAltitude) {
                AltitudeOffsetLookup.request(service, location.getLatitude(), location.getLongitude());
            } else if (location.hasAltitude()) {
                service.currentAltitude = location.getAltitude() - service.altitudeOffset;
                service.altitudeNotifier.showAltitude(service.currentAltitude);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    /**
     * Below API 23 overlay permission comes with installation, so there is nothing to check; from
     * 23 the user-controlled setting is queried through the stored context.
     */
    public boolean hasOverlayPermission() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            return true;
        } else {

            return  Settings.canDrawOverlays(appContext);
        }

    }


}
