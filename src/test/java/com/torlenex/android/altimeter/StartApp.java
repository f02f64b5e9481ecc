/*
 * Launches AppSplashScreen with a launcher intent, reads which activity it started next, and
 * builds that activity from the same intent. It then prints the activity's class name and first
 * non-empty text. firstText walks the decor view depth first, so the printed text is the earliest
 * non-empty TextView in child order.
 */
package com.torlenex.android.altimeter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part of starting the app (README: "Start the app"): launches the launcher activity as a
 * fresh install would, follows the screen it opens and prints what the user now sees.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity splash = Robolectric.buildActivity(AppSplashScreen.class, launch).setup().get();
        // Relies on the splash starting an activity. If it starts none, next is null and the test
        // fails with a NullPointerException.
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Loading the class by name lets whatever screen the splash picks be built. asSubclass
        // throws if that class is not an Activity.
        Class<? extends Activity> screenClass =
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(screenClass, next).setup().get();
        System.out.println("The app opens to " + screen.getClass().getSimpleName() + ": \""
                + firstText(screen.getWindow().getDecorView()) + "\"");
    }

    /**
     * Returns null when no TextView in the tree has text, and the caller then prints "null"
     * between the quotes.
     */
    private static CharSequence firstText(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            return ((TextView) view).getText();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CharSequence text = firstText(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }
}
