/*
 * A full-screen setup step that asks for the notification permission on Android 13 and later and
 * records that the prompt was seen. The button either requests POST_NOTIFICATIONS, or closes the
 * screen when the permission is already granted or not needed; a permission result also closes it.
 * markPromptShown runs on pause, after a result and on the button's close path, and writes
 * show_notif_msg=false at most once per instance.
 */
package com.torlenex.android.altimeter;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class NotificationSetupScreen extends AppCompatActivity {

    /**
     * Guards markPromptShown so the preference is written only once for each activity instance.
     */
    private boolean promptShown = false;

    /* ===============================
       NOTIFICATION PERMISSION FOR A13 *
       =============================== */

    public void requestNotificationPermission() {
        // 91 is the request code that onRequestPermissionsResult matches.
        ActivityCompat.requestPermissions(this,new  String[]{Manifest.permission.POST_NOTIFICATIONS}, 91);
    }

    private void markPromptShown() {
        if (!promptShown) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // commit() writes synchronously, so the flag is stored before the activity goes away.
            preferences.edit().putBoolean("show_notif_msg", false).commit();
            promptShown = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_setup_screen);

        Button button = (Button) findViewById(R.id.button);
        button.setOnClickListener(v -> onAllowClicked(v));
    }

    @Override
    public void onPause() {
        // Any pause marks the prompt as shown, so leaving without answering still counts.
        markPromptShown();
        super.onPause();
    }
    /* ===============================
   Permission result callback
   =============================== */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

       // The screen closes whether the permission was granted or denied.
       if (requestCode == 91) {

          markPromptShown();

           // User responded - exit setup screen
            finish();
       }
    }


    /* ===============================
   Button click handler
   =============================== */

    private void onAllowClicked(View view) {

        // Below API 33 the permission needs no runtime request, so the click just closes the
        // screen.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {

            boolean hasPermission =
                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.POST_NOTIFICATIONS)
                            == PackageManager.PERMISSION_GRANTED;

            if (!hasPermission) {
               requestNotificationPermission();
                // Returns so the screen stays open until the permission result arrives.
                return;
            }
        }

        markPromptShown();
        finish();
    }
}
