package geo;

import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;

/**
 * Holds the Play services fused location client.
 */
public class FusedClient {

    private final FusedLocationProviderClient client;

    FusedClient(FusedLocationProviderClient client) {
        this.client = client;
    }

    public FusedLocationProviderClient getClient() {
        return client;
    }

    public void requestUpdates(LocationRequest request, UpdateCallback callback, Looper looper) {
        client.requestLocationUpdates(request, callback, looper);
    }

    public void removeUpdates(UpdateCallback callback) {
        client.removeLocationUpdates(callback);
    }
}
