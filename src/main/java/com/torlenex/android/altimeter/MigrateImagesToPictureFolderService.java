/*
 * Moves images from the app's external "Photos" files directory into the shared
 * Pictures/DS_Altimeter collection, running as a foreground service. onCreate registers the
 * notification channel and posts the foreground notification. onStartCommand then launches a
 * MigratePhotosTask on the thread pool executor. The task copies top-level files as JPEG at
 * quality 50 and files one directory down as PNG at quality 100, deleting each source after a
 * successful write. A copyFailed flag inside the task decides whether the whole Photos directory
 * is removed and the "legacy_pictures_moved" preference is set, and the task stops the service in
 * either case.
 */
package com.torlenex.android.altimeter;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

public class MigrateImagesToPictureFolderService extends Service {

    public MigrateImagesToPictureFolderService() {
        super();
    }

	@Override
	public void onCreate() {
          // The channel is created first because the builder in startForegroundNotification names
          // channel id "dsalt_img_mig63", which must exist on API 26+ before the notification is
          // posted.
          createNotificationChannel(this);
		  startForegroundNotification();
	}
	
	  @Override
	  public IBinder onBind(Intent intent) {
	    return null;
	  }
	  
	  @SuppressWarnings("deprecation")
	  
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

      MigratePhotosTask migratePhotosTask = new MigratePhotosTask(this);
      migratePhotosTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		// START_REDELIVER_INTENT asks the system to restart the service with the last intent if
		// the process is killed. Each start builds a new task, so a redelivery runs the migration
		// again over whatever files are still in Photos.
		return START_REDELIVER_INTENT;
	}
	

	private void startForegroundNotification() {  
        
		
		  String notification_title = getString(R.string.migrating_altitude_photos);
	      Intent notification_intent = new Intent(this, SetupScreen1.class);  
	      PendingIntent pintent = PendingIntent.getActivity(this, 0, notification_intent, 0);  
	      BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_launcher);
          Notification notification_started;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "dsalt_img_mig63")
                .setSmallIcon(R.drawable.status_bar_icon)
                .setLargeIcon(bd.getBitmap())
                .setTicker(notification_title)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notification_title)
                .setContentIntent(pintent)
                .setColor(0xFFFF_FFFF);
        notification_started = builder.build();
		  
	      // Notification id 163 promotes the service to the foreground so the copy can keep
	      // running while the app is in the background. The notification is tied to the service
	      // and goes away when stopSelf in onPostExecute ends it.
	      startForeground(163, notification_started);
	}



//Android Oreo Notification
public static void createNotificationChannel(Context context) {

    // Channels exist only from API 26. Below that nothing is created here, and the channel id
    // passed to the builder is ignored.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library


        String appname = context.getString(R.string.app_name);
        String notice = context.getString(R.string.migrating_altitude_photos);
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel("dsalt_img_mig63", appname, importance);
        channel.setDescription(notice);

        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        long[] vPattern  = {0};
        // The pattern {0} holds only a zero-millisecond initial delay and no on-period, so
        // enabling vibration with it produces no buzz. The null sound below also keeps this
        // IMPORTANCE_HIGH channel silent.
        channel.setVibrationPattern(vPattern);
        channel.enableVibration(true);
        channel.setSound(null, null);

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);

    }
}



    /**
     * Static nested class holding only a WeakReference to the service, so the running task does
     * not keep a destroyed service alive. Each step re-reads the reference and returns quietly if
     * it has been cleared.
     */
    private static class MigratePhotosTask extends AsyncTask<Void, Integer, Boolean> {

        private WeakReference<MigrateImagesToPictureFolderService> serviceRef;
        // Set when a photo could not be copied; its original then stays in Photos for a later try.
        private boolean copyFailed = false;

        public MigratePhotosTask(MigrateImagesToPictureFolderService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        /**
         * Walks Photos exactly one level deep. Direct files become JPEG at quality 50, files
         * inside a subdirectory become PNG at quality 100, and anything nested deeper is not
         * visited. Example: Photos/a.jpg and Photos/x/b.png give one JPEG and one PNG copy, while
         * Photos/x/y/c.png is not copied.
         */
        private void migratePhotos() {

           MigrateImagesToPictureFolderService service = serviceRef.get();
            if (service == null) {
                return;
            }

            File photosDir = service.getExternalFilesDir("Photos");

            File[] photosAndDirs = photosDir.listFiles();
            // An unreadable or empty directory returns with copyFailed still false, so
            // doInBackground goes on to treat the run as a success.
            if (photosAndDirs == null || photosAndDirs.length == 0) {
                return;
            }
            ContentResolver resolver = service.getApplicationContext().getContentResolver();

            for (File file : photosAndDirs) {
                if (file == null) {
                    continue;
                }

                if (file.isFile()) {

                    copyPhotoToPictures(file, resolver, Bitmap.CompressFormat.JPEG, 50, service);

                } else if (file.isDirectory()) {

                    File[] files = file.listFiles();
                    if (files == null || files.length == 0) {
                        continue;
                    }

                    for (File nestedFile : files) {
                        if (nestedFile == null || !nestedFile.isFile()) {
                            continue;
                        }

                        copyPhotoToPictures(nestedFile, resolver, Bitmap.CompressFormat.PNG, 100, service);
                    }
                }
            }
        }

        /**
         * Decodes the file through the app's FileProvider URI and re-encodes it into a new image
         * in Pictures/DS_Altimeter. Every failure sets copyFailed and returns before the final
         * delete, so the source file is kept.
         */
        private void copyPhotoToPictures(File photoFile, ContentResolver resolver, Bitmap.CompressFormat format, int quality, MigrateImagesToPictureFolderService service) {
            Uri contentUri = FileProvider.getUriForFile(
                    service,
                    "com.torlenex.android.altimeter.fileprovider",
                    photoFile);

            Bitmap bmp = null;

            try {
                bmp = MediaStore.Images.Media.getBitmap(service.getContentResolver(), contentUri);
            } catch (IOException e) {
                Log.i("SSMigErr1", e.getMessage());

            }

            // A null bitmap covers both a caught IOException and a decoder that returned nothing.
            if (bmp == null) {
                copyFailed = true;
                return;
            }

            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, photoFile.getName());
            // JPEG maps to image/jpeg and every other format to image/png, matching the two
            // formats migratePhotos passes in.
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, format == Bitmap.CompressFormat.JPEG ? "image/jpeg" : "image/png");

            // The same "Pictures/DS_Altimeter" string serves as the MediaStore RELATIVE_PATH on
            // API 29+ and as a directory under the external storage root on older versions.
            String relativeLocation = Environment.DIRECTORY_PICTURES + File.separator + "DS_Altimeter";
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeLocation);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On API 29+ the image becomes a new MediaStore entry on the primary external
                // volume, and the returned URI is opened for writing.
                Uri uri = resolver.insert(MediaStore.Images.Media.getContentUri("external_primary"), contentValues);
                try (OutputStream os = resolver.openOutputStream(uri)) {
                    // A false result from compress is turned into an IOException so the shared
                    // catch also handles a bitmap that could not be encoded.
                    if (!bmp.compress(format, quality, os)) {
                        throw new IOException("Photo not written");
                    }
                    os.flush();

                } catch (IOException e) {
                    // Removes the entry inserted above, so a failed copy leaves no empty or
                    // partial image in the collection.
                    resolver.delete(uri, null, null);
                    copyFailed = true;
                    return;
                }
            } else {

                File directory = new File(Environment.getExternalStorageDirectory(), relativeLocation);
                // The result of mkdirs is not checked. If the directory is still missing, the
                // FileOutputStream below throws FileNotFoundException, which is caught and sets
                // copyFailed.
                directory.mkdirs();

                // The original file name is kept, and FileOutputStream replaces any existing file
                // of that name in the target directory.
                File file = new File(directory, photoFile.getName());

                try (FileOutputStream fos = new FileOutputStream(file)) {
                    if (!bmp.compress(format, quality, fos)) {
                        throw new IOException("Photo not written");
                    }
                    fos.flush();
                } catch (FileNotFoundException e) {
                    Log.i("SSMig2", e.getMessage());
                    copyFailed = true;
                    return;
                } catch (IOException e) {
                    Log.i("SSMig3", e.getMessage());
                    copyFailed = true;
                    return;
                }
            }
            // Reached only after a successful write on either branch; each failure path has
            // already returned.
            photoFile.delete();
        }

        /**
         * Removes the whole Photos directory via FileUtils.deleteRecursively. doInBackground calls
         * it only when no copy failed.
         */
        private void deletePhotosDir() {
            MigrateImagesToPictureFolderService service = serviceRef.get();
            if (service == null) {
                return;
            }

            File photosDir = service.getExternalFilesDir("Photos");

            if (!photosDir.exists()) return;

            FileUtils.deleteRecursively(photosDir);
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            try {
                migratePhotos();
                if (copyFailed) {
                    return false;
                }
                deletePhotosDir();
                return true;
            } catch (Exception ignored) {
            }
            return false;
        }

        @SuppressLint("ApplySharedPref")
        @Override
        public void onPostExecute(Boolean result) {

            Service service = serviceRef.get();
            if (service == null) {
                return;
            }

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext());

            if (result) {
                pref.edit().putBoolean("legacy_pictures_moved", true).commit();
            }
            // The service is stopped whether or not the migration succeeded.
            service.stopSelf();
        }
    }
}
