/*
 * Robolectric tests that run Main through its lifecycle with a shadow barometer, a set last known
 * location and a local airport weather server loaded from a CSV file. Each test builds activities,
 * sends pressure events through the shadow SensorManager and idles the main looper so posted work
 * runs. Needle angles are read from each needle's RotateAnimation target and compared with the
 * standard-atmosphere formula in feet. Preferences start empty in each test, and the restart check
 * depends on them persisting between the two activities of one test.
 */
package com.torlenex.android.altimeter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import airportweather.AirportWeatherServer;

/**
 * Main, the altimeter screen, and its airport QNH calibration through AirportListDialog with
 * the airport weather stand-in; then the rules they rest on: AltimeterUtils conversions and
 * time formats, the two haversine distances, the airport list's units and the QNH tap's toasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AltimeterScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private Sensor pressureSensor;

    @Before
    public void addBarometer() {
        // Robolectric has no barometer by default; adding one before each test lets Main's
        // getDefaultSensor find it so its listener is registered.
        pressureSensor = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sensorManager).addSensor(pressureSensor);
    }

    @Test
    public void altimeterShowsStandardAltitudeAndParchment() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // 900 hPa against 1013.25 hPa is about 988.6 m, or 3,243.6 ft, so the hundreds needle
        // should point near 1,167.7°.
        sendPressure(900f);
        assertNeedles(main, standardFeet(900, 1013.25));
        // A second of looper time lets the 50 ms layout check and the work it starts run before
        // the parchment is checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, main.findViewById(R.id.parchment_holder).getVisibility());
    }

    @Test
    public void backgroundLocationExtraAndCloseBroadcast() {
        Intent intent = new Intent(app, Main.class).putExtra("show_background_location_dialog", true);
        Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The disable button stores the flag and closes the dialog, but the activity stays open.
        dialog.findViewById(R.id.disable_button).performClick();
        assertTrue(prefs.getBoolean("disable_widget", false));
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.torlenex.android.altimeter.close_main"));
        // LocalBroadcastManager delivers on the main looper, so finish happens only after idling.
        shadowOf(getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void airportQnhCalibratesNeedlesAndSurvivesRestart() throws Exception {
        // Port 0 lets the server take a free port, which is then written into the preference
        // getAirports reads.
        int port = AirportWeatherServer.start(0, new File("stubs/airportweather/airports.csv"));
        prefs.edit().putString("airport_server_url", "http://127.0.0.1:" + port + "/airports").commit();
        setLocation(47.40, 8.60);
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        main.findViewById(R.id.qnh_box).performClick();
        // The airports come back from a worker thread, so the looper is idled until the dialog
        // appears; the server can stop then because the list has already been read.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AirportListDialog);
        AirportWeatherServer.stop();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            codes.add(((Main.Airport) list.getAdapter().getItem(i)).code);
        }
        // Expected order for a device at 47.40, 8.60.
        assertEquals(Arrays.asList("LSZH", "EDNY", "LFSB", "LSZB"), codes);
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(text(row, R.id.airport_distance).matches("[0-9.]+ km"));
        assertEquals("QNH 30.06 inHg", text(row, R.id.qnh));
        assertEquals("Altitude 432 m", text(row, R.id.altitude));

        // Picking the first row stores the LSZH calibration and fills Main's QNH box.
        list.performItemClick(row, 0, 0);
        assertEquals("30.06", text(main, R.id.qnh_value));
        assertEquals("LSZH", text(main, R.id.qnh_location));
        sendPressure(900f);
        // The expected sea-level pressure is 30.06 / 0.0295301, about 1017.94 hPa.
        assertNeedles(main, standardFeet(900, 30.06 / 0.0295301));

        // The first activity goes through its whole lifecycle, so the second one can only get the
        // calibration from the preferences read in its onCreate.
        controller.pause().stop().destroy();
        Main restarted = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals("30.06", text(restarted, R.id.qnh_value));
        assertEquals("LSZH", text(restarted, R.id.qnh_location));
        sendPressure(950f);
        assertNeedles(restarted, standardFeet(950, 30.06 / 0.0295301));
    }

    @Test
    public void airportListUsesChosenUnitsAndSkipsBadTime() {
        prefs.edit().putString("unit_pref", "feet").putString("barometer_pref", "millibars").commit();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Main.Airport airport = new Main.Airport();
        airport.code = "LSZH";
        airport.latitude = 47.4647;
        airport.longitude = 8.5492;
        airport.elevation = 432;
        airport.qnh = 30.06;
        airport.observationTime = "n/a";
        AirportListDialog dialog = new AirportListDialog(main, new Main.Airport[] {airport}, 47.40, 8.60);
        dialog.showAirportList();
        ListView list = dialog.findViewById(R.id.list);
        View row = list.getAdapter().getView(0, null, list);
        // 47.40, 8.60 to 47.4647, 8.5492 is about 8.15 km, shown as 5.06 mi; 432 m is 1,417 ft;
        // 30.06 inHg is 1017.944 mb in the row but 1017.94 in Main's box, which rounds to two
        // decimals.
        assertEquals("5.06 mi", text(row, R.id.airport_distance));
        assertEquals("Altitude 1417 ft", text(row, R.id.altitude));
        assertEquals("QNH 1017.944 mb", text(row, R.id.qnh));
        // The observation time "n/a" is shown as given at the end of the extended text.
        assertTrue(text(row, R.id.extended_data).endsWith(":\n\nn/a"));
        list.performItemClick(row, 0, 0);
        assertEquals("1017.94", text(main, R.id.qnh_value));
        assertEquals("mb", text(main, R.id.qnh_units));
    }

    @Test
    public void qnhTapWithoutLocationOrAnswerOnlyToasts() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // No last known location is set yet, so the tap shows a toast at once and starts no
        // thread.
        main.findViewById(R.id.qnh_box).performClick();
        assertEquals(main.getString(R.string.main_no_location), ShadowToast.getTextOfLatestToast());

        int closedPort;
        // Binding port 0 and then closing the socket leaves a port where nothing listens, so the
        // connection fails, readAirports returns null and the no-airports toast follows.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        prefs.edit().putString("airport_server_url", "http://127.0.0.1:" + closedPort + "/airports").commit();
        setLocation(47.40, 8.60);
        main.findViewById(R.id.qnh_box).performClick();
        // Two toasts in all: the earlier no-location one and this one.
        idleUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(main.getString(R.string.main_no_airports), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void conversionsAndTimeFormats() {
        // 3725 s is 1 h 2 min 5 s; 442800 s is 123 h, so hours don't wrap at 24.
        assertEquals("01:02:05", AltimeterUtils.formatSeconds(3725));
        assertEquals("123:00:00", AltimeterUtils.formatSeconds(442800));
        assertEquals(3280.84, AltimeterUtils.metersToFeet(1000), 0.01);
    }

    @Test
    public void distancesAreHaversineAndIgnoreUnknownPoints() {
        // One degree of arc on a 6,371 km sphere, about 111,195 m.
        double degree = 6371000 * Math.PI / 180;
        assertEquals(degree, GeoDistance.haversineMeters(10, 20, 11, 20), 0.01);
        assertEquals(degree, AirportListDialog.distanceMeters(0, 10, 0, 11), 0.01);
        // Two degrees of longitude at 60° latitude span about one degree of arc, since cos 60° is
        // 0.5; the great-circle path is a few metres shorter than the parallel, so the tolerance
        // is 10 m.
        assertEquals(degree, AirportListDialog.distanceMeters(60, 10, 60, 12), 10);
        // 0, 0 and a latitude of 999 count as unknown points and give 0, and AirportListDialog
        // treats the same cases the same way.
        assertEquals(0, GeoDistance.haversineMeters(0, 0, 47, 8), 0);
        assertEquals(0, GeoDistance.haversineMeters(47, 8, 999, 8), 0);
        assertEquals(0, AirportListDialog.distanceMeters(47, 8, 0, 0), 0);
        assertEquals(0, AirportListDialog.distanceMeters(47, 999, 47, 8), 0);
    }

    private void setLocation(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    // Main reads the airports on a thread of its own and shows the result on the main looper
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Runs at most 200 rounds of 20 ms, about 4 s, and returns without failing, leaving the
        // following assertions to report a timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }

    private void sendPressure(float hPa) {
        // Delivers to every registered listener, then idling runs the update onSensorChanged
        // posted.
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(pressureSensor).setValues(new float[] {hPa}).build());
        shadowOf(getMainLooper()).idle();
    }

    private static double standardFeet(double hPa, double seaLevelHPa) {
        // Same formula as SensorManager.getAltitude, converted from metres to feet.
        return 44330 * (1 - Math.pow(hPa / seaLevelHPa, 1 / 5.255)) / 0.3048;
    }

    // One turn of the hundreds needle is 1,000 ft, of the thousands 10,000 ft, of the ten-thousands 100,000 ft
    private static void assertNeedles(Main main, double feet) {
        // The tolerances of 0.5°, 0.05° and 0.005° each equal about 1.4 ft of altitude on their
        // needle.
        assertEquals(feet * 0.36, degrees(main.hundredsNeedle), 0.5);
        assertEquals(feet * 0.036, degrees(main.thousandsNeedle), 0.05);
        assertEquals(feet * 0.0036, degrees(main.tenThousandsNeedle), 0.005);
    }

    private static float degrees(View needle) {
        // mToDegrees is the animation's target angle, so the check doesn't depend on how far the
        // 400 ms animation has run.
        return ReflectionHelpers.getField(needle.getAnimation(), "mToDegrees");
    }

    private static String text(Object parent, int id) {
        // Main isn't a View, so its ids are looked up through the activity.
        View view = parent instanceof View ? ((View) parent).findViewById(id) : ((Main) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
