/*
 * Runs a one-product purchase screen. onCreate applies the saved language, builds a billing client
 * with this activity passed in, records the start time and checks existing purchases. When b
 * receives code 0, it checks purchases again and requests details for "purchase_ads3", keeping the
 * first entry returned. The buy button starts a purchase only once those details are held; until
 * then the time since the client was built decides between doing nothing, a waiting dialog and an
 * error dialog. A purchase with state 1 sets the "appIsPurchased" flag, relabels the button and
 * turns the background green. On API 29 and above it may also offer the background-location
 * dialog.
 */
package com.torlenex.android.altimeter;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PurchaseApp extends AppCompatActivity implements com.android.billingclient.api.i,
        com.android.billingclient.api.e_2, com.android.billingclient.api.b_2 {

    /**
     * Set just before the background-location dialog is shown and never cleared, so that dialog
     * appears at most once per activity instance even though queryPurchases and handlePurchase can
     * both ask for it.
     */
    private boolean dialogShown = false;
    private SharedPreferences prefs;
    private com.android.billingclient.api.c_2 billingClient;
    /**
     * Filled by the details callback inside b with the first entry of the reply; productLoaded
     * turns true at the same moment, and onUpgradeAppButtonClicked needs both before it starts a
     * purchase.
     */
    private com.android.billingclient.api.j productDetails;
    private boolean productLoaded = false;
    /**
     * Elapsed-realtime mark taken each time initBillingClient runs; the button handler measures
     * its 3- and 8-second limits from here, so a rebuild after a disconnect restarts the clock.
     */
    private long connectStartTime;

    @Override
    public void b(com.android.billingclient.api.g billingResult) {
        // Only result code 0 goes on; any other code leaves productLoaded false, so later button
        // clicks follow the elapsed-time path.
        if (billingResult.a() == 0) {
            queryPurchases();
            List<String> skuList = new ArrayList<>();
            // The one product id requested here, asked for with the type "inapp".
            skuList.add("purchase_ads3");

            com.android.billingclient.api.k.a_2 params =
                    com.android.billingclient.api.k.d();
            params.a(skuList);
            params.a("inapp");
            billingClient.a(params.a(), new com.android.billingclient.api.l() {
                @Override
                public void a(com.android.billingclient.api.g billingResult, List<com.android.billingclient.api.j> productDetailsList) {
                    // A null or empty list leaves productDetails and productLoaded untouched.
                    if (productDetailsList != null && productDetailsList.size() > 0) {
                        productDetails = productDetailsList.get(0);
                        productLoaded = true;
                    }
                }
            });
        }


    }

    @Override
    public void a(com.android.billingclient.api.g billingResult) {
    }

    /**
     * Dismissing the dialog shown here calls initBillingClient, which builds a new client and
     * resets connectStartTime.
     */
    @Override
    public void d() {
        showDisconnectedDialog();
    }

    /**
     * Builds a new client, passing this activity to the builder and to the built client, and
     * stores it in billingClient, replacing any earlier one.
     */
    public void initBillingClient() {

        com.android.billingclient.api.c_2.a_2 builder =
                com.android.billingclient.api.c_2.a(PurchaseApp.this);
        builder.a(this);
        builder.b();
        billingClient = builder.a();
        billingClient.a((com.android.billingclient.api.e_2) PurchaseApp.this);

        connectStartTime = SystemClock.elapsedRealtime();

    }

    /**
     * Result code 0 with a non-null list sends each non-null entry to handlePurchase; code 1 shows
     * the cancelled toast; every other case shows the purchasing error toast, including code 0
     * with a null list.
     */
    @Override
    public void a(com.android.billingclient.api.g result, List<com.android.billingclient.api.h> purchases) {
        if (result.a() == 0 && purchases != null) {
            for (com.android.billingclient.api.h purchase : purchases) {
                if (purchase == null) {
                    continue;
                }
                handlePurchase(purchase);
            }
        } else if (result.a() == 1){
            Toast.makeText(PurchaseApp.this, R.string.cancelled, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(PurchaseApp.this, R.string.purchasing_error, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Acts only on entries whose b() is 1 and whose e() is false: it passes c() to the builder,
     * hands the built parameters and this activity to the client, then records the purchase. An
     * entry with e() true changes nothing here; queryPurchases records such entries without that
     * call.
     */
    private void handlePurchase(com.android.billingclient.api.h purchase) {
        if (purchase.b() == 1) {
            if (!purchase.e()) {
                com.android.billingclient.api.a_2.a_3 params =
                        com.android.billingclient.api.a_2.b();
                params.a(purchase.c());
                com.android.billingclient.api.a_2 ackParams = params.a();
                billingClient.a(ackParams, PurchaseApp.this);

                // commit writes synchronously, so the flag is stored before the label changes;
                // queryPurchases writes the same key in the same file.
                getSharedPreferences("purchase_pref", 0)
                        .edit()
                        .putBoolean("appIsPurchased", true)
                        .commit();
                updatePurchasedState(true);
                // ACCESS_BACKGROUND_LOCATION is a separate permission only from API 29, so older
                // devices never see the dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    int hasBackgroundLocationPermission =
                            ContextCompat.checkSelfPermission(PurchaseApp.this, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                    if (hasBackgroundLocationPermission !=
                            PackageManager.PERMISSION_GRANTED) {
                        showBackgroundLocationDialog();
                    }
                }
            }
        } else {
            purchase.b();
        }
    }

    /**
     * Needs setContentView to have run, because it looks up buy_button directly. A false call only
     * restores the buy label; the background is only changed, to green, 1.3 s after a true call.
     * The delayed lookup checks for a missing layout.
     */
    public void updatePurchasedState(boolean isPurchased) {
        String purchased = getString(R.string.purchased);
        String buy = getString(R.string.buy);
        TextView t = findViewById(R.id.buy_button);
        t.setText(isPurchased? purchased : buy);
        if (isPurchased) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewGroup layout = findViewById(R.id.purchase_layout);
                    if (layout != null) {
                        try {
                            layout.setBackgroundColor(0xFF009F18);  // green
                        } catch (Exception e){}
                    }
                }
            }, 1300);

        }
    }

    /**
     * Asks the client for its "inapp" entries and stops at the first whose b() is 1, so the flag,
     * label and dialog are applied at most once per call. A null client, null result, empty list
     * or list with no such entry leaves the stored flag and button as they were. It runs from
     * onCreate, onResume and b.
     */
    public void queryPurchases() {
        if (billingClient == null) {
            return;
        }


        com.android.billingclient.api.h.a_2 result =
                billingClient.a("inapp");

        if (result == null) {
            return;
        }

        List<com.android.billingclient.api.h> purchases =
                result.a();

        if (purchases == null || purchases.size() == 0) {
            Log.i("dsAltPur", "purchase list is empty or null");
            return;
        }

        for (com.android.billingclient.api.h purchase : purchases) {
            if (purchase == null) {
                continue;
            }
            if (purchase.b() == 1) {
                getSharedPreferences("purchase_pref", 0)
                        .edit()
                        .putBoolean("appIsPurchased", true)
                        .commit();
                updatePurchasedState(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    int hasBackgroundLocationPermission =
                            ContextCompat.checkSelfPermission(PurchaseApp.this, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                    if (hasBackgroundLocationPermission !=
                            PackageManager.PERMISSION_GRANTED) {
                        showBackgroundLocationDialog();
                    }
                }
                break;
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The language is applied before super.onCreate and setContentView, so the layout is
        // inflated after the change. prefs set here is read by onResume without a null check.
        prefs = PreferenceManager.getDefaultSharedPreferences(PurchaseApp.this.getApplicationContext());
        String lang = prefs.getString("language_pref", "system");
        LocaleHelper helper = new LocaleHelper(PurchaseApp.this);
        helper.setLocale(lang);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase_layout);
        // queryPurchases returns at once while billingClient is null, so the client is built
        // first; b and onResume run the query again later.
        initBillingClient();
        queryPurchases();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The same no-argument call the button handler makes once 8 seconds pass without product
        // details.
        if (billingClient != null) {
            billingClient.a();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(PurchaseApp.this.getApplicationContext());
        }
        // 326 is the code used by requestBackgroundLocationPermission. Only the first grant result
        // is read, and a denial leaves disable_widget as it was.
        if (requestCode == 326 && (grantResults != null) && (grantResults.length > 0)) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // user granted background location permission to the app
                prefs.edit().putBoolean("disable_widget", false).commit();
            }
            return;
        }
    }

    @Override
    public void onResume() {

        // prefs was set in onCreate, which runs before onResume, so no null check is made here.
        String lang = prefs.getString("language_pref", "system");
        LocaleHelper helper = new LocaleHelper(PurchaseApp.this);
        helper.setLocale(lang);

        // refresh purchase state
        queryPurchases();

        super.onResume();
    }

    /**
     * Needs both productLoaded and productDetails. Until then, the time since connectStartTime
     * decides: up to 3000 ms does nothing, 3001 to 7999 ms shows the connecting dialog, and 8000
     * ms or more calls a() on the client and shows the error dialog. For example, a click 5000 ms
     * after initBillingClient gets the connecting dialog; one at 9000 ms gets the error.
     */
    public void onUpgradeAppButtonClicked(View v) {

        if (billingClient == null) {
            return;
        }

        long now = SystemClock.elapsedRealtime();
        if (!productLoaded) {
            long time = now - connectStartTime;
            if (time <= 3000) {
                return;
            } else if (time > 3000 && time < 8000) {
                showConnectingDialog();
                return;
            } else {
                if (billingClient != null) {
                    billingClient.a();
                }
                showBillingErrorDialog();
                return;
            }
        }

        // The same time ladder, for the case where the flag is set but no details object is held.
        if (productDetails == null) {
            long time = now - connectStartTime;
            if (time <= 3000) {
                return;
            } else if (time > 3000 && time < 8000) {
                showConnectingDialog();
                return;
            } else {
                if (billingClient != null) {
                    billingClient.a();
                }
                showBillingErrorDialog();
                return;
            }
        }

        com.android.billingclient.api.f_2.a_2 flowParams =
                com.android.billingclient.api.f_2.j();
        flowParams.a(productDetails);

        com.android.billingclient.api.f_2 flowParams1 = flowParams.a();
        com.android.billingclient.api.g responseCode = billingClient.a(PurchaseApp.this, flowParams1);

        // Any returned code other than 0 shows the generic billing error dialog.
        if (responseCode.a() != 0) {
            showBillingErrorDialog();
        }
    }


    public void requestBackgroundLocationPermission() {
        ActivityCompat.requestPermissions(
                PurchaseApp.this,
                new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                326
        );
    }


    /**
     * next_button requests the permission and disable_button stores disable_widget true; either
     * one closes the dialog. Because dialogShown is set before show, a later call returns early.
     */
    public void showBackgroundLocationDialog() {
        if (dialogShown) {
            return;
        }
        final Dialog dialog = new Dialog(PurchaseApp.this, R.style.Theme_AppCompat_NoActionBar_FullScreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.background_location_permission_dialog);
        TextView close = dialog.findViewById(R.id.msg);
        close.setMovementMethod(new ScrollingMovementMethod());

        dialog.findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestBackgroundLocationPermission();
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.disable_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs == null) {
                    prefs = PreferenceManager.getDefaultSharedPreferences(PurchaseApp.this.getApplicationContext());
                }
                prefs.edit().putBoolean("disable_widget", true).commit();
                dialog.dismiss();
            }
        });

        dialogShown = true;
        dialog.show();



    }


    /**
     * OK only dismisses, but every dismissal fires the listener, which rebuilds the billing client
     * and restarts the connect timer.
     */
    public void showDisconnectedDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(PurchaseApp.this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.disconnected_from_billing);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final Dialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                initBillingClient();
            }
        });
        dialog.show();
    }
    public void showBillingErrorDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(PurchaseApp.this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.problem_with_billing);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    public void showConnectingDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(PurchaseApp.this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.connecting_to_billing_wait);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

}
