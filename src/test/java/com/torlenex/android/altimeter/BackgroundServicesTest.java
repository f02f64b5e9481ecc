/*
 * Drives three services under Robolectric and checks what they leave behind: the overlay window's
 * text and computed altitude, the rows the trail recorder writes to the waypointDb database, and
 * the MediaStore inserts and preference flag from the photo migration. Location fixes and NMEA
 * sentences go in through the shadow LocationManager by way of fix and nmea. Each call then drains
 * the main looper, so listeners have run before anything is asserted. All fixes share one
 * elapsed-time clock in fixTime, so their order matters. The migration and overlay tests poll with
 * short sleeps because part of their work finishes off the main looper.
 */
package com.torlenex.android.altimeter;

import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The background services: the altitude overlay (GPS altitude minus the geoid offset, no overlay
 * permission), trail recording (sampling by speed, the GGA altitude, totals saved on
 * stop_recording) and the photo migration to Pictures/DS_Altimeter.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private LocationManager locationManager;
    /**
     * Milliseconds of simulated elapsed time. fix adds 1000 before each location, so consecutive
     * fixes are one second apart, and nmea stamps a sentence with the time of the latest fix.
     */
    private long fixTime;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps each authority's roots in a static cache, which would keep the
        // folders of the test that ran first in this JVM.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Grants fine location and enables GPS so the services can register for fixes on the GPS
        // provider that fix simulates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(GPS_PROVIDER, true);
    }

    @Test
    public void overlayShowsGpsAltitudeMinusGeoidOffset() throws Exception {
        // The overlay permission is granted here; the next test shows that without it the service
        // stops itself once a fix has been handled.
        ShadowSettings.setCanDrawOverlays(true);
        // The altitude extra sets the first value shown: 321.4 is displayed rounded as "321"
        // before any fix arrives.
        ServiceController<AltitudeOverlayService> controller = Robolectric.buildService(
                AltitudeOverlayService.class, new Intent().putExtra("altitude", 321.4)).create().startCommand(0, 1);
        AltitudeOverlayService service = controller.get();
        // A notification is posted at start, so the service runs in the foreground.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The panel is the first view added through the WindowManager; shown reads its text.
        View panel = overlayViews().get(0);
        assertEquals("321", shown(panel));

        fix(47, 8, 600, 0);
        // Waits up to 500 × 20 ms, about 10 s, until the first fix leads to something being posted
        // to the main looper from another thread; idle then runs it.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        idle();
        // A second, identical fix is the one whose altitude is checked, delivered after that
        // posted work has run.
        fix(47, 8, 600, 0);
        // The geoid lies about 49 m above the WGS84 ellipsoid at 47°N 8°E.
        assertEquals(600 - 49.3, service.currentAltitude, 1);
        // The panel shows the computed altitude rounded to a whole number; for example, 550.7
        // would show as "551".
        assertEquals(String.valueOf(Math.round(service.currentAltitude)), shown(panel));
        // Destroying the service must remove the panel from the window manager.
        controller.destroy();
        assertTrue(overlayViews().isEmpty());
    }

    @Test
    public void overlayWithoutAltitudeShowsDashesAndStopsWithoutPermission() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        // No altitude extra, so the panel starts from "----".
        AltitudeOverlayService service = Robolectric.buildService(AltitudeOverlayService.class, new Intent())
                .create().startCommand(0, 1).get();
        assertEquals("----", shown(overlayViews().get(0)));
        fix(47, 8, 600, 0);
        // With the permission refused, the service has stopped itself by the time that fix is
        // handled.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void trailRecordingStoresSamplesAndSavesTotalsOnStop() {
        // The first position is 47.0, 8.0 at 500 m, so the first sample adds distance from there
        // and 500 becomes the minimum altitude.
        startTrail("Trail_1", 47.0);
        // A GGA sentence whose tenth field gives 612.5 m; that altitude replaces the 590 m carried
        // by the fixes below.
        shadowOf(locationManager).simulateNmeaMessage(
                "$GPGGA,120000,4700.000,N,00800.000,E,1,08,0.9,612.5,M,48.0,M,,*47", 0);
        idle();
        // Twelve fixes 0.0001° of latitude apart at 1.5 m/s, about 3.4 mph, which is the band that
        // samples every 12th fix, so only the last fix, at 47.0012, is stored.
        for (int i = 1; i <= 12; i++) {
            fix(47.0 + 0.0001 * i, 8.0, 590, 1.5f);
        }
        // The trail table stores Lat and Lng scaled by 1e6, hence 47001200 and 8000000.
        assertEquals("Ridge 47001200 8000000 612.5",
                rows("SELECT Name, CAST(Lat AS INTEGER), CAST(Lng AS INTEGER), Altitude FROM Trail_1"));
        // 133 m is 0.0012° of latitude from the first position, at about 111 km per degree; the
        // maximum is the GGA value 612.5 shown as 612, and the minimum is the first altitude, 500.
        assertEquals("Ridge 133 612 500",
                rows("SELECT TrailName, CAST(ROUND(TrailDistance) AS INTEGER), MaxAltitude, MinAltitude FROM TrailStats"));

        // The stop_recording local broadcast writes the totals and the last position;
        // LocalBroadcastManager delivers it through the main looper, hence idle.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("stop_recording"));
        idle();
        assertEquals("133 47.0012 8",
                rows("SELECT CAST(ROUND(TotalDistance) AS INTEGER), Lat, Lng FROM TOTALDISTANCETABLE"));
        assertEquals("47.0012 8", rows("SELECT Lat, Lng FROM LASTKNOWNCOORDINATES"));
    }

    @Test
    public void trailSamplingIntervalFollowsSpeedCategory() {
        // 0, 1.1, 2.5, 15 and 45 mph: a sample every 25, 18, 12, 5 and 2 fixes.
        float[] speeds = {0f, 0.5f, 1.12f, 6.71f, 20.12f};
        // With a sample on every Nth of 36 fixes: 36/25 gives 1, 36/18 gives 2, 36/12 gives 3,
        // 36/5 gives 7 and 36/2 gives 18.
        int[] samplesOf36 = {1, 2, 3, 7, 18};
        for (int s = 0; s < speeds.length; s++) {
            // Each speed gets its own table, and firstLat 999 means there is no first position.
            ServiceController<TrailRecordingService> controller = startTrail("Speed" + s, 999);
            for (int i = 0; i < 36; i++) {
                fix(47, 8, 500, speeds[s]);
            }
            // Destroying the service before counting stops it from taking the fixes meant for the
            // next speed's service.
            controller.destroy();
            assertEquals("speed " + speeds[s], String.valueOf(samplesOf36[s]),
                    rows("SELECT COUNT(*) FROM Speed" + s));
        }
    }

    @Test
    public void trailUsesTenthGgaFieldAndIgnoresOtherSentences() {
        // At 30 m/s, about 67 mph, a sample is taken every 2nd fix, so the eight fixes give four
        // rows, at fixes 2, 4, 6 and 8.
        startTrail("Trail_2", 999);
        fix(47.0001, 8, 590, 30f);
        fix(47.0002, 8, 590, 30f);
        // An RMC sentence and a GGA cut short before its altitude field are both ignored, so fix 4
        // still stores its own 591.
        nmea("$GPRMC,120000,A,4700.000,N,00800.000,E,0.0,0.0,010124,,,A*00");
        nmea("$GPGGA,120000,4700.000,N");
        fix(47.0003, 8, 591, 30f);
        fix(47.0004, 8, 591, 30f);
        // A GGA from the GN talker counts too; its tenth field, 812.3, is used for fix 6.
        nmea("$GNGGA,120000,4700.000,N,00800.000,E,1,08,0.9,812.3,M,48.0,M,,*47");
        fix(47.0005, 8, 592, 30f);
        fix(47.0006, 8, 592, 30f);
        // A GGA with an empty altitude field leaves the last GGA altitude in use, so fix 8 stores
        // 812.3 again.
        nmea("$GPGGA,120000,4700.000,N,00800.000,E,1,08,0.9,,M,48.0,M,,*47");
        fix(47.0007, 8, 593, 30f);
        fix(47.0008, 8, 593, 30f);
        // The sampled latitudes 47.0002, 47.0004, 47.0006 and 47.0008 are three steps of 0.0002°,
        // about 22.2 m each, which gives roughly 66.7 m of distance.
        assertEquals("590; 591; 812.3; 812.3", rows("SELECT Altitude FROM Trail_2"));
        // No first position was passed, so the first sample adds no distance.
        assertEquals("67", rows("SELECT CAST(ROUND(TrailDistance) AS INTEGER) FROM TrailStats"));
    }

    @Test
    public void migrationCopiesPhotosToPicturesFolder() throws Exception {
        // getExternalFilesDir creates the Photos folder the migration reads from.
        File photos = app.getExternalFilesDir("Photos");
        writePng(new File(photos, "summit.jpg"));
        // A nested folder shows that photos in subfolders are copied too and that the whole tree
        // is removed afterwards.
        File trail = new File(photos, "trail");
        trail.mkdirs();
        writePng(new File(trail, "pass.png"));
        ByteArrayOutputStream[] copies = {new ByteArrayOutputStream(), new ByteArrayOutputStream()};
        // The two inserts are expected at ids 1 and 2 of the external images collection, and these
        // buffers catch the bytes written for each copy.
        for (int id = 1; id <= 2; id++) {
            shadowOf(app.getContentResolver()).registerOutputStream(
                    Uri.parse("content://media/external_primary/images/media/" + id), copies[id - 1]);
        }
        MigrateImagesToPictureFolderService service = migrate(true);
        Set<String> copied = new HashSet<>();
        for (ShadowContentResolver.InsertStatement insert
                : shadowOf(app.getContentResolver()).getInsertStatements()) {
            ContentValues values = insert.getContentValues();
            // Every insert places its copy under Pictures/DS_Altimeter through the relative path
            // column.
            assertEquals("Pictures/DS_Altimeter", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            copied.add(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        }
        assertEquals(Set.of("summit.jpg", "pass.png"), copied);
        assertTrue(copies[0].size() > 0 && copies[1].size() > 0);
        // After copying, the old Photos folder is gone.
        assertFalse(photos.exists());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void migrationWithNothingToMoveStillMarksDone() throws Exception {
        // A first run with no Photos folder at all still sets the flag.
        migrate(true);
        // An empty folder and a cleared flag, so the second run finds a folder but no photo.
        new File(app.getExternalFilesDir("Photos"), "empty").mkdirs();
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        migrate(true);
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
        // The empty folder is removed anyway.
        assertFalse(new File(app.getExternalFilesDir(null), "Photos/empty").exists());
    }

    @Test
    public void migrationKeepsPhotosThatFailToCopyAndTriesAgain() throws Exception {
        File photos = app.getExternalFilesDir("Photos");
        // A file whose bytes are not an image.
        File notes = new File(photos, "notes.jpg");
        try (FileOutputStream out = new FileOutputStream(notes)) {
            out.write("not a picture".getBytes());
        }
        File summit = new File(photos, "summit.jpg");
        writePng(summit);
        Uri entry = Uri.parse("content://media/external_primary/images/media/1");
        // The stream for the first media entry fails on every write, as a full device would.
        shadowOf(app.getContentResolver()).registerOutputStream(entry, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("No space left on device");
            }
        });
        // The flag stays false, so the migration runs again on a later start.
        migrate(false);
        assertTrue(notes.exists() && summit.exists());
        // The media entry whose copy failed is deleted rather than left half written.
        assertEquals(entry, shadowOf(app.getContentResolver()).getDeleteStatements().get(0).getUri());
    }

    /**
     * Starts TrailRecordingService on the given table with the trail name Ridge, firstLng 8.0 and
     * firstAlt 500.0; callers pass 999 as firstLat when no first position is meant.
     */
    private ServiceController<TrailRecordingService> startTrail(String table, double firstLat) {
        Intent intent = new Intent().putExtra("tableName", table).putExtra("trailName", "Ridge")
                .putExtra("firstLat", firstLat).putExtra("firstLng", 8.0).putExtra("firstAlt", 500.0);
        return Robolectric.buildService(TrailRecordingService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Starts the migration and polls up to 250 × 20 ms, about 5 s, until it stops itself, idling
     * the main looper each time so anything it posts there runs; then it checks
     * legacy_pictures_moved against moved.
     */
    private MigrateImagesToPictureFolderService migrate(boolean moved) throws InterruptedException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        MigrateImagesToPictureFolderService service = Robolectric
                .buildService(MigrateImagesToPictureFolderService.class).create().startCommand(0, 1).get();
        for (int i = 0; i < 250 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(moved, prefs.getBoolean("legacy_pictures_moved", false));
        return service;
    }

    private void fix(double lat, double lon, double altitude, float speed) {
        Location location = new Location(GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(altitude);
        location.setSpeed(speed);
        // The first fix gets 1000 ms, or 1e9 ns, and each later one a further 1e9 ns.
        location.setElapsedRealtimeNanos((fixTime += 1000) * 1000000L);
        shadowOf(locationManager).simulateLocation(location);
        idle();
    }

    private void nmea(String sentence) {
        shadowOf(locationManager).simulateNmeaMessage(sentence, fixTime);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> overlayViews() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(WindowManager.class));
        return windowManager.getViews();
    }

    /**
     * Reads the private altitudeText field of AltitudeOverlayDemo, which holds the text the panel
     * shows, so the view passed in must be of that class.
     */
    private static String shown(View panel) throws Exception {
        Field text = AltitudeOverlayDemo.class.getDeclaredField("altitudeText");
        text.setAccessible(true);
        return (String) text.get(panel);
    }

    /**
     * Runs sql on waypointDb and flattens the result, joining columns with a space and rows with
     * "; ", as in "590; 591"; an empty result gives "".
     */
    private String rows(String sql) {
        StringBuilder values = new StringBuilder();
        try (SQLiteDatabase db = app.openOrCreateDatabase("waypointDb", 0, null);
                Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                values.append(values.length() > 0 ? "; " : "").append(cursor.getString(0));
                for (int i = 1; i < cursor.getColumnCount(); i++) {
                    values.append(' ').append(cursor.getString(i));
                }
            }
        }
        return values.toString();
    }

    /**
     * A 4×4 PNG is enough to be copied as an image.
     */
    private static void writePng(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
