/*
 * Sets up the app's notification channels and starts ActivateAlarmService when a broadcast
 * arrives, but only if at least one widget of either MyAppWidgetProvider kind is placed. The two
 * channel methods differ only in channel id, and both run before the service start, so the
 * channels exist before the service posts anything.
 */
package com.torlenex.android.altimeter;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class BootReceiver extends BroadcastReceiver {

        @TargetApi(Build.VERSION_CODES.O)
        private void createAltimeterChannel(Context context) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String channelId = "ds_altimi063";
                        CharSequence channelName = context.getString(R.string.app_name);
                        NotificationChannel mChannel = new NotificationChannel(channelId,
                                channelName, NotificationManager.IMPORTANCE_DEFAULT);
                        // A pattern with one zero-length entry, with vibration enabled, gives a
                        // channel that is marked as vibrating but produces no buzz.
                        long[] pattern = new long[1];
                        pattern[0] = 0l;
                        mChannel.setVibrationPattern(pattern);
                        mChannel.enableVibration(true);
                        mChannel.setSound(null, null);
                        NotificationManager notificationManager =
                            context.getSystemService(NotificationManager.class);
                        // If a channel with this id already exists, the system only updates its
                        // name and description, so later changes to vibration or sound here do not
                        // reach devices that already have the channel.
                        notificationManager.createNotificationChannel(mChannel);
                }
        }

        @TargetApi(Build.VERSION_CODES.O)
        private void createWidgetChannel(Context context) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String channelId = "ds_altWidgt63";
                        CharSequence channelName = context.getString(R.string.app_name);
                        NotificationChannel mChannel = new NotificationChannel(channelId,
                                channelName, NotificationManager.IMPORTANCE_DEFAULT);
                        long[] pattern = new long[1];
                        pattern[0] = 0l;
                        mChannel.setVibrationPattern(pattern);
                        mChannel.enableVibration(true);
                        mChannel.setSound(null, null);
                        NotificationManager notificationManager =
                                context.getSystemService(NotificationManager.class);
                        notificationManager.createNotificationChannel(mChannel);
                }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	// Without placed widgets there is nothing to refresh, so the receiver returns before
        	// creating channels or starting the service.
        	boolean shouldHandleEvent = MyAppWidgetProvider.hasProviderWidgets(context) || MyAppWidgetProvider.hasProvider2Widgets(context);
        	if (!shouldHandleEvent) {
        		return;
        	}
                
        	this.createAltimeterChannel(context);
        	this.createWidgetChannel(context);
        	
            Intent startIntent = new Intent();
            // The service is named by class string, so renaming or moving that class needs this
            // string changed to match.
            startIntent.setClassName("com.torlenex.android.altimeter", 
                      "com.torlenex.android.altimeter.ActivateAlarmService");
            
            // From Oreo on, a background start must use startForegroundService, and the service
            // must then call startForeground promptly or the system stops it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                context.getApplicationContext().startService(startIntent);
            } else {
                context.getApplicationContext().startForegroundService(startIntent);
            }
            
        }
}
