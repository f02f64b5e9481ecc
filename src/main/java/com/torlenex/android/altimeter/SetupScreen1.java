/*
 * Gates the app on fine location permission. If it is already granted, onCreate goes straight to
 * Main; otherwise it shows scrolling instructions and a bouncing pointer, and the setup button
 * asks for the permission. A denial brings a rationale dialog. When the system prompt can still
 * appear, OK asks again; otherwise OK opens this app's settings page while LocationToastHelper
 * repeats a reminder toast. Returning from settings rechecks the permission. Cancel in either
 * dialog, or still lacking the permission after settings, starts CountdownRunnable, which finishes
 * the activity after 10 seconds; onDestroy stops both repeating runnables.
 */
package com.torlenex.android.altimeter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

public class SetupScreen1 extends Activity {

    /**
     * Reminder toast chain created each time settings is opened; it is dismissed on return from
     * settings, before a new one starts, and in onDestroy.
     */
    private LocationToastHelper toastHelper;
    /**
     * At 0 the setup button does nothing; updateSetupText sets 1 when fine location is missing.
     * Values 2 and 3 select the storage and combined requests, but nothing here sets them.
     */
    private int permissionStep = 0;
    /**
     * At most one countdown is live; showCountdown cancels the previous one before starting
     * another.
     */
    private CountdownRunnable countdown;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 184 is the code used when opening the app settings page. The toast chain stops first,
        // then the permission is rechecked: if it is still missing the countdown starts, and if it
        // is granted Main opens and setup closes.
        if (requestCode == 184) {
            if (toastHelper != null) {
                toastHelper.dismissToast();
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                showCountdown();
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(this, Main.class);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the permission is already granted, setup is skipped; the return keeps the layout
        // and animation from being set up on a finishing activity.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(this, Main.class);
            startActivity(intent);
            finish();
            return;
        }
        setContentView(R.layout.setup_screen1);

        TextView setupInstructions = findViewById(R.id.settup1_text);
        setupInstructions.setMovementMethod(new ScrollingMovementMethod());

        View fingerDown = findViewById(R.id.finger_down);
        // Moves only vertically, by up to 10% of the view's own height. CycleInterpolator(1) runs
        // one sine cycle per 1.5 s, so the pointer swings down 10%, up 10% past its start and back
        // to rest, then restarts forever.
        TranslateAnimation moveAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, .1f);
        moveAnim.setDuration(1500L);
        moveAnim.setInterpolator(new CycleInterpolator(1f));
        moveAnim.setRepeatCount(Animation.INFINITE);
        moveAnim.setRepeatMode(Animation.RESTART);
        fingerDown.startAnimation(moveAnim);
        // This point is reached only when the permission is missing, so this call sets
        // permissionStep to 1.
        updateSetupText();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Setting cancelled stops a run already taken off the queue, and removeCallbacks with a
        // null token drops every pending post of that runnable.
        if (countdown != null) {
            countdown.cancelled = true;
            countdown.handler.removeCallbacks(countdown, null);
        }
        if (toastHelper != null) {
            toastHelper.dismissToast();
        }
    }

    public void closeApp(View v) {
        finish();
    }

    /**
     * Only code 33, from requestLocationPermission, is handled; results for codes 32 and 34 pass
     * through with no action. A grant opens Main and finishes; a denial shows a non-cancelable
     * rationale dialog and stays on this screen.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        // Handle location permissions first
        if (requestCode == 33) {
            if (grantResults.length == 0) {
                // If user interaction was interrupted, the permission request
                // is cancelled and you receive empty arrays.
                return;
            }
            if (permissions != null
                    && permissions.length > 0
                    && grantResults != null
                    && grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {

                    // shouldShowRequestPermissionRationale exists from API 23; below that a denial
                    // simply returns.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // True means the system prompt can still be shown, so OK asks again
                        // directly; Cancel in either dialog starts the countdown.
                        if (shouldShowRequestPermissionRationale(
                                        Manifest.permission.ACCESS_FINE_LOCATION
                                )) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SetupScreen1.this);
                            builder.setTitle(R.string.app_name);
                            builder.setMessage(R.string.location_rationale);
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            try {
                                                dialog.dismiss();
                                                requestLocationPermission();
                                            } catch (Exception e) {
                                            }

                                        }
                                    });
                            builder.setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            try {
                                                dialog.cancel();
                                                showCountdown();
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                            try {
                                builder.show();
                            } catch (Exception e) {

                            }
                        } else if (!shouldShowRequestPermissionRationale(
                                        Manifest.permission.ACCESS_FINE_LOCATION
                                )) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SetupScreen1.this);
                            builder.setTitle(R.string.app_name);
                            builder.setMessage(R.string.location_rationale);
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {

                                            try {
                                                dialog.dismiss();
                                                if (toastHelper != null) {
                                                    toastHelper.dismissToast();
                                                }
                                                // Any earlier helper is dismissed first so two
                                                // chains never run together; the new one is posted
                                                // at once on a fresh Handler.
                                                final Handler handler = new Handler();
                                                toastHelper = new LocationToastHelper(
                                                        SetupScreen1.this,
                                                        handler);
                                                handler.post(toastHelper);
                                                Intent intent = new Intent(
                                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                Uri uri = Uri.fromParts(
                                                        "package",
                                                        getPackageName(),
                                                        null
                                                );
                                                intent.setData(uri);
                                                SetupScreen1.this
                                                        .startActivityForResult(intent, 184);

                                            } catch (Exception e) {

                                            }
                                        }
                                    });
                            builder.setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            try {
                                                dialog.cancel();
                                                showCountdown();
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                            try {
                                builder.show();
                            } catch (Exception e) {

                            }
                        }
                    }

                    // A denial ends here and never reaches the Main launch below.
                    return;
                }
                // proceed to open Main screen
                Intent intent = new Intent(this, Main.class);
                startActivity(intent);
                finish();

            }
            return;
        }

    }

    /**
     * helper class to show toast reminders if user needs to go to Settings and turn on location
     */
    public static class LocationToastHelper implements Runnable {
        private Toast toast;
        /**
         * Each run reposts while this is below 6. Starting from 0, the toast is shown 7 times, 1.2
         * s apart; dismissToast sets it to 10 so a run already in progress will not repost.
         */
        private int toastCount = 0;
        /**
         * Held weakly so that pending posts do not keep a finished activity; run stops the chain
         * once the activity is gone.
         */
        private WeakReference<SetupScreen1> activityRef;
        private Handler handler;

        public void dismissToast() {
            this.toastCount = 10;
            if (this.toast != null) {
                this.toast.cancel();
            }
            // Drops the pending repost; with toastCount above 6 nothing posts again.
            handler.removeCallbacks(this, null);
        }

        public LocationToastHelper(SetupScreen1 activity, Handler handler) {
            this.activityRef = new WeakReference<SetupScreen1>(activity);
            this.handler = handler;

        }

        @Override
        public void run() {
            SetupScreen1 activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // A new view and toast are built on every run, and the previous toast is cancelled
            // first so only one is on screen.
            ViewGroup viewGroup = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.permissions_toast_layout, null);
            TextView tv = viewGroup.findViewById(R.id.msg);
            tv.setText(activity.getString(R.string.turn_on_location));

            if (toast != null) {
                toast.cancel();
            }
            toast = new Toast(activity);
            toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setMargin(0, 0);
            toast.setView(viewGroup);
            toast.show();

            if (toastCount < 6) {
                handler.postDelayed(this, 1200);
                ++toastCount;
            }
        }
    }

    public void requestLocationAndStorage() {
        ActivityCompat.requestPermissions(
                SetupScreen1.this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                34
        );
    }

    public void requestLocationPermission() {
        ActivityCompat.requestPermissions(
                SetupScreen1.this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                33
        );
    }

    public void requestStoragePermission() {
        ActivityCompat.requestPermissions(
                SetupScreen1.this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                32
        );
    }

    /**
     * Button handler: at step 1 it asks for location with code 33, whose result
     * onRequestPermissionsResult handles; at step 0 the click is ignored.
     */
    public void showPermissionsDialogs(View v) {
        switch (permissionStep) {
            case 0:
                break;
            case 1:
                requestLocationPermission();
                break;
            case 2:
                requestStoragePermission();
                break;
            case 3:
                requestLocationAndStorage();
                break;
        }
    }

    /**
     * Changes state only when fine location is missing; otherwise permissionStep stays 0 and the
     * text keeps its layout value.
     */
    public void updateSetupText() {



        TextView setupInstructions = findViewById(R.id.settup1_text);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            permissionStep = 1;
            setupInstructions.setText(R.string.setup_text);
        }
    }

    /**
     * Counts down once a second from 10 into the given TextView and finishes the activity at zero.
     * It holds the view and activity weakly and owns its Handler, through which onDestroy and
     * showCountdown remove it.
     */
    private static class CountdownRunnable implements Runnable {
        private WeakReference<TextView> viewRef;
        private Handler handler;
        private WeakReference<SetupScreen1> activityRef;
        private int secondsLeft = 10;
        private boolean cancelled = false;

        private CountdownRunnable(SetupScreen1 activity, TextView countDownView) {
            viewRef = new WeakReference<TextView>(countDownView);
            handler = new Handler();
            activityRef = new WeakReference<SetupScreen1>(activity);
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            TextView tv = viewRef.get();
            if (tv == null) {
                return;
            }
            SetupScreen1 activity = activityRef.get();
            if (activity == null) {
                return;
            }
            try {
                // Each run decrements before displaying. Posted 1 s after showCountdown, the first
                // run shows 9, and the tenth shows 0 and calls finish, about 10 s in. The repost
                // comes before the zero check, so after finish it is the cancel in onDestroy that
                // ends the chain.
                --secondsLeft;
                tv.setText(String.valueOf(secondsLeft));
                handler.postDelayed(this, 1000);
                if (secondsLeft <= 0) {
                    activity.finish();
                }
            } catch (Exception e) {}
        }
    }

    public void showCountdown() {

        ViewGroup viewGroup = findViewById(R.id.setup_screen1_layout);

        // The first call inflates core_functionality_denied into setup_screen1_layout. Because
        // inflate with a root returns that root, v is the layout either way, and later calls find
        // the countdown view already present instead of adding a second copy.
        View v = countdown != null ? viewGroup : getLayoutInflater().inflate(R.layout.core_functionality_denied,
                viewGroup);
        TextView tv = v.findViewById(R.id.core_count_down);
        if (countdown != null) {
            countdown.cancelled = true;
            countdown.handler.removeCallbacks(countdown, null);
        }
        // A restarted countdown begins again from 10 seconds.
        countdown = new CountdownRunnable(SetupScreen1.this, tv);
        countdown.handler.postDelayed(countdown, 1000);

    }
}
