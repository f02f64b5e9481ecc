package services;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;

import geo.FusedClient;
import tasks.PendingTask;

/**
 * Asks Play services whether they are installed (status 0) and whether the fused location API is
 * there.
 */
public class ServicesAvailability {

    private static final ServicesAvailability instance = new ServicesAvailability();
    private final GoogleApiAvailability availability = GoogleApiAvailability.getInstance();

    public static ServicesAvailability getInstance() {
        return instance;
    }

    public int getStatus(Context context) {
        return availability.isGooglePlayServicesAvailable(context);
    }

    public PendingTask<Void> checkAvailability(FusedClient client) {
        return new PendingTask<>(availability.checkApiAvailability(client.getClient()));
    }
}
