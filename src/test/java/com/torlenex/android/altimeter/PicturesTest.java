/*
 * Creates photos on the shadow external storage and drives PictureManager and
 * PictureSharingActivity through list clicks, popup menus and dialogs, checking files on disk,
 * started intents and toasts. PictureMakerService is built by hand from the intent the sharing
 * activity starts, then the main looper is drained so its result reaches the activity. A canvas
 * shadow records every drawText call, so the stamp's text can be read back in order. AsyncTask
 * work runs inline by default, and one test queues it instead so two stamp jobs overlap. The
 * static FileProvider cache and the recorded texts are cleared before each test because both
 * outlive a single test.
 */
package com.torlenex.android.altimeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * PictureManager lists, opens, renames, deletes and shares the photos of
 * Pictures/DS_Altimeter; PictureSharingActivity has PictureMakerService stamp a new photo, then
 * shares it through the FileProvider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PicturesTest.TextRecordingCanvas.class)
public class PicturesTest {

    /** Keeps the text drawn on any canvas, so the stamp on a photo can be read back. */
    @Implements(Canvas.class)
    public static class TextRecordingCanvas extends ShadowLegacyCanvas {
        /**
         * Static so the shadow instances and the tests share one list; setUp clears it.
         */
        static final List<String> texts = new ArrayList<>();

        @Implementation
        @Override
        protected void drawText(String text, float x, float y, Paint paint) {
            // Recorded in call order, so the lines of one stamp appear as consecutive entries.
            texts.add(text);
            super.drawText(text, x, y, paint);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private File folder;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps each authority's roots in a static cache, which would keep the
        // folders of the test that ran first in this JVM.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Storage is mounted by default; one test switches it to removed to check the failure
        // message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work runs at once on the calling thread; the test that queues tasks instead
        // shows that the stamping goes through this executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The folder PictureManager lists; photo writes test pictures there.
        folder = new File(Environment.getExternalStorageDirectory(), "Pictures/DS_Altimeter");
        folder.mkdirs();
        TextRecordingCanvas.texts.clear();
    }

    private File photo(String name) throws IOException {
        // A solid blue 400×300 picture, so any stamp changes pixels that were all one colour.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG for names ending in jpg and PNG otherwise, at quality 90.
            bitmap.compress(name.endsWith("jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
        }
        return file;
    }

    private static ListView list(PictureManager manager) {
        return manager.findViewById(R.id.list_view);
    }

    /**
     * Index of the entry whose PictureItem name matches, or -1 when absent, which shows that a
     * deleted file has dropped out.
     */
    private static int row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((PictureManager.PictureItem) list.getAdapter().getItem(i)).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static String text(ListView list, int row, int id) {
        // Builds a fresh row view and reads one child's text, so the result reflects the adapter's
        // current data.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    /**
     * The long press opens a popup whose content is a ListView of MenuItems; the item with itemId
     * is clicked, and nothing happens if none matches.
     */
    private void longPressAndChoose(ListView list, String name, int itemId) {
        int row = row(list, name);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
            }
        }
    }

    @Test
    public void managerListsPicturesWithThumbnailDateAndSizeAndTapOpensSharing() throws Exception {
        File peak = photo("peak.png");
        try (RandomAccessFile padded = new RandomAccessFile(peak, "rw")) {
            // Padded to 1572864 bytes, or 1.5 × 1048576, which the row shows as "1.5 MB".
            padded.setLength(1572864);
        }
        peak.setLastModified(1500000000000L);
        photo("lake.jpg");
        // A text file is skipped, leaving two rows.
        new File(folder, "notes.txt").createNewFile();

        PictureManager manager = Robolectric.buildActivity(PictureManager.class).setup().get();
        ListView list = list(manager);
        assertEquals(View.GONE, manager.findViewById(R.id.fail_msg).getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        int row = row(list, "peak.png");
        View view = list.getAdapter().getView(row, null, list);
        assertEquals("1.5 MB", text(list, row, R.id.size));
        // The date is the file's modified time in the default short date-time format.
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                .format(new Date(1500000000000L)), text(list, row, R.id.date));
        assertNotNull(((ImageView) view.findViewById(R.id.file_image)).getDrawable());

        // Tapping a row opens the sharing screen for that file marked complete.
        list.performItemClick(view, row, row);
        Intent open = shadowOf(manager).getNextStartedActivity();
        assertEquals(PictureSharingActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(peak.getAbsolutePath(), open.getStringExtra("pathToPictureFile"));
        assertTrue(open.getBooleanExtra("picture_complete", false));
    }

    @Test
    public void longPressRenamesWithSafeNameIgnoresEmptyNameDeletesAndShares() throws Exception {
        File peak = photo("peak.png");
        File lake = photo("lake.jpg");
        photo("ridge.png");
        // A directory with a picture's name is not listed, leaving three rows.
        new File(folder, "album.png").mkdir();
        PictureManager manager = Robolectric.buildActivity(PictureManager.class).setup().get();
        ListView list = list(manager);
        assertEquals(3, list.getAdapter().getCount());

        longPressAndChoose(list, "peak.png", R.id.rename);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.edit_trail_textbox);
        Button save = dialog.findViewById(R.id.save_edited_trail);
        // An empty name is refused: the dialog stays open and the file keeps its name.
        save.performClick();
        assertTrue(dialog.isShowing());
        assertTrue(peak.exists());
        // "ridge" would clash with ridge.png, so this rename is refused the same way.
        name.setText("ridge");
        save.performClick();
        assertTrue(dialog.isShowing());
        assertTrue(peak.exists());
        // The colon and slash become underscores and the old extension is kept: summit:2/day
        // becomes summit_2_day.png.
        name.setText("summit:2/day");
        save.performClick();
        assertFalse(dialog.isShowing());
        assertFalse(peak.exists());
        assertTrue(new File(folder, "summit_2_day.png").exists());
        assertEquals("summit_2_day.png", text(list, row(list, "summit_2_day.png"), R.id.file_name));

        // Share from the menu opens the sharing screen with the file's path.
        longPressAndChoose(list, "lake.jpg", R.id.share);
        Intent share = shadowOf(manager).getNextStartedActivity();
        assertEquals(PictureSharingActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(lake.getAbsolutePath(), share.getStringExtra("pathToPictureFile"));

        // Delete removes the file and its row and shows a toast.
        longPressAndChoose(list, "lake.jpg", R.id.delete);
        assertFalse(lake.exists());
        assertEquals(-1, row(list, "lake.jpg"));
        assertEquals(manager.getString(R.string.file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void managerSaysWhenStorageIsMissingOrFolderEmpty() {
        // An empty folder shows the failure message and sets no adapter.
        PictureManager empty = Robolectric.buildActivity(PictureManager.class).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.fail_msg).getVisibility());
        assertNull(list(empty).getAdapter());

        // With storage removed, the message reads unable_to_load_files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        PictureManager unmounted = Robolectric.buildActivity(PictureManager.class).setup().get();
        assertEquals(unmounted.getString(R.string.unable_to_load_files),
                ((TextView) unmounted.findViewById(R.id.fail_msg)).getText().toString());
    }

    @Test
    public void newPhotoIsStampedThenSharedThroughFileProvider() throws Exception {
        File shot = photo("shot.png");
        Intent intent = new Intent(app, PictureSharingActivity.class)
                .putExtra("pathToPictureFile", shot.getAbsolutePath()).putExtra("altitude", 1234.4);
        PictureSharingActivity activity = Robolectric.buildActivity(PictureSharingActivity.class, intent).setup().get();
        Button share = activity.findViewById(R.id.other_share);
        // Share stays disabled until the stamp is done; the extra share button is hidden while its
        // app is not installed.
        assertFalse(share.isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.facebook_share).getVisibility());

        // The activity starts PictureMakerService, and the test builds that service from the
        // started intent itself.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(PictureMakerService.class.getName(), service.getComponent().getClassName());
        PictureMakerService maker =
                Robolectric.buildService(PictureMakerService.class, service).create().startCommand(0, 1).get();
        // Delivers what the service posts back to the activity.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> stamp = TextRecordingCanvas.texts;
        // Three lines are drawn: the altitude 1234.4 rounded as "Altitude 1234 METERS", then the
        // app label string, then the current time in short format.
        assertEquals("Altitude 1234 METERS", stamp.get(0));
        assertEquals(activity.getString(R.string.altimeter_and_alt_widget), stamp.get(1));
        long stamped = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).parse(stamp.get(2)).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - stamped) < 120000);
        Bitmap saved = BitmapFactory.decodeFile(shot.getAbsolutePath());
        // The bottom-right corner no longer matches the blue top-left corner, so the stamped
        // picture was written back to the same file.
        assertTrue(saved.getPixel(380, 290) != saved.getPixel(10, 10));
        assertTrue(shadowOf(maker).isStoppedBySelf());

        assertTrue(share.isEnabled());
        assertNotNull(((ImageView) activity.findViewById(R.id.picture_holder)).getDrawable());
        // Share goes through a chooser with a FileProvider URI made of the authority, the pictures
        // root and the file name.
        share.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.torlenex.android.altimeter.fileprovider/pictures/shot.png", uri.toString());
        // The URI resolves back to readable image data.
        assertNotNull(BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(uri)));
    }

    @Test
    public void pictureFinishedWhileAwayIsOfferedOnReturn() throws Exception {
        Intent intent = new Intent(app, PictureSharingActivity.class)
                .putExtra("pathToPictureFile", photo("shot.png").getAbsolutePath());
        ActivityController<PictureSharingActivity> controller =
                Robolectric.buildActivity(PictureSharingActivity.class, intent).setup().pause();
        Robolectric.buildService(PictureMakerService.class, shadowOf(controller.get()).getNextStartedService())
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // On resume, the waiting dialog is no longer showing and share is enabled.
        controller.resume();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(controller.get().findViewById(R.id.other_share).isEnabled());
    }

    @Test
    public void secondPictureStartedWhileFirstIsMadeKeepsBothFiles() throws Exception {
        File first = photo("first.png");
        File second = photo("second.png");
        List<Runnable> queued = new ArrayList<>();
        // Tasks are queued instead of run, so both start commands arrive before either stamp is
        // made.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        Robolectric.buildService(PictureMakerService.class, new Intent(app, PictureMakerService.class)
                        .putExtra("pathToPictureFile", first.getAbsolutePath()).putExtra("altitude", 100.0))
                .create().startCommand(0, 1)
                .withIntent(new Intent(app, PictureMakerService.class)
                        .putExtra("pathToPictureFile", second.getAbsolutePath()).putExtra("altitude", 200.0))
                .startCommand(0, 2);
        // Runs the queued tasks in order, draining the main looper after each so each result is
        // delivered before the next task runs.
        while (!queued.isEmpty()) {
            queued.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(first.length() > 0 && second.length() > 0);
        assertEquals("Altitude 100 METERS", TextRecordingCanvas.texts.get(0));
        // Each stamp draws three texts, so the second picture's altitude is at index 3.
        assertEquals("Altitude 200 METERS", TextRecordingCanvas.texts.get(3));
    }

    @Test
    public void pictureGivenAsUriIsShownAndSharedWhenItCannotBeStamped() throws Exception {
        // A content URI with no file path, served by the shadow resolver from a real PNG.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(app.getContentResolver()).registerInputStream(picked, new FileInputStream(photo("picked.png")));
        Intent intent = new Intent(app, PictureSharingActivity.class).putExtra("pictureUri", picked);
        PictureSharingActivity activity = Robolectric.buildActivity(PictureSharingActivity.class, intent).setup().get();
        PictureMakerService maker = Robolectric.buildService(PictureMakerService.class,
                shadowOf(activity).getNextStartedService()).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        // The service stops itself for a picture given as a URI too.
        assertTrue(shadowOf(maker).isStoppedBySelf());
        ImageView holder = activity.findViewById(R.id.picture_holder);
        assertNotNull(((BitmapDrawable) holder.getDrawable()).getBitmap());

        Button share = activity.findViewById(R.id.other_share);
        assertTrue(share.isEnabled());
        share.performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Share passes the picked URI itself, not a FileProvider one.
        assertEquals(picked, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void stampFollowsUnitsAndSkipsAMissingPicture() throws Exception {
        // With feet chosen, 4050.6 is printed rounded to 4051 with the word FEET; the number
        // itself is not converted.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("unit_pref", "feet").commit();
        Intent service = new Intent(app, PictureMakerService.class)
                .putExtra("pathToPictureFile", photo("shot.png").getAbsolutePath()).putExtra("altitude", 4050.6);
        Robolectric.buildService(PictureMakerService.class, service).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Altitude 4051 FEET", TextRecordingCanvas.texts.get(0));

        TextRecordingCanvas.texts.clear();
        // An intent without a picture path draws nothing.
        Robolectric.buildService(PictureMakerService.class, new Intent(app, PictureMakerService.class))
                .create().startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TextRecordingCanvas.texts.isEmpty());
        // The activity started with no extras starts no service.
        PictureSharingActivity nothing = Robolectric.buildActivity(PictureSharingActivity.class).setup().get();
        assertNull(shadowOf(nothing).getNextStartedService());
    }

    @Test
    public void completePictureIsOfferedAtOnceWithFacebookWhenInstalled() throws Exception {
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Installing the package the extra share button looks for makes that button visible.
        shadowOf(app.getPackageManager()).installPackage(facebook);
        Intent intent = new Intent(app, PictureSharingActivity.class)
                .putExtra("pathToPictureFile", photo("peak.png").getAbsolutePath()).putExtra("picture_complete", true);
        PictureSharingActivity activity = Robolectric.buildActivity(PictureSharingActivity.class, intent).setup().get();

        // With picture_complete set, no service is started, the picture is shown at once, and both
        // share buttons are enabled.
        assertNull(shadowOf(activity).getNextStartedService());
        assertNotNull(((ImageView) activity.findViewById(R.id.picture_holder)).getDrawable());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.facebook_share).getVisibility());
        assertTrue(activity.findViewById(R.id.facebook_share).isEnabled());
        assertTrue(activity.findViewById(R.id.other_share).isEnabled());
    }
}
