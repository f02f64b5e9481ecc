/*
 * Checks the app's start-up path one activity or helper per test. Each test builds activities with
 * setup(), clicks their views, and reads what the shadows recorded: the next started activity,
 * permission requests, dialogs, toasts and the URL loaded into the web view. Input state is set
 * through the default preferences (tos_accepted, show_notif_msg), the purchase_pref file, and
 * permissions granted or denied on the application shadow. launchedScreen builds a new splash on
 * every call, so a test can change state and relaunch. Some tests change the JVM default locale,
 * and it is restored after each test.
 */
package com.torlenex.android.altimeter;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Locale;

/**
 * Start-up jobs: the application class, launch routing (AppSplashScreen), the terms agreement,
 * the privacy page and its language fallback, location setup with its denial branches, the
 * notification permission screen, and LocaleHelper's language choice.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {

    /**
     * The privacy page loads this prefix followed by a language code and .html.
     */
    private static final String ASSET = "file:///android_asset/privacy/privacy_policy_";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before any test changes the locale, so
     * restoreLocale and the locale helper cases compare against the real default.
     */
    private final Locale defaultLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(defaultLocale);
    }

    @Test
    public void applicationStartsAsDsAltimeter() {
        assertTrue(app instanceof DS_Altimeter);
    }

    @Test
    public void launchRoutesFreshInstallToTerms() {
        // With no preferences, no purchase and no permissions, the splash opens the terms screen
        // and finishes itself.
        Activity splash = Robolectric.buildActivity(AppSplashScreen.class, launcher()).setup().get();
        assertEquals(TOSAgreement.class.getName(), nextScreen(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void launchRoutingSendsToSetupWithoutLocationAndPaidSkipsTerms() {
        // Once the terms are accepted, the fine location permission alone decides between
        // SetupScreen1 and Main.
        prefs().edit().putBoolean("tos_accepted", true).commit();
        assertEquals(SetupScreen1.class.getName(), launchedScreen());
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        assertEquals(Main.class.getName(), launchedScreen());

        // A paid install skips the terms check even with tos_accepted false, but it still needs
        // fine location to reach Main.
        prefs().edit().putBoolean("tos_accepted", false).commit();
        setPaid();
        assertEquals(Main.class.getName(), launchedScreen());
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        assertEquals(SetupScreen1.class.getName(), launchedScreen());
    }

    @Test
    public void termsAcceptStoresAgreementSetsUpAdsAndOpensSetup() throws Exception {
        TOSAgreement tos = Robolectric.buildActivity(TOSAgreement.class).setup().get();
        // button_1 only opens the terms text and does not accept.
        tos.findViewById(R.id.button_1).performClick();
        assertEquals(TermsOfService.class.getName(), nextScreen(tos));

        // Clearing the private static MobileAds field through reflection means a value there
        // afterwards can only have come from accepting.
        adsConfiguration().set(null, null);
        tos.findViewById(R.id.button_2).performClick();
        assertTrue(prefs().getBoolean("tos_accepted", false));
        assertNotNull(adsConfiguration().get(null));
        assertEquals(SetupScreen1.class.getName(), nextScreen(tos));
        assertTrue(tos.isFinishing());
    }

    @Test
    public void termsAcceptWhenPaidAndGrantedSkipsAdsAndSetup() throws Exception {
        // When paid with location already granted, accepting leaves the ads configuration unset
        // and goes straight to Main.
        setPaid();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        adsConfiguration().set(null, null);
        TOSAgreement tos = Robolectric.buildActivity(TOSAgreement.class).setup().get();
        tos.findViewById(R.id.button_2).performClick();
        assertNull(adsConfiguration().get(null));
        assertEquals(Main.class.getName(), nextScreen(tos));
    }

    @Test
    public void privacyPageShowsTitledEnglishPolicyAndClosesOnBackOrHome() throws Exception {
        Locale.setDefault(Locale.US);
        TermsOfService page = Robolectric.buildActivity(TermsOfService.class).setup().get();
        assertEquals(app.getString(R.string.terms_of_service), page.getSupportActionBar().getTitle());
        assertEquals(ASSET + "en.html", loadedUrl(page));
        // Opening the asset proves the file behind the URL exists, so a wrong file name fails
        // here.
        app.getAssets().open("privacy/privacy_policy_en.html").close();
        // Back must be consumed (onKeyDown returns true) and must finish the page.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(page.isFinishing());

        page = Robolectric.buildActivity(TermsOfService.class).setup().get();
        // The action bar's home item closes a fresh page in the same way.
        shadowOf(page).clickMenuItem(android.R.id.home);
        assertTrue(page.isFinishing());
    }

    @Test
    public void privacyPageFollowsLanguageAndFallsBackToEnglish() throws Exception {
        // Each listed language must load privacy_policy_<code>.html, and each of those assets must
        // exist.
        for (String language : new String[] {"pt", "es", "fr", "it", "de", "ru", "ar", "pl", "tr"}) {
            Locale.setDefault(new Locale(language));
            assertEquals(ASSET + language + ".html", loadedUrl(privacyPage()));
            app.getAssets().open("privacy/privacy_policy_" + language + ".html").close();
        }
        // Only the language counts: pt-BR loads the pt page, and Japanese, which has no page,
        // falls back to en.
        Locale.setDefault(new Locale("pt", "BR"));
        assertEquals(ASSET + "pt.html", loadedUrl(privacyPage()));
        Locale.setDefault(Locale.JAPAN);
        assertEquals(ASSET + "en.html", loadedUrl(privacyPage()));
    }

    @Test
    public void locationSetupAsksFineLocationAndOpensMainWhenGranted() {
        SetupScreen1 setup = Robolectric.buildActivity(SetupScreen1.class).setup().get();
        setup.findViewById(R.id.allow_button).performClick();
        // The allow button requests only ACCESS_FINE_LOCATION, with request code 33.
        ShadowActivity.PermissionsRequest request = shadowOf(setup).getLastRequestedPermission();
        assertEquals(33, request.requestCode);
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION}, request.requestedPermissions);

        // Granting on the application shadow before delivering the result keeps the recorded
        // permission state in line with the result. The screen then opens Main and finishes.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        setup.onRequestPermissionsResult(33, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Main.class.getName(), nextScreen(setup));
        assertTrue(setup.isFinishing());

        // A new setup screen built while the permission is held goes straight to Main.
        setup = Robolectric.buildActivity(SetupScreen1.class).setup().get();
        assertEquals(Main.class.getName(), nextScreen(setup));
    }

    @Test
    public void locationSetupDenialOffersRetryOrAppSettings() {
        SetupScreen1 setup = Robolectric.buildActivity(SetupScreen1.class).setup().get();
        // Empty arrays, which Android delivers when the request was interrupted, must be ignored
        // without any dialog.
        setup.onRequestPermissionsResult(33, new String[0], new int[0]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // While a rationale should still be shown, the positive button asks again with code 33.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        clickRationale(deny(setup), AlertDialog.BUTTON_POSITIVE);
        assertEquals(33, shadowOf(setup).getLastRequestedPermission().requestCode);

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, false);
        // When no rationale should be shown, the positive button instead opens this package's
        // details page in system settings with request code 184. It also shows a custom toast
        // asking to turn on location.
        clickRationale(deny(setup), AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(setup).getNextStartedActivityForResult();
        assertEquals(184, settings.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        assertTrue(ShadowToast.showedCustomToast(app.getString(R.string.turn_on_location), R.id.msg));

        // Coming back from settings without the permission leaves the screen on its countdown view
        // rather than closing it.
        shadowOf(setup).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNotNull(setup.findViewById(R.id.core_count_down));
    }

    @Test
    public void locationSetupCancelCountsDownAndClosesScreen() {
        SetupScreen1 setup = Robolectric.buildActivity(SetupScreen1.class).setup().get();
        // The negative button shows a countdown from 10 that drops by one per second of looper
        // time. The screen finishes only when the second after 1 has passed, 10 seconds in all.
        clickRationale(deny(setup), AlertDialog.BUTTON_NEGATIVE);
        TextView count = setup.findViewById(R.id.core_count_down);
        assertEquals("10", count.getText().toString());
        for (int left = 9; left > 0; left--) {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(String.valueOf(left), count.getText().toString());
        }
        assertFalse(setup.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(setup.isFinishing());
    }

    @Test
    public void notificationSetupAsksPermissionAndSavesPromptShown() {
        NotificationSetupScreen screen = Robolectric.buildActivity(NotificationSetupScreen.class).setup().get();
        // The button asks for POST_NOTIFICATIONS with code 91 and keeps the screen open until the
        // answer arrives.
        screen.findViewById(R.id.button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(91, request.requestCode);
        assertArrayEquals(new String[] {POST_NOTIFICATIONS}, request.requestedPermissions);
        assertFalse(screen.isFinishing());

        // A denial still closes the screen and writes show_notif_msg as false.
        screen.onRequestPermissionsResult(91, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(screen.isFinishing());
        assertFalse(prefs().getBoolean("show_notif_msg", true));
    }

    @Test
    public void notificationSetupClosesAtOnceWhenAlreadyGranted() {
        // When the permission is already held, the click makes no request, closes at once and
        // still writes show_notif_msg as false.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        NotificationSetupScreen screen = Robolectric.buildActivity(NotificationSetupScreen.class).setup().get();
        screen.findViewById(R.id.button).performClick();
        assertNull(shadowOf(screen).getLastRequestedPermission());
        assertTrue(screen.isFinishing());
        assertFalse(prefs().getBoolean("show_notif_msg", true));
    }

    @Test
    public void localeHelperPicksLocaleForEachSettingAndSystemKeepsDefault() {
        // Each setting name must set the application configuration's locale. hebrew is expected as
        // language code iw, and an unknown name such as klingon ends in the default locale, like
        // system.
        LocaleHelper helper = new LocaleHelper(app);
        Object[][] cases = {
                {"german", new Locale("de")},
                {"chinese_simplified", Locale.SIMPLIFIED_CHINESE},
                {"chinese_traditional", Locale.TRADITIONAL_CHINESE},
                {"hebrew", new Locale("iw")},
                {"farsi_persian", new Locale("fa")},
                {"greek", new Locale("el")},
                {"system", defaultLocale},
                {"klingon", defaultLocale},
        };
        for (Object[] c : cases) {
            helper.setLocale((String) c[0]);
            assertEquals((String) c[0], c[1], app.getResources().getConfiguration().locale);
        }
        // setLocale must leave the JVM default locale unchanged.
        assertEquals(defaultLocale, Locale.getDefault());
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private String launchedScreen() {
        // A new splash on every call reflects whatever preferences and permissions were set just
        // before.
        return nextScreen(Robolectric.buildActivity(AppSplashScreen.class, launcher()).setup().get());
    }

    private static String nextScreen(Activity activity) {
        // Takes the next start the shadow recorded for this activity and fails with a
        // NullPointerException if there is none.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Writes the same purchase_pref flag that the purchase and widget tests use.
     */
    private void setPaid() {
        app.getSharedPreferences("purchase_pref", 0).edit().putBoolean("appIsPurchased", true).commit();
    }

    /**
     * The field is static, so callers read and write it with null as the instance.
     */
    private static Field adsConfiguration() throws Exception {
        Field field = MobileAds.class.getDeclaredField("configuration");
        field.setAccessible(true);
        return field;
    }

    private static TermsOfService privacyPage() {
        return Robolectric.buildActivity(TermsOfService.class).setup().get();
    }

    private static String loadedUrl(Activity page) {
        return shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /**
     * Delivers a fine-location denial with code 33 and returns the alert dialog the screen shows
     * in response.
     */
    private static AlertDialog deny(SetupScreen1 setup) {
        setup.onRequestPermissionsResult(33, new String[] {ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Confirms the dialog shows the location rationale before pressing, then idles the looper so
     * the work the click posted runs.
     */
    private static void clickRationale(AlertDialog dialog, int button) {
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.location_rationale),
                shadowOf(dialog).getMessage());
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }
}
