/*
 * A started service that shows a foreground notification, has Alarm schedule the next broadcast,
 * and then stops itself. onCreate must create the notification channel before it builds the
 * notification, because on Android 8.0 and later the builder refers to that channel by its id.
 * Each start command schedules again and returns START_STICKY; binding is not supported.
 */
package com.torlenex.android.altimeter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

public class ActivateAlarmService extends Service implements ServiceConnection {



	private void createNotificationChannel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String name = getString(R.string.app_name);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			// This channel id must match the one passed to the notification builder below.
			NotificationChannel channel = new NotificationChannel("ds_altimi063", name, importance);
			long[] vibrateLength = {0};
			channel.setVibrationPattern(vibrateLength);
			channel.enableVibration(true);
			channel.setSound(null,null);

			NotificationManager notificationManager =
					getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	private void showForegroundNotification(){
		String name = getString(R.string.app_name);
		Intent setupIntent = new Intent(this, SetupScreen1.class);
		// Tapping the notification opens SetupScreen1.
		PendingIntent pendingIntent = PendingIntent.getActivity(this,0, setupIntent,0);


		final androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(this,"ds_altimi063");
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setTicker(name);
		builder.setWhen(System.currentTimeMillis());
		builder.setContentTitle(this.getString(R.string.app_name));
		builder.setContentIntent(pendingIntent);
		builder.setPriority(androidx.core.app.NotificationCompat.PRIORITY_DEFAULT);
		Notification notification = builder.build();
		// startForeground puts the service in the foreground with this notification; the id passed
		// to it must be non-zero.
		startForeground(97073,notification);
	}

	private Alarm alarm;
	private Context context;
	public IBinder onBind(Intent intent){
		// Returning null means clients cannot bind to this service.
		return null;
	}


	public void onDestroy(){
	}

	public void onServiceConnected(ComponentName name, IBinder boundService){
	}

	public void onServiceDisconnected(ComponentName name){
	}


	public void handleStartCommand(Intent intent, int startId) {
		scheduleAlarm();
	}


	public void onCreate(){
		super.onCreate();
		context = this;
		alarm = new Alarm(context);
		createNotificationChannel();
		showForegroundNotification();
	}


	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId){
		handleStartCommand(intent, startId);
		return Service.START_STICKY;
	}


	public void scheduleAlarm(){
		alarm.scheduleAlarm(context);
		// The service stops right after scheduling, because the alarm broadcast does the rest of
		// the work.
		stopSelf();

	}


}
