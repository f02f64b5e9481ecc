/*
 * Puts an AltitudeOverlayDemo panel in its own window above other apps. The constructor adds the
 * window at once, showAltitude forwards values to the panel, and remove takes the window away, so
 * remove must follow construction and be called once.
 */
package utils;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import com.torlenex.android.altimeter.AltimeterUtils;
import com.torlenex.android.altimeter.AltitudeOverlayDemo;

/**
 * Floating window holding the altitude panel. A tap on the panel sends the PendingIntent.
 */
public class OverlayWindow {

    private final WindowManager windowManager;
    private final AltitudeOverlayDemo panel;

    public OverlayWindow(Context context, final PendingIntent pendingIntent) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        panel = new AltitudeOverlayDemo(context, null);
        panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Once the PendingIntent is cancelled, a tap does nothing.
                    pendingIntent.send();
                } catch (PendingIntent.CanceledException ignored) {
                }
            }
        });

        // The panel draws itself 75 x 105 dp.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                AltimeterUtils.dpToPx(75f, context), AltimeterUtils.dpToPx(105f, context),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Adding the window needs the draw-over-other-apps permission; API 26 and up require
        // TYPE_APPLICATION_OVERLAY, and FLAG_NOT_FOCUSABLE leaves key input with the app below.
        windowManager.addView(panel, params);
    }

    public void showAltitude(double altitude) {
        panel.setAltitude(altitude);
    }

    public void remove() {
        windowManager.removeView(panel);
    }
}
