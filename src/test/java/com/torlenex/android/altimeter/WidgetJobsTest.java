/*
 * Exercises the two widget providers, the widget alarm and the boot receiver. Tests create widgets
 * through the AppWidgetManager shadow and call receivers and services directly. They then read
 * what the shadows recorded: started and stopped services, scheduled alarms, local broadcasts and
 * rendered widget views. Paid state is the appIsPurchased flag in purchase_pref, and the update
 * interval is the widget_pref string in the default preferences; both are written before the code
 * under test runs. assertDue compares an alarm's trigger time with the clock window around the
 * call that set it.
 */
package com.torlenex.android.altimeter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The two home-screen widget providers enabled and disabled as the launcher does, the
 * widget alarm from ActivateAlarmService to Alarm and back, and the boot receiver; with the
 * interval fallback and the "none left" rule they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    /**
     * Shadow of the system alarm manager, used to inspect, count and fire scheduled alarms.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void enablingUnpaidWidgetAsksUpgradeAndClickOpensSetup() {
        // An unpaid full-size widget shows the upgrade message with the units hidden, and it
        // starts no service.
        View view = shadowOf(widgets).getViewFor(shadowOf(widgets).createWidget(MyAppWidgetProvider.class, R.layout.appwidget_layout));
        assertEquals(app.getString(R.string.upgrade_to_activate), text(view));
        assertEquals(View.GONE, view.findViewById(R.id.altitude_units).getVisibility());
        assertNull(shadowOf(app).getNextStartedService());
        // Tapping the meter body must open SetupScreen1 once the posted click work runs.
        view.findViewById(R.id.meter_body).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(SetupScreen1.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void enablingPaidWidgetStartsWidgetServices() {
        // A paid simple widget must start WidgetProviderService, then ActivateAlarmService, and an
        // activity with show_background_location_dialog set.
        pay();
        shadowOf(widgets).createWidget(MyAppWidgetProvider2.class, R.layout.appwidget_layout_simple);
        assertEquals(WidgetProviderService.class.getName(), nextService());
        assertEquals(ActivateAlarmService.class.getName(), nextService());
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("show_background_location_dialog", false));
    }

    @Test
    public void disablingLastWidgetCancelsAlarmAndStopsServices() {
        // With no widget of either kind left, disabling must cancel the alarm, stop
        // ActivateAlarmService and send exactly one stop-countdown broadcast.
        List<Intent> stops = disable(new MyAppWidgetProvider2());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(ActivateAlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, stops.size());
    }

    @Test
    public void disablingOneKindWhileTheOtherRemainsKeepsAlarm() {
        // While a simple widget remains, disabling the full-size kind keeps the alarm, stops
        // nothing and sends no broadcast.
        shadowOf(widgets).createWidget(MyAppWidgetProvider2.class, R.layout.appwidget_layout_simple);
        List<Intent> stops = disable(new MyAppWidgetProvider());
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertNull(shadowOf(app).getNextStoppedService());
        assertTrue(stops.isEmpty());
    }

    @Test
    public void alarmServiceSchedulesAndAlarmActivatesPaidWidgets() {
        // The interval is stored as a string of seconds, so 600 puts the alarm 600 000 ms after
        // the moment it is scheduled.
        interval("600");
        int id = shadowOf(widgets).createWidget(MyAppWidgetProvider.class, R.layout.appwidget_layout);
        pay();
        long before = System.currentTimeMillis();
        // A single start command must schedule the alarm and make the service stop itself.
        ActivateAlarmService service = Robolectric.buildService(ActivateAlarmService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertDue(alarm, before, 600);

        before = System.currentTimeMillis();
        // Firing the alarm must schedule the next one at the same interval, start
        // WidgetProviderService and show the units on the paid widget.
        alarms.fireAlarm(alarm);
        shadowOf(getMainLooper()).idle();
        assertDue(alarms.getNextScheduledAlarm(), before, 600);
        assertEquals(WidgetProviderService.class.getName(), nextService());
        assertEquals(View.VISIBLE, shadowOf(widgets).getViewFor(id).findViewById(R.id.altitude_units).getVisibility());
    }

    @Test
    public void alarmFallsBackTo1800SecondsAndAsksRevokedToUpgrade() {
        // A value that is not a number must make the alarm fall back to 1800 seconds.
        interval("half an hour");
        pay();
        int id = shadowOf(widgets).createWidget(MyAppWidgetProvider2.class, R.layout.appwidget_layout_simple);
        // Dropping the purchase after a paid creation, and discarding the services that creation
        // started, isolates what the alarm does for an install that is no longer paid.
        app.getSharedPreferences("purchase_pref", 0).edit().clear().commit();
        shadowOf(app).clearStartedServices();
        long before = System.currentTimeMillis();
        new Alarm(app).scheduleAlarm(app);
        assertDue(alarms.getNextScheduledAlarm(), before, 1800);

        before = System.currentTimeMillis();
        // The START_ALARM_NOW action must reschedule at the fallback interval, put the upgrade
        // message back on the widget and start no service.
        new Alarm().onReceive(app, new Intent("com.torlenex.android.altimeter.START_ALARM_NOW"));
        assertDue(alarms.getNextScheduledAlarm(), before, 1800);
        assertEquals(app.getString(R.string.upgrade_to_activate), text(shadowOf(widgets).getViewFor(id)));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void bootWithWidgetsMakesChannelsAndStartsAlarmService() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Without widgets, boot creates no notification channels and starts nothing. With one
        // widget it creates two channels and starts ActivateAlarmService.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(notifications.getNotificationChannels().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(widgets).createWidget(MyAppWidgetProvider.class, R.layout.appwidget_layout);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(2, notifications.getNotificationChannels().size());
        assertEquals(ActivateAlarmService.class.getName(), nextService());
    }

    private void pay() {
        app.getSharedPreferences("purchase_pref", 0).edit().putBoolean("appIsPurchased", true).commit();
    }

    private void interval(String seconds) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("widget_pref", seconds).commit();
    }

    private static void assertDue(ShadowAlarmManager.ScheduledAlarm alarm, long before, int seconds) {
        // Example: scheduling with 600 seconds at clock time T gives triggerAtTime T + 600 000, so
        // due is T, which must lie between before and now. The 1000L keeps the multiplication in
        // long.
        long due = alarm.triggerAtTime - seconds * 1000L;
        assertTrue(due >= before && due <= System.currentTimeMillis());
    }

    private List<Intent> disable(AppWidgetProvider provider) {
        // Schedules an alarm first so the caller can see whether disabling cancels it.
        new Alarm(app).scheduleAlarm(app);
        final List<Intent> stops = new ArrayList<>();
        // Collects every ds_stop_countdown_now local broadcast sent while the provider is
        // disabled.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stops.add(intent);
            }
        }, new IntentFilter("ds_stop_countdown_now"));
        provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        // LocalBroadcastManager delivers through the main looper, so it is idled before the list
        // is returned.
        shadowOf(getMainLooper()).idle();
        return stops;
    }

    private String nextService() {
        // Each call takes the next recorded start, so successive calls read starts in the order
        // they happened.
        return shadowOf(app).getNextStartedService().getComponent().getClassName();
    }

    private static String text(View widget) {
        // In the unpaid state this view holds the upgrade message rather than an altitude.
        return ((TextView) widget.findViewById(R.id.altitude_value)).getText().toString();
    }
}
