/*
 * Builds the about, legal, pedometer and settings activities with Robolectric and checks what they
 * start, show and broadcast. Links and buttons are found by their visible text through withText.
 * Started activities and services are read back from the shadow queues in order. Each ad request
 * is seen by reading and clearing a field through takeAdWords. Preference listeners are called
 * directly with new values rather than through clicks. In these tests, widget_pref follows a
 * purchase row in purchaseDb, the altitude mode list follows the barometer feature, and widget
 * service restarts follow an installed widget.
 */
package com.torlenex.android.altimeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import helpers.PreferencesFragment;
import helpers.WidgetPreferenceFragment;

/**
 * The about, legal and pedometer screens, the settings screens (legacy
 * Preferences with its language, barometer and paid branches, PreferencesActivity and
 * WidgetPreferenceActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class InfoAndSettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Depth-first search from view for the first TextView whose text equals text; it returns null
     * when none does, so a caller's performClick would then throw.
     */
    private static View withText(View view, CharSequence text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The key words the ad stand-in was given since the last call, i.e. which screen showed an ad. */
    @SuppressWarnings("unchecked")
    private static Set<String> takeAdWords() throws Exception {
        Field targeting = com.appbrain.d_2.class.getDeclaredField("targeting");
        Field words = com.appbrain.h.class.getDeclaredField("words");
        targeting.setAccessible(true);
        words.setAccessible(true);
        // Reads targeting from the object f_2.a() returns, then resets it to null so the next call
        // sees only what was set after this one; a null value gives an empty set.
        Object given = targeting.get(com.appbrain.f_2.a());
        targeting.set(com.appbrain.f_2.a(), null);
        return given == null ? Collections.<String>emptySet() : (Set<String>) words.get(given);
    }

    /**
     * Pops the next service start recorded by the shadow application and gives its class name, or
     * null once none is left.
     */
    private String nextServiceClass() {
        Intent next = shadowOf(app).getNextStartedService();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void aboutShowsVersionSharesAppOpensOtherAppsAndSponsors() throws Exception {
        about activity = Robolectric.buildActivity(about.class).setup().get();
        assertEquals("V.1.0", ((TextView) activity.findViewById(R.id.version_number)).getText().toString());
        View links = activity.findViewById(R.id.links_holder);

        // The share link opens a chooser wrapping a SEND intent that carries the share message.
        withText(links, activity.getString(R.string.share_app)).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.share_message), send.getStringExtra(Intent.EXTRA_TEXT));

        // The other-apps link opens Pedometer_Screen.
        withText(links, activity.getString(R.string.other_apps)).performClick();
        assertEquals(Pedometer_Screen.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        withText(links, activity.getString(R.string.sponsors)).performClick();
        // The sponsors link asks for an ad with the key word altimeter.
        assertTrue(takeAdWords().contains("altimeter"));
    }

    @Test
    public void legalShowsItsText() {
        Legal activity = Robolectric.buildActivity(Legal.class).setup().get();
        assertNotNull(withText(activity.getWindow().getDecorView(), activity.getString(R.string.legal_text)));
    }

    @Test
    public void pedometerOpensStorePageAndBackShowsAdAndCloses() throws Exception {
        Pedometer_Screen screen = Robolectric.buildActivity(Pedometer_Screen.class).setup().get();
        withText(screen.getWindow().getDecorView(), screen.getString(R.string.get_pedometer)).performClick();
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.torlenex.android.pedometer",
                store.getDataString());
        // After sending the store intent, the screen finishes.
        assertTrue(screen.isFinishing());

        // A fresh screen is built because the first one is already finishing.
        Pedometer_Screen back = Robolectric.buildActivity(Pedometer_Screen.class).setup().get();
        // Only the key-down event is sent; that alone shows the ad with key word odometer and
        // finishes the screen.
        back.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(takeAdWords().contains("odometer"));
        assertTrue(back.isFinishing());
    }

    @Test
    public void settingsShowUnitsAndLanguageChangeClosesMainAfterRestartNotice() {
        Preferences activity = Robolectric.buildActivity(Preferences.class).setup().get();
        // Five preferences are listed; units default to Meters, and the widget interval is
        // disabled without a purchase.
        assertEquals(5, activity.getListView().getAdapter().getCount());
        assertEquals("Meters", activity.findPreference("unit_pref").getSummary().toString());
        assertFalse(activity.findPreference("widget_pref").isEnabled());
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // The sponsors menu item is handled, so true comes back.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.sponsors)));

        List<Intent> closeMain = new ArrayList<>();
        // Collects the close_main local broadcast, which asks the main screen to close.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                closeMain.add(intent);
            }
        }, new IntentFilter("com.torlenex.android.altimeter.close_main"));
        Preference language = activity.findPreference("language_pref");
        // Changing the language returns true and shows a restart notice.
        assertTrue(language.getOnPreferenceChangeListener().onPreferenceChange(language, "german"));
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.restart_app), shadowOf(notice).getMessage().toString());
        // Confirming the notice sends close_main once and finishes settings; the broadcast arrives
        // only after the main looper runs.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, closeMain.size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void altitudeModesDropBarometerOnlyWithoutBarometer() {
        Preferences without = Robolectric.buildActivity(Preferences.class).setup().get();
        ListPreference modes = (ListPreference) without.findPreference("altitude_control_pref");
        // Without a barometer, three altitude modes remain, starting with gps, and the barometer
        // setting is disabled.
        assertEquals(3, modes.getEntryValues().length);
        assertEquals("gps", modes.getEntryValues()[0]);
        assertFalse(without.findPreference("barometer_pref").isEnabled());

        // Declaring the barometer feature gives a newly built activity a fourth mode and an
        // enabled barometer_pref.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER, true);
        Preferences with = Robolectric.buildActivity(Preferences.class).setup().get();
        assertEquals(4, ((ListPreference) with.findPreference("altitude_control_pref")).getEntryValues().length);
        assertTrue(with.findPreference("barometer_pref").isEnabled());
    }

    @Test
    public void paidSettingsEnableWidgetIntervalAndChangesRestartWidgetServices() {
        // A history row with state 0 for purchase_ads3 is the only thing this test adds before
        // widget_pref becomes enabled, unlike the earlier test where it stays disabled.
        SQLiteDatabase history = app.openOrCreateDatabase("purchaseDb", 0, null);
        history.execSQL("CREATE TABLE IF NOT EXISTS history(_id TEXT PRIMARY KEY, state INTEGER, productId TEXT, "
                + "developerPayload TEXT, purchaseTime INTEGER)");
        history.execSQL("INSERT INTO history(_id, state, productId) VALUES (?, ?, ?)",
                new Object[] {"order1", 0, "purchase_ads3"});
        history.close();
        Preferences noWidget = Robolectric.buildActivity(Preferences.class).setup().get();
        assertTrue(noWidget.findPreference("widget_pref").isEnabled());
        Preference units = noWidget.findPreference("unit_pref");
        // With no widget placed, a unit change starts no service.
        units.getOnPreferenceChangeListener().onPreferenceChange(units, "feet");
        assertNull(nextServiceClass());

        // One widget is placed, then earlier service starts are cleared so only those caused by
        // the changes below are read.
        shadowOf(AppWidgetManager.getInstance(app))
                .createWidget(MyAppWidgetProvider2.class, R.layout.appwidget_layout_simple);
        shadowOf(app).clearStartedServices();
        Preferences activity = Robolectric.buildActivity(Preferences.class).setup().get();
        // Each change returns true and starts ActivateAlarmService and then WidgetProviderService,
        // in that order; "900" is passed for both keys.
        for (String key : new String[] {"widget_pref", "unit_pref"}) {
            Preference changed = activity.findPreference(key);
            assertTrue(changed.getOnPreferenceChangeListener().onPreferenceChange(changed, "900"));
            assertEquals(ActivateAlarmService.class.getName(), nextServiceClass());
            assertEquals(WidgetProviderService.class.getName(), nextServiceClass());
        }
    }

    @Test
    public void appCompatSettingsShowTheSamePreferences() {
        // PreferencesActivity hosts PreferencesFragment in preferences_holder, with the same five
        // entries and default units as the legacy screen.
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.preferences_holder);
        assertTrue(fragment instanceof PreferencesFragment);
        assertEquals(5, fragment.getListView().getAdapter().getItemCount());
        assertEquals("Meters", fragment.findPreference("unit_pref").getSummary().toString());
    }

    @Test
    public void widgetSettingsShowTheRefreshInterval() {
        WidgetPreferenceActivity activity = Robolectric.buildActivity(WidgetPreferenceActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.widget_preference_holder);
        assertTrue(fragment instanceof WidgetPreferenceFragment);
        // The widget interval defaults to 30 minutes.
        assertEquals("30 minutes", fragment.findPreference("widget_pref").getSummary().toString());
    }
}
