/*
 * Drives PurchaseApp under Robolectric. Each test builds a fresh activity with start(), clicks its
 * views or calls its a and d methods directly, and checks the results through the purchase_pref
 * preferences, the buy button's label, toasts and dialogs. After clicks or calls that post work,
 * the main looper has to be idled, or the toast, background colour or dialog dismissal is not yet
 * visible. The last test also depends on the default shared preferences and on permission state
 * carried across three activity instances.
 */
package com.torlenex.android.altimeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.g;
import com.android.billingclient.api.h;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/**
 * PurchaseApp against the billing stand-in (which answers unpaid), and the purchases
 * the test reports to its purchases listener.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * setup() runs the activity through create, start and resume, so it is visible before a test
     * touches its views.
     */
    private static PurchaseApp start() {
        return Robolectric.buildActivity(PurchaseApp.class).setup().get();
    }

    /**
     * Reads the flag in the same file and key the app writes. Mode 0 is private mode, and a
     * missing key counts as not purchased.
     */
    private static boolean purchased(PurchaseApp activity) {
        return activity.getSharedPreferences("purchase_pref", 0).getBoolean("appIsPurchased", false);
    }

    /**
     * The label tells the unpaid state (R.string.buy) apart from the paid one
     * (R.string.purchased).
     */
    private static String buttonText(PurchaseApp activity) {
        return ((TextView) activity.findViewById(R.id.buy_button)).getText().toString();
    }

    @Test
    public void buyFlowEndsCancelledAndAReportedPurchaseIsStoredAndShown() {
        PurchaseApp activity = start();
        assertEquals(activity.getString(R.string.buy), buttonText(activity));
        activity.findViewById(R.id.buy_button).performClick();
        // Idling runs the work the click posted, so the latest toast is the cancellation message
        // when it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.cancelled), ShadowToast.getTextOfLatestToast());
        assertFalse(purchased(activity));

        // The test expects this call, with g(0) and one h built from 1 and a token, to store the
        // flag and relabel the button. The next test varies the first argument of h.
        activity.a(new g(0), Collections.singletonList(new h(1, "token", false)));
        assertTrue(purchased(activity));
        assertEquals(activity.getString(R.string.purchased), buttonText(activity));
        // The colour is read only after 1300 ms of looper time, because it is applied with a delay
        // that ends within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals(0xFF009F18,
                ((ColorDrawable) activity.findViewById(R.id.purchase_layout).getBackground()).getColor());
    }

    @Test
    public void onlyAPurchasedStateIsStoredAndFailuresAreReported() {
        PurchaseApp activity = start();
        // A null element and an h built from 2 must both be passed over: nothing is stored, the
        // label stays on buy, and no toast appears.
        activity.a(new g(0), Arrays.asList(null, new h(2, "pending", false)));
        assertFalse(purchased(activity));
        assertEquals(activity.getString(R.string.buy), buttonText(activity));
        assertNull(ShadowToast.getLatestToast());

        // A g built from 6 with a null list must not throw, and must show the purchasing error
        // toast.
        activity.a(new g(6), null);
        assertEquals(activity.getString(R.string.purchasing_error), ShadowToast.getTextOfLatestToast());

        // After d, the latest dialog carries the disconnected-from-billing message, and its
        // positive button must dismiss it once the looper runs.
        activity.d();
        AlertDialog lost = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.disconnected_from_billing),
                ((TextView) lost.findViewById(android.R.id.message)).getText().toString());
        lost.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(lost.isShowing());
    }

    @Test
    public void purchaseAsksOnceForBackgroundLocationUnlessGranted() {
        PurchaseApp first = start();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(first);
        first.a(new g(0), Collections.singletonList(new h(1, "token", false)));
        // Two reports on one activity show only one dialog in total.
        first.a(new g(0), Collections.singletonList(new h(1, "token2", false)));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // Choosing disable on that dialog writes disable_widget as true into the default
        // preferences.
        ShadowDialog.getLatestDialog().findViewById(R.id.disable_button).performClick();
        assertTrue(prefs.getBoolean("disable_widget", false));

        PurchaseApp second = start();
        // A second activity shows the dialog again even though disable_widget is now true. Its
        // next button requests a permission with code 326.
        second.a(new g(0), Collections.singletonList(new h(1, "token3", false)));
        ShadowDialog.getLatestDialog().findViewById(R.id.next_button).performClick();
        assertEquals(326, shadowOf(second).getLastRequestedPermission().requestCode);
        // A granted result for background location clears disable_widget back to false.
        second.onRequestPermissionsResult(326, new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(prefs.getBoolean("disable_widget", true));

        // Once the permission is really granted, a third activity shows no dialog. The count stays
        // at 2, one from each earlier activity.
        shadowOf(second.getApplication()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        start().a(new g(0), Collections.singletonList(new h(1, "token4", false)));
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }
}
