/*
 * Routes the user from the launch screen to the next activity: the terms screen when the app is
 * not purchased and the terms are not yet accepted, otherwise SetupScreen1 while fine-location
 * permission is missing and Main once it is granted. On Lollipop and later the routing runs at
 * once in onCreate behind the androidx splash screen; on older versions a full-screen logo and
 * version number are shown, and the same routing runs from a delayed task that onResume posts and
 * onPause or the back key cancels.
 */
package com.torlenex.android.altimeter;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.splashscreen.SplashScreen;

import java.lang.ref.WeakReference;

public class AppSplashScreen extends AppCompatActivity {

    /**
     * The no-argument Handler binds to the looper of the thread building the activity, the main
     * thread, so the delayed task runs there.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Handler handler = new Handler();
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Runnable pendingStart;
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public int screenHeight;



    @Override
    protected void onCreate(Bundle savedInstanceState) {



        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {



            // installSplashScreen has to run before super.onCreate for the splash theme to be
            // handled.
            SplashScreen.installSplashScreen(this);
            super.onCreate(savedInstanceState);





            Intent intent;
            // The purchase flag lives in its own preference file, apart from the default
            // preferences that hold tos_accepted.
            boolean isPurchased = getSharedPreferences("purchase_pref", 0).getBoolean("appIsPurchased", false);
            if (!isPurchased) {
                boolean accepted = preferences.getBoolean("tos_accepted", false);
                if (accepted) {
                    if(androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {



                        intent = new Intent(this, SetupScreen1.class);
                    } else {


                        intent = new Intent(this, Main.class);
                    }
                } else {
                    intent = new Intent(this, TOSAgreement.class);
                }
            } else {

                if(androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {



                    intent = new Intent(this, SetupScreen1.class);
                } else {


                    intent = new Intent(this, Main.class);
                }
            }
            startActivity(intent);

            // Finished at once so that going back from the next screen does not return here.
            finish();
        } else { // For api 20 and below

            // Full screen splash layout
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            super.onCreate(savedInstanceState);

            setContentView(R.layout.splash);
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            screenHeight = dm.heightPixels;


            ImageView splash = findViewById(R.id.logo);
            // The logo becomes a square 36% of screen height, truncated: 800 px gives 288 px; the
            // params are changed in place before the first layout pass.
            ViewGroup.LayoutParams params = splash.getLayoutParams();

            // Logo size follows the screen height
            params.height = params.width = (int)(screenHeight * 0.36);
            // Set version number
            PackageManager manager = this.getPackageManager();
            PackageInfo info;
            // The version label is filled from this package's info; if the lookup throws, the
            // label keeps its layout text.
            try {
                info = manager.getPackageInfo(
                        "com.torlenex.android.altimeter", 0);
                ( (TextView) findViewById(R.id.version)).setText(  "Version " +  info.versionName);

            } catch (Exception e) {

            }

        }



    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Back on old versions cancels the pending launch before finishing, so the next screen
            // does not open after the user has left.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (handler != null && pendingStart != null) {
                    handler.removeCallbacks(pendingStart, null);
                }
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onPause() {
        super.onPause();
        // Cancelling on pause stops the launch while the activity is in the background; onResume
        // posts a fresh one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (handler != null && pendingStart != null) {
                handler.removeCallbacks(pendingStart, null);
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (handler != null && pendingStart != null) {
                // Any earlier task is removed first so only one launch is queued; the next screen
                // opens 1300 ms after each resume.
                handler.removeCallbacks(pendingStart, null);
            }
            pendingStart = new LaunchDelayTask(this);
            handler.postDelayed(pendingStart, 1300);
        }
    }


    /**
     * Static, with a weak reference, so the queued task does not keep a finished activity alive;
     * if the activity was collected, run does nothing.
     */
    private static class LaunchDelayTask implements Runnable {

        private WeakReference<AppSplashScreen> activityRef;



        private LaunchDelayTask(AppSplashScreen activity) {
            activityRef = new WeakReference<>(activity);

        }

        @Override
        public void run() {

            AppSplashScreen activity = activityRef.get();
            if (activity == null) return;

            Intent intent;


            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());


            // Same routing as the Lollipop path in onCreate; the two copies must change together.
            boolean isPurchased = activity.getSharedPreferences("purchase_pref", 0).getBoolean("appIsPurchased", false);
            if (!isPurchased) {

                boolean accepted = preferences.getBoolean("tos_accepted", false);
                if (accepted) {

                    if(androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {



                        intent = new Intent(activity, SetupScreen1.class);
                    } else {


                        intent = new Intent(activity, Main.class);
                    }






                } else {

                    intent = new Intent(activity, TOSAgreement.class);
                }
            } else {
                if(androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {



                    intent = new Intent(activity, SetupScreen1.class);
                } else {


                    intent = new Intent(activity, Main.class);
                }


            }

            // Exceptions from starting or finishing are swallowed, leaving the splash screen in
            // place.
            try {
                activity.startActivity(intent);
                activity.finish();
                activity.overridePendingTransition(R.anim.slide_in_right,
                        R.anim.slide_out_left);
            } catch (Exception e) {


            }

        }
    }

}
