package splash;

import android.app.Activity;

import androidx.core.splashscreen.SplashScreen;

/**
 * Installs the core-splashscreen splash screen on an activity, before its super.onCreate.
 */
public class SplashInstaller {

    public static void install(Activity activity) {
        SplashScreen.installSplashScreen(activity);
    }
}
