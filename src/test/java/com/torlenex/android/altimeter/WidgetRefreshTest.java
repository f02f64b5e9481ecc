/*
 * Tests, under Robolectric, how the altimeter home-screen widgets get refreshed. Simulated NMEA
 * sentences, location fixes and looper time drive WidgetProviderService and MyJobService, and the
 * tests then read the altitude text back from both widgets. Fence events are handed straight to
 * GeofencingAgent's receiver, and the tests check whether it starts a service and how the fence is
 * re-armed. Each test first calls addWidgets when it needs widgets, because the assertions read
 * the views of the ids that call stores.
 */
package com.torlenex.android.altimeter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.Display;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.Geofence;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The widget refresh by WidgetProviderService (NMEA), MyJobService (fix plus geoid
 * correction) and the fence wake-up of GeofencingAgent; with the NMEA altitude field, the unit
 * choice, the timeout fallback and the fence receiver's delay rule.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetRefreshTest {

    /**
     * Text both widgets are expected to show while no altitude has been written yet.
     */
    private static final String NONE = "----";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    private final ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE));
    /**
     * App widget ids set by addWidgets and read by assertWidgets.
     */
    private int big;
    private int simple;

    @Before
    public void setUp() {
        // Every test starts with fine location granted and the GPS provider on; the tests that
        // need the refusal paths turn these off later.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void sixthGgaAltitudeIsWrittenToBothWidgets() {
        addWidgets();
        WidgetProviderService service = startWidgetService();
        // Altitudes run 100.4 to 600.4, so only the sixth sentence's value, in whole metres,
        // matches the expected "600".
        for (int i = 1; i <= 6; i++) {
            nmea(gga(100 * i + ".4"));
        }
        assertWidgets("600", "M");
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void onlyUsableGgaSentencesCountAndFeetAreShown() {
        addWidgets();
        units("feet");
        startWidgetService();
        for (int i = 1; i <= 5; i++) {
            // These $GN-talker sentences count as five of the six, because the sixth sentence
            // below is the one that shows.
            nmea(gga("100").replace("$GP", "$GN"));
        }
        // A non-GGA sentence, a truncated GGA and a GGA with an empty altitude must not count, so
        // the widgets still show the placeholder.
        nmea("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A");
        nmea("$GPGGA,123519,4807.038,N");
        nmea(gga(""));
        assertWidgets(NONE, "M");
        nmea(gga("500"));
        // 500 m in feet is 1640.4, shown grouped as "1,640".
        assertWidgets("1,640", "FT");
    }

    @Test
    public void widgetServiceFallsBackToLastKnownAfterTwoMinutes() {
        addWidgets();
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(321));
        WidgetProviderService service = startWidgetService();
        // At 119 s the two-minute timeout has not fired yet; two more seconds pass it, and the
        // last known fix is shown.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertWidgets(NONE, "M");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertWidgets("321", "M");
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stopBroadcastOrGpsOffEndsWidgetService() {
        addWidgets();
        WidgetProviderService service = startWidgetService();
        // After the stop broadcast, later sentences must leave the widgets untouched.
        stopBroadcast();
        assertTrue(shadowOf(service).isStoppedBySelf());
        for (int i = 1; i <= 6; i++) {
            nmea(gga("100"));
        }
        assertWidgets(NONE, "M");

        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The provider is still off when permission is also denied below, so both refusals hold
        // for that last start.
        assertTrue(shadowOf(startWidgetService()).isStoppedBySelf());

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(shadowOf(startWidgetService()).isStoppedBySelf());
    }

    @Test
    public void widgetServiceRestartKeepsOneTimerAndDestroyReleasesGps() {
        ServiceController<WidgetProviderService> controller =
                Robolectric.buildService(WidgetProviderService.class).create().startCommand(0, 1);
        // 60 s plus 61 s is past two minutes from the first start, yet the service keeps running,
        // so the second start command must restart the single timer.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        controller.startCommand(0, 2);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());

        controller.destroy();
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
        // Once the service is destroyed, the stop broadcast no longer reaches it.
        stopBroadcast();
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void jobSubtractsGeoidOffsetFromGpsFix() throws Exception {
        addWidgets();
        MyJobService job = startJob();
        Location fix = fix(500);
        fix.setLatitude(47);
        fix.setLongitude(8);
        gps.simulateLocation(fix);
        // Polls for at most 400 rounds of 25 ms, about 10 s, and idles the main looper after each
        // sleep, giving the job time to finish with its corrected value.
        for (int i = 0; i < 400 && !shadowOf(job).getIsJobFinished(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        int shown = Integer.parseInt(text(simple, R.id.altitude_value));
        // An expected geoid offset of 44 to 54 m below the 500 m fix.
        assertTrue("shown " + shown, shown >= 446 && shown <= 456);
        assertWidgets(String.valueOf(shown), "M");
    }

    @Test
    public void jobFallsBackToLastKnownAfterTwoMinutes() {
        addWidgets();
        units("feet");
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(300));
        MyJobService job = startJob();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertTrue(shadowOf(job).getIsJobFinished());
        // 300 m is 984.25 ft, shown as "984".
        assertWidgets("984", "FT");
    }

    @Test
    public void stopBroadcastOrGpsOffEndsJob() {
        // A job destroyed before the broadcast must not be marked finished by it.
        MyJobService ended = startJob();
        ended.onDestroy();
        MyJobService job = startJob();
        stopBroadcast();
        assertFalse(shadowOf(ended).getIsJobFinished());
        assertTrue(shadowOf(job).getIsJobFinished());
        assertTrue(gps.getLocationUpdateListeners().isEmpty());

        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With GPS off, the job asks to be rescheduled.
        assertTrue(shadowOf(startJob()).getIsRescheduleNeeded());
    }

    @Test
    public void exitEventWithWidgetsStartsRefreshAndRearmsFence() {
        addWidgets();
        assertTrue(startsRefresh(fenceEvent(2), 0));
        // The re-armed fence carries a delay of 1800000 ms.
        assertEquals(1800000, shadowOf(armedFence()).getSavedIntent().getIntExtra("delay", 0));
    }

    @Test
    public void fenceReceiverStartsRefreshOnlyWhenIntervalPassed() {
        addWidgets();
        long now = System.currentTimeMillis();
        // 1000000 ms is shorter than the 1800000 ms delay, so no refresh; 2000000 ms is longer, so
        // refresh.
        assertFalse(startsRefresh(fenceEvent(2), now - 1000000));
        assertTrue(startsRefresh(fenceEvent(2), now - 2000000));
        // The startImmediately extra starts a refresh even one second after the last one.
        assertTrue(startsRefresh(fenceEvent(2).putExtra("startImmediately", true), now - 1000));
        // A last update stamped in the future still starts a refresh.
        assertTrue(startsRefresh(fenceEvent(2), now + 3600000));
        // Transition 1, an error code, an intent with no fence data and a display turned off all
        // start nothing.
        assertFalse(startsRefresh(fenceEvent(1), 0));
        assertFalse(startsRefresh(fenceEvent(2).putExtra("gms_error_code", 1000), 0));
        assertFalse(startsRefresh(new Intent(), 0));
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_OFF);
        assertFalse(startsRefresh(fenceEvent(2), 0));
    }

    @Test
    public void fenceIsAddedWithIntervalAndRemovedWithoutWidgets() {
        // An unusual widget_pref value is stored before the fences are added.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("widget_pref", "oops").commit();
        new GeofencingAgent(app).addFences(true);
        shadowOf(getMainLooper()).idle();
        // Adding with true arms the fence with startImmediately but starts no service by itself.
        assertTrue(shadowOf(armedFence()).getSavedIntent().getBooleanExtra("startImmediately", false));
        assertNull(shadowOf(app).getNextStartedService());

        new GeofencingAgent(app).addFences(false);
        assertEquals(1800000, shadowOf(armedFence()).getSavedIntent().getIntExtra("delay", 0));
        // No widgets exist here, so the receiver starts nothing and the fence is no longer armed.
        assertFalse(startsRefresh(fenceEvent(2), 0));
        assertNull(armedFence());
    }

    /**
     * Marks the app as purchased, then creates one widget with each provider and layout.
     */
    private void addWidgets() {
        app.getSharedPreferences("purchase_pref", 0).edit().putBoolean("appIsPurchased", true).commit();
        big = shadowOf(widgets).createWidget(MyAppWidgetProvider.class, R.layout.appwidget_layout);
        simple = shadowOf(widgets).createWidget(MyAppWidgetProvider2.class, R.layout.appwidget_layout_simple);
    }

    private WidgetProviderService startWidgetService() {
        // Creates the service and runs one start command with start id 1.
        return Robolectric.buildService(WidgetProviderService.class).create().startCommand(0, 1).get();
    }

    private MyJobService startJob() {
        MyJobService job = Robolectric.buildService(MyJobService.class).create().get();
        // Calls onStartJob directly, with null parameters, without a job scheduler.
        job.onStartJob(null);
        return job;
    }

    private void stopBroadcast() {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ds_stop_countdown_now"));
        // Idling lets the local receivers handle the broadcast before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    private static String gga(String altitude) {
        // Builds a fixed GGA sentence whose altitude field is the given text; an empty text leaves
        // that field empty.
        return "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9," + altitude + ",M,46.9,M,,*47";
    }

    private void nmea(String sentence) {
        gps.simulateNmeaMessage(sentence, System.currentTimeMillis());
        // Idling delivers the sentence to registered NMEA listeners before the next step.
        shadowOf(getMainLooper()).idle();
    }

    private void units(String units) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("unit_pref", units).commit();
    }

    /**
     * A GPS-provider location with only the altitude set.
     */
    private static Location fix(double altitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setAltitude(altitude);
        return location;
    }

    /**
     * Checks the value and unit views of both widgets against the same pair.
     */
    private void assertWidgets(String value, String units) {
        for (int id : new int[] {big, simple}) {
            assertEquals(value, text(id, R.id.altitude_value));
            assertEquals(units, text(id, R.id.altitude_units));
        }
    }

    private String text(int widget, int view) {
        return ((TextView) shadowOf(widgets).getViewFor(widget).findViewById(view)).getText().toString();
    }

    private boolean startsRefresh(Intent event, long lastUpdate) {
        // Stores the last refresh time the receiver compares against, then clears earlier service
        // starts so only this event's start is seen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("last_widget_update", lastUpdate).commit();
        shadowOf(app).clearStartedServices();
        new GeofencingAgent.GeofenceBroadcastReceiver().onReceive(app, event);
        shadowOf(getMainLooper()).idle();
        return shadowOf(app).getNextStartedService() != null;
    }

    private Intent fenceEvent(int transition) {
        // Parcels and marshals a Geofence with the agent's fence id into the geofence list extra,
        // alongside the transition extra, to form the event.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) new Geofence.Builder().setRequestId(GeofencingAgent.fenceId)
                .setCircularRegion(0, 0, 300).setExpirationDuration(-1).setTransitionTypes(2).build())
                .writeToParcel(parcel, 0);
        ArrayList<byte[]> fences = new ArrayList<>();
        fences.add(parcel.marshall());
        return new Intent().putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences);
    }

    private PendingIntent armedFence() {
        Intent alert = new Intent("com.torlenex.android.altimeter.receivefencealert")
                .setClass(app, GeofencingAgent.GeofenceBroadcastReceiver.class);
        // FLAG_NO_CREATE returns the existing matching PendingIntent, or null when none exists, so
        // it tells whether the fence is armed without arming one.
        return PendingIntent.getBroadcast(app, 0, alert, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
    }
}
