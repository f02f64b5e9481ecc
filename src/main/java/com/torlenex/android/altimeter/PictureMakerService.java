/*
 * Stamps an altitude caption onto a saved photo, writes the result back over the same file, then
 * reports back by local broadcast. onStartCommand reads the file path, an optional Uri, the
 * altitude and the screen size from the start intent, reads the unit choice from default
 * preferences, and keeps all of them in fields. RenderPhotoTask loads a scaled, EXIF-rotated copy
 * in the background and paints a translucent banner and three text lines on it. On the UI thread
 * it then empties the file and starts SaveBitmapTask. SaveBitmapTask encodes PNG to the path,
 * broadcasts "image_processing_complete" with a success flag and stops the service, while the
 * no-photo path broadcasts without the flag and stops too.
 */
package com.torlenex.android.altimeter;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class PictureMakerService extends Service {

    private SharedPreferences  prefs;
    private Uri pictureUri;
    private String pictureFilePath;
    private String unitPref = "meters";
    private int screenWidth, screenHeight;
    /**
     * -1000 matches the default used when the intent has no altitude extra.
     */
    private double altitude = -1000;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so any bind attempt throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() { }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            pictureFilePath = intent.getStringExtra("pathToPictureFile");
            pictureUri = intent.getParcelableExtra("pictureUri");

            // With neither a path nor a Uri, no task starts and the service is not stopped here.
            if (pictureFilePath == null && pictureUri == null) {
                return START_REDELIVER_INTENT;
            }
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            unitPref = prefs.getString("unit_pref", "meters");

            // Screen sizes default to 0 when the extras are absent.
            altitude = intent.getDoubleExtra("altitude", -1000);
            screenWidth = intent.getIntExtra("screenWidth", 0);
            screenHeight = intent.getIntExtra("screenHeight", 0);
            // The task copies altitude and unit at construction, but reads the screen size from
            // the service later, on the worker thread.
            new RenderPhotoTask(pictureFilePath, pictureUri, this).execute();
        }
        // Every path asks the system to redeliver this intent if the process dies before stopSelf.
        return START_REDELIVER_INTENT;
    }

    /**
     * Returns the required rotation of the image in degrees based on its exif data
     * @param picturePath the path of the image file to be rotated
     * @return exifDegrees the number of degrees required to rotate the image to its original
     * position. -1 if the exif data could not be read.
     */
    private static int getExifRotation(String picturePath) {
        int exifDegrees = 0;
        ExifInterface exif;
        try {
            exif = new ExifInterface(picturePath);
            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Only the four plain rotations map to degrees; mirrored or transposed orientations
            // and unknown values keep 0.
            switch (exifOrientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    exifDegrees = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    exifDegrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    exifDegrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    exifDegrees = 270;
                    break;
            }
        } catch (IOException e) {
            // -1 marks unreadable EXIF; the caller passes it on unchanged as the rotation.
            exifDegrees = -1;
            Log.e("Photo EXIF", "Unable to get image exif orientation", e);
        }
        return exifDegrees;
    }


    /**
     * Builds the captioned bitmap on a worker thread and hands it to SaveBitmapTask on the UI
     * thread. Only picturePath is used for loading, so a start with a Uri alone ends in the
     * no-photo branch.
     */
    private static class RenderPhotoTask extends AsyncTask<Void, Integer, Bitmap> {
        private String picturePath;
        private Uri pictureUri;
        private PictureMakerService service;
        private double altitude;
        private String unitPref;

        private RenderPhotoTask(String picturePath, Uri pictureUri, PictureMakerService service) {
            this.service = service;
            this.picturePath = picturePath;
            this.pictureUri = pictureUri;
            this.altitude = service.altitude;
            this.unitPref = service.unitPref;
        }

        @Override
        public Bitmap doInBackground(Void... voids) {
            // The longest screen side is the target size; for example, 1080x2340 gives 2340, and
            // with no size extras it is 0.
            int size = Math.max(service.screenWidth, service.screenHeight);

            //get exif data
            int rotation = 0;
            if (picturePath != null) {
                try {
                    // The catch swallows anything else thrown here, leaving rotation at 0.
                    rotation = getExifRotation(picturePath);
                } catch (Exception e) {
                }
            }

            Bitmap photo = null;

            if (picturePath != null) {
                photo = PictureSharingActivity.loadScaledBitmap(picturePath, rotation, size);
            }

            if (photo == null) return null;

            int height = photo.getHeight();
            int width = photo.getWidth();
            // RGB_565 has no alpha channel; the photo is copied in at the origin.
            Bitmap newBm = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

            Canvas canvas = new Canvas(newBm);
            canvas.drawBitmap(photo, 0, 0, null);
            Bitmap overlay = BitmapFactory.decodeResource(service.getResources(), R.drawable.photo_banner);
            // The banner is a third of the photo width, and its height is a fixed ratio of that
            // truncated width: width 1080 gives 359, and 359 * 0.29906542056074764 = 107.4, so
            // 107.
            overlay = Bitmap.createScaledBitmap(overlay, (int) (0.333 * width), (int) ((int) (0.333 * width) * 0.29906542056074764), false);
            // Margins are truncated to int before storing: width 1000 gives 50 and height 2000
            // gives 124.
            float diffX = (int) (width * .0505);
            float diffY = (int) (height * 0.0624);
            Paint transparentPaint = new Paint();
            transparentPaint.setAlpha(92);
            // The banner sits bottom-right, inset by half the X margin and a quarter of the Y
            // margin; alpha 92 of 255 lets the photo show through.
            canvas.drawBitmap(overlay, photo.getWidth() - diffX / 2f - overlay.getWidth(), photo.getHeight() - diffY / 4f - overlay.getHeight(), transparentPaint);

            // Text scales with photo height: height 2000 gives title 68, subtitle 50 and date 41.
            int titleSize = (int)(0.0343 * height);
            int subtitleSize = (int)(0.745 * titleSize);
            int dateSize = (int)(0.82 * subtitleSize);

            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setAlpha(255);
            paint.setStrokeWidth(AltimeterUtils.dpToPx(1, service));
            paint.setTextSize(titleSize);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setShadowLayer(4, 6, 6, Color.BLACK);

            String units;
            // Altitude is only rounded and labelled, with no unit conversion here; any preference
            // other than "meters" is labelled as feet.
            if (unitPref.equals("meters")) {
                units = service.getString(R.string.meters_cap);
            } else {
                units = service.getString(R.string.feet_cap);
            }
            // diffY is the baseline of the first line; the later lines sit 1.6 and 3.2 subtitle
            // sizes below it.
            canvas.drawText(service.getString(R.string.altitude) + " " + String.valueOf(Math.round(altitude)) + " " + units, diffX, diffY, paint);

            paint.setTextSize(subtitleSize);
            canvas.drawText(service.getString(R.string.altimeter_and_alt_widget), diffX, diffY + (int)(1.6 * subtitleSize), paint);
            Date startDate = new Date();
            // The timestamp is the render time, in the default locale's short date and time
            // format.
            String dateString = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(startDate);
            paint.setTextSize(dateSize);
            canvas.drawText(dateString, diffX, diffY + (int)(3.2 * subtitleSize), paint);

            return newBm;
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            // Without a rendered photo the picture stays as it was; the caller is told all the same
            if (bitmap == null) {
                LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent("image_processing_complete"));
                service.stopSelf();
                return;
            }
            // The original is deleted and recreated empty, so the file stays empty until
            // SaveBitmapTask has written it.
            File finalFile = new File(picturePath);
            finalFile.delete();
            if (!finalFile.exists()) {
                try {
                    finalFile.createNewFile();
                } catch (IOException e) { }
            }
            // Encoding runs as a second background task, keeping it off the UI thread.
            new SaveBitmapTask(service, bitmap, picturePath).execute();
        }
    }

    private static class SaveBitmapTask extends AsyncTask<Void, Integer, Boolean> {
        private PictureMakerService service;
        private Bitmap bitmap;
        private String picturePath;

        public SaveBitmapTask(PictureMakerService service, Bitmap bitmap, String picturePath) {
            this.service = service;
            this.bitmap = bitmap;
            this.picturePath = picturePath;
        }

        @Override
        public Boolean doInBackground(Void... v) {
            // try-with-resources closes the stream on every path; a failed compress, an unopenable
            // path or an I/O error each return false.
            try (FileOutputStream out = new FileOutputStream(picturePath)) {
                // PNG ignores the quality value; the bitmap is encoded as PNG whatever the file's
                // extension.
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    return false;
                }
                out.flush();
            } catch (FileNotFoundException e) {
                return false;
            } catch (IOException e) {
                return false;
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean success) {
            Intent broadcastIntent = new Intent("image_processing_complete");
            // Receivers can read "success" here; the broadcast from the no-photo branch carries no
            // such extra.
            broadcastIntent.putExtra("success", success);
            LocalBroadcastManager.getInstance(service).sendBroadcast(broadcastIntent);
            // The service stops only after the broadcast has been sent.
            service.stopSelf();
        }
    }
}
